/*
 * Tests keyboard focus between a host view and a Rive state machine (job 17): Tab enters the
 * machine and, past its last node, moves on to the next view; keys reach the focused machine
 * together with their releases.
 */
package app.rive

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RiveFocusTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = View(activity).apply { isFocusableInTouchMode = true }
    private val next = View(activity).apply { isFocusableInTouchMode = true }

    /** One focusable node, which expects keyboard input. */
    private val machine = StateMachine(listOf(true))
    private val controller = RiveCanvasFocusController(RiveFocusMode.On, machine, MutableStateFlow(true))

    @Before
    fun focusHost() {
        activity.setContentView(LinearLayout(activity).apply { addView(host); addView(next) })
        host.requestFocus()
        controller.onFocusChanged(host, gainFocus = true)
    }

    @After
    fun close() = controller.close()

    private fun key(action: Int, code: Int) = controller.onKeyEvent(KeyEvent(action, code))

    @Test
    fun tabEntersTheMachineThenHandsFocusToTheNextView() {
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)
        machine.pollFocus()
        assertEquals(RiveFocusState.Focused(expectsKeyboardInput = true), machine.focusState.value)
        assertTrue(host.isFocused)
        // The machine has nothing after its one node.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        assertTrue(next.isFocused)
    }

    @Test
    fun keyPressedWhileFocusedReachesTheMachineWithItsRelease() {
        // Before Tab enters the machine, a plain key is left to the view.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)
        machine.keys.clear()
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertEquals(
            listOf(KeyEvent.KEYCODE_A to true, KeyEvent.KEYCODE_A to false),
            machine.keys.map { it.keyCode to it.isPressed },
        )
    }
}
