/*
 * Paints each frame's cat in two layers: a squashed radial-gradient shadow at the feet, then the
 * RiveBody drawing, rotated when spin is set. Nothing is drawn while the cat is hidden or the Rive
 * body is not ready, and close releases the Rive body.
 */
package com.galtevex.miso

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * Draws the Rive cat and its ground shadow onto a plain canvas each frame.
 */
class CatRenderer(
    context: Context,
    fixedLook: Map<String, Int>? = null,
) : AutoCloseable {
    private val rive = RiveBody(context, fixedLook)

    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient has radius 1 and fades from a translucent dark tint to transparent, so the
        // canvas scale alone sets the shadow's size.
        shader = RadialGradient(0f, 0f, 1f, Color.argb(90, 40, 25, 60), 0, Shader.TileMode.CLAMP)
    }

    override fun close() = rive.close()

    /** Draw the cat with feet on y=floorY at x. */
    fun draw(canvas: Canvas, cat: CompanionCat, x: Float, floorY: Float) {
        if (cat.mode == Mode.Hidden || !rive.ready) return
        // The shadow is drawn only when cling is exactly zero.
        if (cat.cling == 0f) {
            val s = cat.sizePx
            val l = clamp01(cat.height / 145f)
            canvas.save()
            canvas.translate(x, floorY)
            // l rises from 0 to 1 as height reaches 145. The ellipse narrows from 24×1.8 to 19×1.4
            // times sizePx, and its alpha drops from 255 to 127.
            canvas.scale((24 - 5 * l) * s, (1.8f - 0.4f * l) * s)
            shadow.alpha = (255 * (1 - l * 0.5f)).toInt()
            canvas.drawCircle(0f, 0f, 1f, shadow)
            canvas.restore()
        }
        if (cat.spin == 0f) {
            rive.draw(canvas, cat, x, floorY)
            return
        }
        // Spin about a point above the floor, raised by the cat's height and size.
        canvas.save()
        // save and restore keep this rotation from affecting later drawing on the canvas.
        canvas.rotate(cat.spin, x, floorY - cat.height * cat.k - 22 * cat.sizePx)
        rive.draw(canvas, cat, x, floorY)
        canvas.restore()
    }
}
