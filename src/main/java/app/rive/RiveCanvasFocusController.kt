/*
 * Connects an Android host View's focus and key events to a Rive state machine's focus system.
 * Focusability comes from the current mode plus whether the state machine reports focus nodes. A
 * RiveFocusSession exists only while that focusability is not None. Two main-thread coroutines
 * recompute focusability when node presence changes and pass Rive's focus state to the current
 * session. View callbacks and onAdvanced feed the session or poll the state machine, and close
 * disposes the session and cancels the scope.
 */
package app.rive

import android.view.KeyEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class RiveCanvasFocusController(
    initialMode: RiveFocusMode,
    private val stateMachine: StateMachine,
    private val hasFocusNodes: StateFlow<Boolean>,
) : AutoCloseable {
    var mode: RiveFocusMode = initialMode
        set(value) {
            // Assigning the same mode returns early, so it neither unsettles the state machine nor
            // touches the session.
            if (field == value) return
            // Any mode other than Off unsettles the state machine before focusability is
            // recomputed; switching to Off does not.
            if (value != RiveFocusMode.Off) stateMachine.unsettle()
            field = value
            updateFocusability()
        }

    /**
     * SupervisorJob keeps one failing collector from cancelling the other; Main.immediate runs
     * launches inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _focusability = MutableStateFlow(RiveFocusability.None)
    val focusability: StateFlow<RiveFocusability> = _focusability.asStateFlow()

    /**
     * After each updateFocusability call, this is non-null exactly when focusability is not None.
     */
    private var session: RiveFocusSession? = null
    /**
     * This holds the last view that gained focus and is cleared on loss; a new session reads it
     * for its initial surface focus, and focus searches start from it.
     */
    private var focusedHost: View? = null

    init {
        // Runs before the collectors start, so focusability is valid as soon as construction
        // finishes.
        updateFocusability()
        // Plain Main overrides immediate, so this collection starts after init returns; its first,
        // unchanged value is absorbed by the early return in updateFocusability.
        scope.launch(Dispatchers.Main) {
            hasFocusNodes.collect { updateFocusability() }
        }
        scope.launch {
            // Each state goes to whichever session is installed at that moment and is dropped when
            // there is none.
            stateMachine.focusState.collect { state ->
                session?.onRiveFocusChanged(state)
            }
        }
    }

    fun onAdvanced() {
        if (mode == RiveFocusMode.Off) return
        stateMachine.pollFocus()
    }

    fun onFocusChanged(host: View, gainFocus: Boolean, direction: Int? = null) {
        focusedHost = if (gainFocus) host else null
        // Spatial directions only count as sequential moves outside touch mode.
        val focusDirection = when (direction) {
            View.FOCUS_FORWARD -> RiveFocusDirection.Next
            View.FOCUS_BACKWARD -> RiveFocusDirection.Previous
            View.FOCUS_RIGHT, View.FOCUS_DOWN -> if (host.isInTouchMode) null else RiveFocusDirection.Next
            View.FOCUS_LEFT, View.FOCUS_UP -> if (host.isInTouchMode) null else RiveFocusDirection.Previous
            else -> null
        }
        session?.onSurfaceFocusChanged(
            focused = gainFocus,
            entryDirection = focusDirection,
        )
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        // Keys that RiveKeyPress rejects, or any key while no session exists, return false so the
        // View handles them.
        val press = RiveKeyPress.from(event) ?: return false
        return session?.onKeyEvent(press) ?: false
    }

    override fun close() {
        try {
            // The finally block clears state and cancels the scope even if dispose throws.
            session?.dispose()
        } finally {
            session = null
            focusedHost = null
            scope.cancel()
            _focusability.value = RiveFocusability.None
        }
    }

    private fun updateFocusability() {
        val next = mode.focusability(hasFocusNodes.value)
        _focusability.value = next
        val shouldInstallSession = next != RiveFocusability.None
        // The session is rebuilt only when its presence must change; for example, moving from
        // Keyboard to KeyboardAndTouch keeps the existing session.
        if (shouldInstallSession == (session != null)) return
        session?.dispose()
        session = if (shouldInstallSession) {
            RiveFocusSession(
                scope = scope,
                move = stateMachine::moveFocus,
                sendKey = stateMachine::keyInput,
                handOff = { direction ->
                    val nativeDirection = direction.nativeDirection()
                    val host = focusedHost
                    val nextHost = host?.focusSearch(nativeDirection)
                    if (nextHost != null && nextHost !== host) {
                        nextHost.requestFocus(nativeDirection)
                    }
                },
                clearFocus = stateMachine::clearFocusForLifecycleCleanup,
                requestFrame = {
                    try {
                        // Unsettling can fail once the state machine is closed; that exception is
                        // swallowed so a frame request never throws.
                        stateMachine.unsettle()
                    } catch (_: RiveResourceClosedException) {
                    }
                },
            ).also { focusSession ->
                focusSession.onSurfaceFocusChanged(focused = focusedHost != null)
                // The new session is seeded with the current focus states, since the collectors
                // deliver only later values to it.
                focusSession.onRiveFocusChanged(stateMachine.focusState.value)
            }
        } else {
            null
        }
    }

    /**
     * These are View focus constants for focusSearch and requestFocus, not nativeMapping.
     */
    private fun RiveFocusDirection.nativeDirection(): Int = when (this) {
        RiveFocusDirection.Next -> View.FOCUS_FORWARD
        RiveFocusDirection.Previous -> View.FOCUS_BACKWARD
        RiveFocusDirection.Left -> View.FOCUS_LEFT
        RiveFocusDirection.Right -> View.FOCUS_RIGHT
        RiveFocusDirection.Up -> View.FOCUS_UP
        RiveFocusDirection.Down -> View.FOCUS_DOWN
    }
}
