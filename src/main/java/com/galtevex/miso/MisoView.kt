/*
 * Draws one CompanionCat through a CatRenderer, moving the canvas so the cat's feet sit at feetX,
 * feetY and turning it by tilt degrees around that point. The three fields are read only when the
 * view draws.
 */
package com.galtevex.miso

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * One cat, drawn. Nothing else.
 */
class MisoView(context: Context, private val cat: CompanionCat, private val renderer: CatRenderer) : View(context) {
    /** Where the cat's feet are drawn, in view pixels. */
    var feetX: Float = 0f

    /** See [feetX]. */
    var feetY: Float = 0f

    /** Rotation in degrees, around the feet. */
    var tilt: Float = 0f

    override fun onDraw(canvas: Canvas) {
        // Save and restore keep this translation and rotation out of later drawing on the same
        // canvas.
        canvas.save()
        canvas.translate(feetX, feetY)
        // Rotation pivots on the cat's own feet.
        if (tilt != 0f) canvas.rotate(tilt)
        renderer.draw(canvas, cat, 0f, cat.height * cat.k)
        canvas.restore()
    }
}
