/*
 * Defines the focus modes and turns a mode into an enabled flag or a focusability level.
 * Provides a composable that checks whether Compose's input mode is Keyboard and passes that to
 * the mode's isEnabled, so Automatic follows keyboard input.
 */
@file:JvmName("RiveFocusModeKt")

package app.rive

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

/**
 * Controls whether Rive's keyboard/D-pad focus is handled and selected key input is routed to the
 * state machine.
 */
enum class RiveFocusMode {
    /** Focus handling is disabled. */
    Off,

    /** Focus handling is always enabled, for keyboard and touch, once Rive has focusable nodes. */
    On,

    /**
     * Focus handling is enabled while Android reports a keyboard input mode, for keyboard only,
     * once Rive has focusable nodes.
     */
    Automatic;

    /**
     * Only Automatic depends on the keyboard flag; On ignores it and Off is always false.
     */
    internal fun isEnabled(keyboardActive: Boolean): Boolean = when (this) {
        Off -> false
        On -> true
        Automatic -> keyboardActive
    }

    internal fun focusability(hasFocusNodes: Boolean?): RiveFocusability {
        // Only an explicit false forces None, while null counts as having nodes; for example,
        // Automatic with null gives Keyboard.
        if (hasFocusNodes == false) return RiveFocusability.None
        return when (this) {
            Off -> RiveFocusability.None
            On -> RiveFocusability.KeyboardAndTouch
            Automatic -> RiveFocusability.Keyboard
        }
    }
}

/** Whether focus handling is enabled for [mode] under Compose's current input mode. */
@Composable
fun rememberRiveFocusEnabled(mode: RiveFocusMode): Boolean {
    val inputModeManager = LocalInputModeManager.current
    return mode.isEnabled(inputModeManager.inputMode == InputMode.Keyboard)
}
