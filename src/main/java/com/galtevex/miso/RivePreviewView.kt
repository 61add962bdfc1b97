/*
 * Hosts a RiveBody only while attached: it creates one on attach and closes it on detach. Each
 * onDraw hands the view size, parsed colors and celebration to drawPreview, then schedules the
 * next frame while the window is visible.
 */
package com.galtevex.miso

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * Preview of Miso rendered inside a plain [android.view.View]'s canvas
 * through the shared [RiveBody] path, with her colors taken from [palette].
 * It redraws every frame while its window is visible.
 */
@SuppressLint("ViewConstructor") // constructed programmatically only
class RivePreviewView(
    context: Context,
    palette: Map<String, String>,
) : View(context) {
    // Color strings parsed once into color ints.
    private val colors = palette.mapValues { Color.parseColor(it.value) }
    /**
     * Null while detached, so a draw then paints nothing.
     */
    private var body: RiveBody? = null

    /** A change fires Miso's celebrate trigger. */
    var celebration = 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh body per attach reapplies the colors, because its preview flags start over.
        body = RiveBody(context)
    }

    override fun onDetachedFromWindow() {
        body?.close()
        body = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Before the session opens this paints nothing, but the frame loop keeps running, so she
        // appears once it is ready.
        body?.drawPreview(canvas, width, height, colors, celebration)
        // Keep frames coming only while the window is visible.
        if (windowVisibility == VISIBLE) postInvalidateOnAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Restarts the frame loop, which onDraw stopped posting while hidden.
        if (visibility == VISIBLE) invalidate()
    }
}
