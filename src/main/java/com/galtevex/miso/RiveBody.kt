/*
 * Draws Miso through a Rive session that is opened asynchronously. Construction starts the load.
 * Once the session opens on the main scope, it sets parts, moves the lifecycle to STARTED and
 * begins playback with this object as its lifecycle owner. Every draw and drawPreview goes through
 * drawFrame, which sizes the region, lets a callback push view-model inputs, and holds the
 * lifecycle at RESUMED for 500 ms past the last frame. close is final: it cancels the scope,
 * destroys the lifecycle and drops parts, so from then on every draw returns false.
 */
package com.galtevex.miso

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Draws Miso through a Rive canvas session and drives its view model from
 * the cat's state. [draw] returns false until the session is loaded, and any
 * render error closes the session for good, so the caller can draw the
 * sprites instead. Nothing here throws at the host.
 */
class RiveBody(context: Context, private val fixedLook: Map<String, Int>? = null) : LifecycleOwner,
    AutoCloseable {
    private val app = context.applicationContext
    private val registry = LifecycleRegistry(this)
    /**
     * Cancelled in close; because start launches on it, parts is only ever assigned on the main
     * thread.
     */
    private val scope = MainScope() // main dispatcher
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null only between a successful open and close; ready and drawFrame both key off it.
     */
    private var parts: MisoRive.Parts? = null
    /**
     * One-way flag, checked after load, after open and in idle, so late completions never revive a
     * closed body.
     */
    private var closed = false

    // Reused render region - only resized when the drawn size changes.
    private val region = Rect()

    // Last values sent to the view model; only changes are sent.
    private var sentSpeed = -1f
    /**
     * Null, and -1 for sentSpeed (speed is never negative), mean never sent, so the first update
     * sends every input.
     */
    private var sentAir: Boolean? = null
    private var sentRising: Boolean? = null
    private var sentGrabbed: Boolean? = null
    private var sentClinging: Boolean? = null
    private var sentPerched: Boolean? = null
    /**
     * Whether the previous update saw her airborne; this feeds the land trigger.
     */
    private var wasUp = false
    /**
     * -1 forces the first update to apply colors, and to only record the cue count.
     */
    private var seenLook = -1
    private var seenCue = -1

    val ready: Boolean get() = parts != null

    private val idle = Runnable {
        // Skipped after close, so it never moves the registry out of DESTROYED.
        if (!closed && parts != null) registry.currentState = Lifecycle.State.STARTED
    }

    override val lifecycle: Lifecycle get() = registry

    init {
        // A Rive start-up failure is logged, never thrown at the host.
        try {
            start()
        } catch (t: Throwable) {
            Log.w(TAG, "Rive unavailable, Miso won't be drawn: $t")
        }
    }

    private fun start() {
        MisoRive.load(app) {
            // A close before loading finished means the session is never opened.
            if (closed) return@load
            scope.launch {
                try {
                    // A null open leaves parts null, so draw keeps returning false.
                    val p = MisoRive.open(app) ?: return@launch
                    // close may have run while open was pending; it saw no parts, so the fresh
                    // ones are closed here.
                    if (closed) {
                        p.close()
                        return@launch
                    }
                    parts = p
                    registry.currentState = Lifecycle.State.STARTED
                    // Playback runs in its own child coroutine; scope.cancel in close ends it, and
                    // that cancellation is not logged.
                    launch {
                        try {
                            p.session.beginPlaying(registry)
                        } catch (t: Throwable) {
                            if (t !is CancellationException) Log.w(TAG, "playback stopped: $t")
                        }
                    }
                } catch (t: CancellationException) { throw t } catch (t: Throwable) {
                    Log.w(TAG, "Rive session failed, Miso won't be drawn: $t")
                }
            }
        }
    }

    /** Keeps the lifecycle RESUMED while draws come in and drops it back to
     *  STARTED 500 ms after the last one. */
    private fun keepAwake() {
        if (registry.currentState != Lifecycle.State.RESUMED) {
            registry.currentState = Lifecycle.State.RESUMED
        }
        // Re-arming on every draw means STARTED returns only after 500 ms with no draws.
        main.removeCallbacks(idle)
        main.postDelayed(idle, 500)
    }

    /**
     * Paints one Miso frame onto [canvas] with her feet at [x], lifted above
     * [floorY] by the cat's height, sized and mirrored from [cat]. Returns
     * whether something was drawn; false (model not loaded, closed, or the
     * renderer gave up) means the caller should draw the sprites instead.
     */
    fun draw(
        canvas: Canvas,
        cat: CompanionCat,
        x: Float,
        floorY: Float,
    ): Boolean {
        // Painted height is 44 px per unit of sizePx, e.g. sizePx 2 gives h = 88.
        val h = cat.sizePx * HEIGHT_PER_SIZE
        // Her feet rise above the floor by cat.height times cat.k.
        val top = floorY - cat.height * cat.k
        val facingLeft = cat.direction < 0f
        // An update error is only logged and the frame still draws; only render errors close the
        // session.
        return drawFrame(canvas, h, x, top, facingLeft) { p ->
            runCatching { update(p, cat) }.exceptionOrNull()?.let {
                Log.w(TAG, "view model update failed: $it")
            }
        }
    }

    /**
     * The preview path: the same frame drawing as [draw], with [colors]
     * applied once to the fresh model and a changed [celebration] firing the
     * celebrate trigger. Her feet sit centered near the bottom of
     * [width] x [height] px.
     */
    fun drawPreview(
        canvas: Canvas,
        width: Int,
        height: Int,
        colors: Map<String, Int>,
        celebration: Int,
    ) {
        // Fits both 85% of the height and the width, e.g. 400x600 gives min(510, 232.5) = 232.5,
        // so the 640-px artboard spans exactly 400 px.
        val h = minOf(0.85f * height, width * CAT_HEIGHT / ART_W)
        drawFrame(canvas, h, x = width / 2f, top = height * 0.96f, mirrored = false) { p ->
            val model = p.model ?: return@drawFrame
            // A null model still draws the frame. Colors apply once per RiveBody.
            if (!previewReady) { // set the colors once on the fresh model
                for ((name, color) in colors) runCatching { model.setColor(name, color) }
                previewReady = true
            }
            // seenCelebration starts at 0, so an initial celebration of 0 fires nothing.
            if (celebration != seenCelebration) { // fires on each change
                runCatching { model.fireTrigger("celebrate") }
                seenCelebration = celebration
            }
        }
    }

    /**
     * The shared frame drawing behind [draw] and [drawPreview]: matches the
     * render region to the drawn size, lets [beforeDraw] set the inputs, then
     * draws the session into [canvas] with her feet at ([x], [top]), [h] being
     * her painted height, mirrored by [mirrored]. Returns whether her art was
     * drawn.
     */
    private fun drawFrame(
        canvas: Canvas,
        h: Float,
        x: Float,
        top: Float,
        mirrored: Boolean,
        beforeDraw: (MisoRive.Parts) -> Unit,
    ): Boolean {
        val p = parts ?: return false
        // Only hardware-accelerated canvases are drawn into; the caller falls back otherwise.
        if (!canvas.isHardwareAccelerated) return false
        val scale = h / CAT_HEIGHT
        // With h = 88, scale is 0.2366, giving rw = round(151.4) = 151 and rh = round(203.4) =
        // 203; a zero height still yields 1x1.
        val rw = (scale * ART_W).roundToInt().coerceAtLeast(1)
        val rh = (scale * ART_H).roundToInt().coerceAtLeast(1)
        return try {
            // setRegion is called only when the size changes.
            if (region.width() != rw || region.height() != rh) {
                region.set(0, 0, rw, rh)
                p.session.setRegion(region)
            }
            beforeDraw(p)
            keepAwake()
            // Save and restore keep the translate and scale off the caller's canvas, even when
            // draw throws.
            val save = canvas.save()
            try {
                canvas.translate(x, top) // foot pivot, scaled with the region
                // Mirroring precedes the anchor shift, so she flips about her feet.
                if (mirrored) canvas.scale(-1f, 1f)
                // Moves the foot point to the origin, e.g. rw 151 gives 330*151/640 ≈ 77.9 px.
                canvas.translate(-ANCHOR_X * rw / ART_W, -ANCHOR_Y * rh / ART_H)
                p.session.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Rive draw failed: $t")
            // close nulls parts, so every later draw returns false.
            close() // any render error ends the Rive session
            false
        }
    }

    private var previewReady = false
    private var seenCelebration = 0

    private fun update(p: MisoRive.Parts, cat: CompanionCat) {
        val model = p.model ?: return
        // fixedLook uses the constant version 0; otherwise colors are reapplied whenever
        // Miso.lookVersion changes.
        if (seenLook != (fixedLook?.let { 0 } ?: Miso.lookVersion)) {
            // loadLook runs only when fixedLook is null.
            if (fixedLook == null) Miso.loadLook(app) // load the look before its colors are read
            (fixedLook ?: Miso.lookColors).forEach { (name, color) ->
                runCatching { model.setColor(name, color) }
            }
            seenLook = fixedLook?.let { 0 } ?: Miso.lookVersion
        }

        // Being held counts as not airborne.
        val moving = cat.height > 0f && !cat.grabbed
        val rising = moving && cat.vertical > 0f
        // A speed of -89 maps to 0.5; values past 178 give more than 1.
        val speed = abs(cat.speed) / SPEED_CAP

        // Changes of 0.01 or less are not resent.
        if (abs(speed - sentSpeed) > 0.01f) { model.setNumber("speed", speed); sentSpeed = speed }
        if (sentAir != moving) { model.setBoolean("airborne", moving); sentAir = moving }
        if (sentRising != rising) { model.setBoolean("rising", rising); sentRising = rising }
        if (sentGrabbed != cat.grabbed) { model.setBoolean("grabbed", cat.grabbed); sentGrabbed = cat.grabbed }
        val clinging = cat.cling != 0f
        if (sentClinging != clinging) { model.setBoolean("clinging", clinging); sentClinging = clinging }
        val perched = cat.perch > 0f && cat.height == 0f && !cat.grabbed
        if (sentPerched != perched) { model.setBoolean("perched", perched); sentPerched = perched }

        // Fires when airborne turns false while not grabbed. A mid-air grab clears wasUp, so
        // neither the grab nor the later release fires land.
        if (wasUp && !moving && !cat.grabbed) runCatching { model.fireTrigger("land") }
        wasUp = moving

        // Each new cue fires the trigger of the same name; triggers the
        // .riv lacks are silently dropped.
        if (seenCue != cat.cueCount) {
            // The first update only records cueCount, so a cue from before drawing started is not
            // replayed.
            if (seenCue >= 0) cat.lastCue?.let { runCatching { model.fireTrigger(it.lowercase()) } }
            seenCue = cat.cueCount
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(idle)
        // Skipped while still INITIALIZED, before any session started.
        if (registry.currentState != Lifecycle.State.INITIALIZED) {
            registry.currentState = Lifecycle.State.DESTROYED
        }
        // Stops playback and any open still pending; parts are closed afterwards.
        scope.cancel()
        parts?.close()
        parts = null
    }

    companion object {
        private const val TAG = "RiveBody"
        // Artboard size and Miso's painted height, in art px.
        private const val ART_W = 640f
        private const val ART_H = 860f
        /**
         * Scale is the drawn height over this, applied to both artboard sides.
         */
        private const val CAT_HEIGHT = 372f
        internal const val HEIGHT_PER_SIZE = 44f
        // Her feet in art px.
        private const val ANCHOR_X = 330f
        private const val ANCHOR_Y = 804f
        // Cat speed that maps to speed = 1.
        private const val SPEED_CAP = 178f
    }
}
