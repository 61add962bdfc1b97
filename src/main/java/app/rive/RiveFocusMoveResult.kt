package app.rive

/** Result of asking Rive to move focus from the current focus target. */
data class RiveFocusMoveResult(
    /** Whether Rive moved focus. */
    val moved: Boolean,
    /** Focus state reported by Rive after the move attempt. */
    val focusState: RiveFocusState,
)
