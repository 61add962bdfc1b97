/*
 * Stand-in for the Rive runtime's canvas session (app.rive:rive-android), whose native renderer
 * only loads on Android devices. It renders nothing of the artboard: draw paints one plain oval
 * in the view model's "fur" colour over the region it was given.
 */
package app.rive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.lifecycle.Lifecycle
import app.rive.core.CommandQueue
import kotlinx.coroutines.awaitCancellation

/** Draws an artboard, driven by its state machine and view model, into a canvas region. */
class RiveCanvasSession(
    context: Context,
    queue: CommandQueue,
    artboard: Artboard,
    machine: StateMachine,
    private val model: ViewModelInstance?,
    fit: Fit,
    background: Int,
) : AutoCloseable {
    private val region = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var closed = false

    fun setRegion(rect: Rect) = region.set(rect)

    /** The real session advances the machine every frame; the stand-in only waits to be cancelled. */
    suspend fun beginPlaying(lifecycle: Lifecycle): Unit = awaitCancellation()

    fun draw(canvas: Canvas) {
        if (closed) throw RiveResourceClosedException("RiveCanvasSession")
        paint.color = model?.colors?.get("fur") ?: Color.GRAY
        canvas.drawOval(region.left, region.top, region.right, region.bottom, paint)
    }

    override fun close() {
        closed = true
    }

    companion object {
        fun isSupported(): Boolean = true
    }
}
