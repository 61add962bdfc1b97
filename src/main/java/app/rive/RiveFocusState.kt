/*
 * The focus state a Rive state machine reports: nothing focused, or a focused node that may expect
 * keyboard input.
 */
package app.rive

/** Focus state reported by Rive. */
sealed interface RiveFocusState {
    /** No node of the machine holds focus. */
    data object Unfocused : RiveFocusState

    /** A node holds focus; [expectsKeyboardInput] when it takes typed keys, as a text field does. */
    data class Focused(val expectsKeyboardInput: Boolean) : RiveFocusState
}
