/*
 * Routes hardware key events and focus changes between a host view and a Rive state machine, and
 * runs each focus traversal as one coroutine in the given scope. A press records its consume
 * decision in a hold keyed by key code, so the matching release returns the same answer. Events
 * that arrive during a traversal queue in order and replay against the updated phase once it
 * settles. The machine's reported focus state drives the phase. Presses are ignored until
 * onSurfaceFocusChanged reports that the view has focus.
 */
package app.rive

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sequences keyboard focus between the host view and a Rive state machine.
 *
 * Whether a hardware key is consumed is decided once, when it is pressed.
 * Key events that arrive while a traversal is in flight wait behind it.
 * When the machine's focus chain ends, focus is handed back to the view.
 */
internal class RiveFocusSession(
    private val scope: CoroutineScope,
    private val move: suspend (RiveFocusDirection) -> RiveFocusMoveResult,
    private val sendKey: suspend (RiveKeyPress) -> Boolean,
    private val handOff: (RiveFocusDirection) -> Unit,
    private val clearFocus: () -> Unit,
    private val requestFrame: () -> Unit,
) {

    /** Whether the Rive machine holds focus. */
    enum class FocusPhase {
        /** No canvas is focused. A direction enters the chain. */
        Ready,

        /** A canvas holds the protocol; directions move within it. */
        Focused,
    }

    /** Whether the host view currently has focus. */
    var surfaceFocused: Boolean = false
        private set

    /** See [FocusPhase]. */
    var phase: FocusPhase = FocusPhase.Ready
        private set

    /** A hardware key held against this session. [consumed] pins the delivery decision made at press time. */
    private class HeldKey(val consumed: Boolean) {
        /**
         * Set only when the press met a focused chain. A release is forwarded only if this is
         * true, so the machine never gets a release without its press.
         */
        var delivered = false
            private set

        fun markDelivered() {
            delivered = true
        }
    }

    /**
     * What a traversal concluded with. Either the focused machine claimed the
     * press, or the machine moved itself and answered with the new focus state.
     */
    private sealed interface NavigationOutcome {
        data object KeyHandled : NavigationOutcome
        data class Moved(val result: RiveFocusMoveResult) : NavigationOutcome
    }

    /**
     * The traversal clears this before replaying queued keys. traversing also checks isActive, so
     * a cancelled or finished job counts as idle.
     */
    private var traversal: Job? = null
    /**
     * Kept in arrival order, drained after each traversal and cleared outright when focus is
     * dropped.
     */
    private val keysAwaitingNavigation = mutableListOf<AwaitingKey>()

    /** A hardware event set behind a traversal already in flight. */
    private class AwaitingKey(val press: RiveKeyPress, val held: HeldKey)

    /** The focus state the machine last reported, what gates keyboard pass-through while a canvas is focused. */
    private var riveFocusState: RiveFocusState = RiveFocusState.Unfocused

    /** Keys currently held against this session, by hardware key code. */
    private val heldKeys = mutableMapOf<Int, HeldKey>()

    /** Whether a traversal is in flight. */
    val traversing: Boolean get() = traversal?.isActive == true

    /**
     * Tell the session whether the host view currently has focus.
     *
     * Losing focus ends the traversal and drains every held key.
     */
    fun onSurfaceFocusChanged(focused: Boolean, entryDirection: RiveFocusDirection? = null) {
        // A repeated report of the same state does nothing, so a second loss does not clear focus
        // again.
        if (focused == surfaceFocused) return
        surfaceFocused = focused

        if (!focused) {
            // Forgetting the holds means later releases of these keys return false and reach
            // nothing.
            heldKeys.clear()
            dropFocus(force = true)
            return
        }

        // An entry traversal starts only when the machine does not already hold focus.
        if (entryDirection != null && phase != FocusPhase.Focused) {
            startNavigation(entryDirection, offeredKey = null, entering = true)
        }
    }

    /** Record the focus state the runtime reported. */
    fun onRiveFocusChanged(focusState: RiveFocusState) = applyFocusState(focusState)

    /**
     * Handle a hardware key event for this session.
     *
     * Returns whether the event was consumed. The delivery decision rides the
     * *press* and the release rides the press's delivery, so a hold is never
     * split between the controller and the machine.
     */
    fun onKeyEvent(press: RiveKeyPress): Boolean {
        if (!press.isPressed) {
            // A release with no recorded hold returns false unconsumed. This covers keys pressed
            // while the surface was unfocused, which never reach getOrPut.
            val held = heldKeys.remove(press.keyCode) ?: return false
            // While traversing, hold this edge behind the move rather than
            // interleave it: a release delivered ahead of its own press would
            // reach the machine as a release of a key it never saw pressed.
            if (traversing) {
                keysAwaitingNavigation += AwaitingKey(press, held)
            } else if (held.delivered) {
                deliver(press)
            }
            return held.consumed
        }

        if (!surfaceFocused) return false

        val direction = press.navigation
        val chainFocused = phase == FocusPhase.Focused
        // Outside a traversal, in Ready phase, a key with no direction or a spatial one is left to
        // the host.
        if (!traversing && !direction.isSequential && !chainFocused) return false

        // Repeats ride the decision their press took. Opposite arrows keep
        // their own hold, so the chain can walk back the way it came.
        val held = heldKeys.getOrPut(press.keyCode) {
            // A chord is a shortcut the app made, not input the focused
            // machine asked for, so it is never consumed here.
            HeldKey(
                consumed = when {
                    press.isChord -> false
                    // Navigation presses and presses queued behind a traversal are claimed while
                    // the result of the move is unknown. Example: once Focused, a plain letter is
                    // consumed only if the reported Focused state expects keyboard input.
                    direction != null || traversing -> true
                    else -> (riveFocusState as? RiveFocusState.Focused)?.expectsKeyboardInput == true
                },
            )
        }

        if (traversing) {
            keysAwaitingNavigation += AwaitingKey(press, held)
        } else {
            handlePress(press, held, direction, chainFocused)
        }
        return held.consumed
    }

    /** Drop all focus and cancel a traversal in flight. */
    fun dispose() {
        // force follows surfaceFocused. After the view has lost focus, focus is cleared only if
        // the phase is still Focused.
        dropFocus(force = surfaceFocused)
    }

    /** Deliver [press] to the machine, then request a frame. */
    private fun deliver(press: RiveKeyPress) {
        // UNDISPATCHED runs sendKey on the calling thread up to its first suspension, so
        // deliveries begin in call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                sendKey(press)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelling the scope still stops the coroutine.
                // Other failures are swallowed.
                throw e
            } catch (e: Exception) {
                // A machine that refuses the event must not break the session.
            }
        }
        // A frame is requested at once, without waiting for sendKey to finish.
        requestFrame()
    }

    /**
     * Start a traversal in [direction]. The resolution runs in the scope,
     * bounded by a timeout so a broken resolve can never stall it.
     *
     * [offeredKey] is offered to the machine first; if the machine claims the
     * press, focus does not move.
     */
    private fun startNavigation(
        direction: RiveFocusDirection,
        offeredKey: RiveKeyPress?,
        entering: Boolean,
    ) {
        // If the block finishes without suspending, the completed job is stored here. traversing
        // still reads false because that job is inactive.
        traversal = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val outcome = try {
                withTimeoutOrNull(TRAVERSAL_TIMEOUT) {
                    // A key is offered only while the chain is focused. A true answer means the
                    // machine used it, and no move is made.
                    if (offeredKey?.let { sendKey(it) } == true) {
                        NavigationOutcome.KeyHandled
                    } else {
                        NavigationOutcome.Moved(move(direction))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The runtime has no answer for us; treat the chain as quiet.
                NavigationOutcome.Moved(RiveFocusMoveResult(moved = false, focusState = RiveFocusState.Unfocused))
            }
            // Cleared before the outcome is applied so that replayed keys see traversing as false
            // and may start the next traversal.
            traversal = null
            when (outcome) {
                NavigationOutcome.KeyHandled -> requestFrame()
                is NavigationOutcome.Moved ->
                    if (entering) onEntered(outcome.result) else onNavigated(direction, outcome.result)
                // After a timeout the phase and the reported state stay as they were.
                null -> {} // timeout: treat the chain as quiet
            }
            // The queue is snapshotted and then cleared because resume can queue keys again once a
            // replay starts a new traversal.
            val pending = keysAwaitingNavigation.toList()
            keysAwaitingNavigation.clear()
            pending.forEach(::resume)
        }
    }

    /**
     * Replay an event set aside while a traversal was in flight, against the
     * updated phase and with a fresh gating decision: that traversal may have
     * moved the focus this press reached the keyboard for.
     */
    private fun resume(key: AwaitingKey) {
        // When an earlier replay has started a new traversal, the remaining keys go back into the
        // queue in order.
        if (traversing) {
            keysAwaitingNavigation += key
            return
        }
        val press = key.press
        // Requires surface focus too, because the view may have lost focus while the key waited.
        val chainFocused = surfaceFocused && phase == FocusPhase.Focused
        if (!press.isPressed) {
            // A queued release reaches the machine only if its press was delivered and the chain
            // is still focused.
            if (chainFocused && key.held.delivered) deliver(press)
            return
        }
        val direction = press.navigation
            ?.takeIf { !press.isRepeat && (if (it.isSequential) surfaceFocused else chainFocused) }
        handlePress(press, key.held, direction, chainFocused)
    }

    /**
     * Settle one press: mark its hold delivered when the chain is focused, then
     * either start a traversal in [direction] or deliver the press.
     */
    private fun handlePress(
        press: RiveKeyPress,
        held: HeldKey,
        direction: RiveFocusDirection?,
        chainFocused: Boolean,
    ) {
        // The hold is marked before the press is offered or delivered, so its release will follow
        // it to the machine.
        if (chainFocused) held.markDelivered()
        when {
            direction != null -> startNavigation(direction, offeredKey = press.takeIf { chainFocused }, entering = false)
            chainFocused -> deliver(press)
        }
    }

    /** A direction just created the focus chain. */
    private fun onEntered(result: RiveFocusMoveResult) {
        applyFocusState(result.focusState)
        requestFrame()
    }

    /** A direction was resolved inside the chain. */
    private fun onNavigated(direction: RiveFocusDirection, result: RiveFocusMoveResult) {
        applyFocusState(result.focusState)
        // Sequential moves hand focus back to the view once the machine lost
        // focus; spatial moves hand it back when the move was refused.
        val leaves = when {
            // Example: a Next that leaves the state Unfocused hands off even if moved is true. A
            // Left with moved = false hands off even while the state stays Focused.
            direction.isSequential -> result.focusState == RiveFocusState.Unfocused
            else -> !result.moved
        }
        requestFrame()
        // Handing off is skipped if the view lost focus while the move resolved.
        if (leaves && surfaceFocused) handOff(direction)
    }

    private fun applyFocusState(state: RiveFocusState) {
        riveFocusState = state
        // Every state other than Focused maps to Ready.
        phase = if (state is RiveFocusState.Focused) FocusPhase.Focused else FocusPhase.Ready
    }

    /**
     * Drop the focus the session owns and cancel a traversal in flight, so its
     * answer cannot arrive after the host already moved on.
     */
    private fun dropFocus(force: Boolean) {
        // Cancelling runs regardless of force. force only decides whether focus is cleared when
        // the phase is already Ready.
        traversal?.cancel()
        keysAwaitingNavigation.clear()
        if (!force && phase != FocusPhase.Focused) return
        clearFocus()
        // Returning to Ready lets the next direction enter the chain again.
        if (phase == FocusPhase.Focused) phase = FocusPhase.Ready
        requestFrame()
    }

    /** Sequential `focusNext`/`focusPrevious` sweep the whole hierarchy; spatial directions only walk the chain they are pressed in. */
    private val RiveFocusDirection?.isSequential: Boolean
        get() = this == RiveFocusDirection.Next || this == RiveFocusDirection.Previous

    companion object {
        /**
         * Bounds both offering the key and the move. On expiry the outcome is null.
         */
        private val TRAVERSAL_TIMEOUT = 1.seconds
    }
}
