/*
 * Provides a composable that checks whether Compose's input mode is Keyboard and passes that to
 * the mode's isEnabled, so Automatic follows keyboard input.
 */
@file:JvmName("RiveFocusModeKt")

package app.rive

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

/** Whether focus handling is enabled for [mode] under Compose's current input mode. */
@Composable
fun rememberRiveFocusEnabled(mode: RiveFocusMode): Boolean {
    val inputModeManager = LocalInputModeManager.current
    return mode.isEnabled(inputModeManager.inputMode == InputMode.Keyboard)
}
