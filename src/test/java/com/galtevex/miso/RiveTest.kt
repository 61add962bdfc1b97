/*
 * Tests Miso's Rive drawing (jobs 6 and 16) over the renderer stand-in: what CatRenderer sends to
 * the view model, a failed draw closing the body, and RivePreviewView drawing its palette once.
 */
package com.galtevex.miso

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import app.rive.ViewModelInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RiveTest {
    /** Claims hardware acceleration, which RiveBody draws into, and records the ovals' colours. */
    private class GpuCanvas(val fail: Boolean = false) : Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) {
        val ovals = mutableListOf<Int>()
        override fun isHardwareAccelerated() = true
        override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            check(!fail) { "device lost" }
            ovals += paint.color
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    /** Runs the asset load and the session open queued on the main thread. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun cat() = CompanionCat(2f, false).apply { w = 800f; show() }

    @Test
    fun catRendererSendsMotionEachNewCueAndTheLook() {
        Miso.setLook(app, "black")
        val renderer = CatRenderer(app)
        settle()
        val model = ViewModelInstance.latest!!
        val cat = cat()
        val canvas = GpuCanvas()
        renderer.draw(canvas, cat, 400f, 700f)
        cat.toss(356f, 0f)
        renderer.draw(canvas, cat, 400f, 700f)
        val black = Miso.parse(Miso.LOOKS["black"]!!)
        assertEquals(black, model.colors)
        assertEquals(2f, model.numbers["speed"])
        assertEquals(true, model.booleans["airborne"])
        assertEquals(listOf("gasp"), model.triggers)
        assertEquals(listOf(black["fur"], black["fur"]), canvas.ovals)
        renderer.close()
    }

    @Test
    fun failedDrawClosesTheBodyForGood() {
        val body = RiveBody(app)
        settle()
        val cat = cat()
        // A software canvas is only declined; it does not end the session.
        assertFalse(body.draw(Canvas(), cat, 400f, 700f))
        assertTrue(body.draw(GpuCanvas(), cat, 400f, 700f))
        assertFalse(body.draw(GpuCanvas(fail = true), cat, 400f, 700f))
        val later = GpuCanvas()
        assertFalse(body.draw(later, cat, 400f, 700f))
        assertFalse(body.ready)
        assertTrue(later.ovals.isEmpty())
    }

    @Test
    fun attachedPreviewDrawsAndAppliesItsPaletteOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = RivePreviewView(activity, Miso.LOOKS["grey"]!!)
        activity.setContentView(view)
        settle()
        val model = ViewModelInstance.latest!!
        val grey = Miso.parse(Miso.LOOKS["grey"]!!)
        val canvas = GpuCanvas()
        view.draw(canvas)
        assertEquals(grey, model.colors)
        // A colour changed after the first frame stays: the palette is not applied again.
        model.setColor("fur", Color.RED)
        view.celebration = 1
        view.draw(canvas)
        view.draw(canvas)
        assertEquals(listOf(grey["fur"], Color.RED, Color.RED), canvas.ovals)
        assertEquals(listOf("celebrate"), model.triggers)
    }
}
