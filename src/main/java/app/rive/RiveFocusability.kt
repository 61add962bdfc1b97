/*
 * Maps three focus levels onto a view's focusable and focusable-in-touch-mode flags and writes
 * them together, dropping focus that touch mode would no longer allow.
 */
package app.rive

import android.view.View

/**
 * How a view takes input focus.
 *
 * Android gates every keyboard event on focus, and focus in touch mode needs its
 * own opt-in, so a view that should respond to both carries both states, applied
 * by [applyTo].
 */
enum class RiveFocusability(
    val isFocusable: Boolean,
    val isFocusableInTouchMode: Boolean,
) {
    /** Not focusable; receives no keyboard input. */
    None(isFocusable = false, isFocusableInTouchMode = false),

    /** Focusable from the keyboard (d-pad/arrow navigation), not from touch. */
    Keyboard(isFocusable = true, isFocusableInTouchMode = false),

    /** Focusable from touch and from the keyboard. */
    KeyboardAndTouch(isFocusable = true, isFocusableInTouchMode = true),
    ;

    /**
     * Write this level to [view] wholesale. Clearing the touch flag on the view
     * that holds focus drops it, so a canvas that leaves touch-focus mode cannot
     * keep swallowing hardware keys.
     */
    fun applyTo(view: View) {
        view.isFocusableInTouchMode = isFocusableInTouchMode
        // isFocusable is written last, so its value holds whatever the touch-mode setter did to
        // it.
        view.isFocusable = isFocusable
        // Focus is cleared only in touch mode. A Keyboard view that holds focus in non-touch mode
        // keeps it.
        if (
            view.isFocused &&
            view.isInTouchMode &&
            !isFocusableInTouchMode
        ) {
            view.clearFocus()
        }
    }
}
