/*
 * One hardware key edge read from a KeyEvent: its key code, press or release, repeat, whether a
 * Ctrl, Alt or Meta modifier makes it a chord, and the focus direction it asks for. Tab and
 * Shift+Tab are Next and Previous, the d-pad arrows are spatial.
 */
package app.rive

import android.view.KeyEvent

/** A key press or release as the focus session sees it. */
class RiveKeyPress(
    val keyCode: Int,
    val isPressed: Boolean,
    val isRepeat: Boolean,
    /** Held with Ctrl, Alt or Meta: an app shortcut, never navigation. */
    val isChord: Boolean,
    /** The focus move this key asks for, or null. */
    val navigation: RiveFocusDirection?,
) {
    companion object {
        /** Null for events that are neither a press nor a release. */
        fun from(event: KeyEvent): RiveKeyPress? {
            if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return null
            val chord = event.isCtrlPressed || event.isAltPressed || event.isMetaPressed
            val navigation = if (chord) null else when (event.keyCode) {
                KeyEvent.KEYCODE_TAB ->
                    if (event.isShiftPressed) RiveFocusDirection.Previous else RiveFocusDirection.Next
                KeyEvent.KEYCODE_DPAD_LEFT -> RiveFocusDirection.Left
                KeyEvent.KEYCODE_DPAD_RIGHT -> RiveFocusDirection.Right
                KeyEvent.KEYCODE_DPAD_UP -> RiveFocusDirection.Up
                KeyEvent.KEYCODE_DPAD_DOWN -> RiveFocusDirection.Down
                else -> null
            }
            return RiveKeyPress(event.keyCode, event.action == KeyEvent.ACTION_DOWN, event.repeatCount > 0, chord, navigation)
        }
    }
}
