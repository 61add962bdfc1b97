/*
 * Stand-in for the Rive runtime's state machine (app.rive:rive-android), whose native renderer only
 * loads on Android devices. It keeps a plain list of focusable nodes with one focus position, and
 * records the keys it is sent.
 */
package app.rive

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A state machine of an [Artboard]. [focusNodes] has one entry per focusable node, in focus order:
 * whether that node expects keyboard input.
 */
class StateMachine internal constructor(
    private val focusNodes: List<Boolean> = emptyList(),
) : AutoCloseable {
    private var focused = -1
    private var closed = false
    private val _focusState = MutableStateFlow<RiveFocusState>(RiveFocusState.Unfocused)

    /** The focus state last published by [pollFocus]. */
    val focusState: StateFlow<RiveFocusState> = _focusState.asStateFlow()

    /** Every key sent through [keyInput], in order. */
    val keys = mutableListOf<RiveKeyPress>()

    private fun state(): RiveFocusState =
        if (focused < 0) RiveFocusState.Unfocused else RiveFocusState.Focused(focusNodes[focused])

    /** Asks for another advance; throws once closed. */
    fun unsettle() {
        if (closed) throw RiveResourceClosedException("StateMachine")
    }

    /** Publishes the current focus to [focusState]. */
    fun pollFocus() {
        _focusState.value = state()
    }

    /**
     * Next/Right/Down step forward, the others back. A sequential move past either end leaves the
     * chain unfocused; a spatial one stays put and reports no move.
     */
    suspend fun moveFocus(direction: RiveFocusDirection): RiveFocusMoveResult {
        val step = if (direction in FORWARD) 1 else -1
        val to = if (focused < 0) (if (step > 0) 0 else focusNodes.size - 1) else focused + step
        val sequential = direction == RiveFocusDirection.Next || direction == RiveFocusDirection.Previous
        val moved = when {
            to in focusNodes.indices -> { focused = to; true }
            sequential -> (focused >= 0).also { focused = -1 }
            else -> false
        }
        return RiveFocusMoveResult(moved, state())
    }

    /** Records [press]; a focused node that expects keyboard input uses any non-navigation key. */
    suspend fun keyInput(press: RiveKeyPress): Boolean {
        keys += press
        return press.navigation == null && (state() as? RiveFocusState.Focused)?.expectsKeyboardInput == true
    }

    fun clearFocusForLifecycleCleanup() {
        focused = -1
        _focusState.value = RiveFocusState.Unfocused
    }

    override fun close() {
        closed = true
    }

    companion object {
        private val FORWARD = setOf(RiveFocusDirection.Next, RiveFocusDirection.Right, RiveFocusDirection.Down)

        fun create(artboard: Artboard, name: String): StateMachine {
            require(name == artboard.file.stateMachine) { "no state machine named $name" }
            return StateMachine()
        }
    }
}
