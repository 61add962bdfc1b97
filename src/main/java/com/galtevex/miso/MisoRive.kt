/*
 * Loads the Rive animation asset once per process and builds per-view drawing objects from it.
 * load moves a private state from untried through loading to ready or unavailable. While loading
 * it queues callbacks, then runs them on the main-thread coroutine once parsing succeeds. open
 * works only after ready: it builds an artboard, state machine, optional view model and canvas
 * session over the shared file and command queue. Parts releases them in reverse order of
 * creation.
 */
package com.galtevex.miso

import android.content.Context
import android.util.Log

import app.rive.Artboard
import app.rive.Fit
import app.rive.RiveCanvasSession
import app.rive.RiveFile
import app.rive.RiveFileSource
import app.rive.StateMachine
import app.rive.ViewModelInstance
import app.rive.ViewModelSource
import app.rive.core.CommandQueue
import app.rive.runtime.kotlin.core.Rive

import java.util.concurrent.CancellationException

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Process-wide Rive renderer.
 *
 * [load] parses the creature once; failure marks the renderer unavailable instead of ever being
 * tried again, and every caller is told once the renderer is ready.
 */
object MisoRive {
    private const val TAG = "MisoRive"

    /**
     * Only load changes this, and once it reaches 2 or 3 it never changes again, because both
     * values return early.
     */
    private var state = 0 // 0 untried, 1 loading, 2 ready, 3 unavailable
    private var file: RiveFile? = null
    private var worker: CommandQueue? = null
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * MainScope dispatches on the main thread, so the load body and its callbacks run there.
     */
    private val scope = MainScope()

    /**
     * False where the platform can't draw Rive, or where the check itself throws.
     */
    val supported: Boolean
        get() = runCatching { RiveCanvasSession.isSupported() }.getOrDefault(false)

    /** Parses the creature once and calls [ready] if, and once, it is usable. */
    fun load(context: Context, ready: () -> Unit) {
        when (state) {
            2 -> {
                ready()
                return
            }
            3 -> return
        }
        // Queued before the loading check, so two calls made during one load are both kept and
        // each is called once.
        waiting.add(ready)
        if (state == 1) return // already loading; the pending callbacks will all be called
        // The callback just added is dropped, so ready is never called on an unsupported platform.
        if (!supported) {
            // Unavailable: callbacks are never retained.
            state = 3
            waiting.clear()
            return
        }
        state = 1
        // Keeps the application context in the coroutine rather than the caller's context.
        val app = context.applicationContext
        scope.launch {
            try {
                val bytes = app.assets.open("miso.riv").use { it.readBytes() }
                Rive.init(app)
                val queue = CommandQueue()
                file = RiveFile.load(RiveFileSource.Bytes(bytes), queue)
                // The file is set before the queue, and open checks both, so open returns null
                // until both exist.
                worker = queue
                state = 2
                // Notify what was pending at this moment; callers added later see the ready
                // state and are called directly by [load].
                for (callback in waiting.toList()) callback()
            } catch (e: CancellationException) {
                // Cancellation propagates instead of being treated as a load failure.
                throw e
            } catch (t: Throwable) {
                // Any other failure, such as a missing or unparsable asset, marks the renderer
                // unavailable for good.
                Log.w(TAG, "miso.riv could not be loaded, Miso won't be drawn: $t")
                state = 3
            }
            // Runs after success or failure, so queued callbacks are not kept.
            waiting.clear()
        }
    }

    /**
     * Builds the live objects behind one [MisoView]. Returns null when the renderer never became
     * usable.
     *
     * The file and its worker queue are shared by everything; the artboard, state machine and view
     * model are made per call.
     */
    internal suspend fun open(context: Context): Parts? {
        // Returns null until load has succeeded.
        val f = file ?: return null
        val queue = worker ?: return null
        val artboard = Artboard.create(f, "Miso")
        val machine = try {
            StateMachine.create(artboard, "Behaviour")
        } catch (t: Throwable) {
            artboard.close()
            throw t
        }
        val model = try {
            ViewModelInstance.create(f, ViewModelSource.DefaultForArtboard(artboard).defaultInstance())
        } catch (t: Throwable) {
            // Falls back to a blank instance, or to none at all.
            runCatching {
                ViewModelInstance.create(f, ViewModelSource.DefaultForArtboard(artboard).blankInstance())
            }.getOrNull()
        }
        val session = try {
            RiveCanvasSession(context, queue, artboard, machine, model, Fit.Contain(), 0)
        } catch (t: Throwable) {
            model?.close()
            machine.close()
            artboard.close()
            throw t
        }
        return Parts(artboard, machine, model, session)
    }

    /** The live Rive objects behind one [MisoView]; [close] releases them, in order. */
    class Parts(
        val artboard: Artboard,
        val machine: StateMachine,
        val model: ViewModelInstance?,
        val session: RiveCanvasSession,
    ) : AutoCloseable {
        override fun close() {
            // The session goes first because it was built from the other three.
            session.close()
            model?.close()
            machine.close()
            artboard.close()
        }
    }
}
