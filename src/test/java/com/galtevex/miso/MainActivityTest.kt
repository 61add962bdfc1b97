/*
 * MainActivity started under Robolectric: sign-in against a hub that can't be reached, a stored
 * session and sign-out, settings landing in the "miso" preferences, the colour picker with no
 * service running, and Start with and without the overlay permission.
 */
package com.galtevex.miso

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import stubs.GoogleAccounts

/** Leaves a session in the "auth" preferences as Auth.store does. */
internal fun storeSession(context: Context) {
    context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
        .putString("project", "http://127.0.0.1:1")
        .putString("access", "access")
        .putString("refresh", "refresh")
        .putLong("expiresAt", System.currentTimeMillis() / 1000 + 3600)
        .putString("account", "tom@example.com")
        .commit()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val miso get() = app.getSharedPreferences("miso", Context.MODE_PRIVATE)

    private var controller: ActivityController<MainActivity>? = null

    private fun launch() =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    /**
     * Left idle and destroyed: a state change whose apply is still queued when Robolectric clears
     * the main looper would keep Compose busy in every later test.
     */
    @After
    fun close() {
        compose.waitForIdle()
        controller?.close()
        compose.waitForIdle()
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signInWithoutHubSaysUnavailable() {
        miso.edit().putString("hub", "http://127.0.0.1:1").commit()
        launch()
        compose.onNodeWithText("Sign in with Google").performClick()
        waitForText("Google sign-in is unavailable")
        // Back on the sign-in screen, ready to try again.
        compose.onNodeWithText("Sign in with Google").assertIsEnabled()
        assertFalse(Auth.isSignedIn(app))
    }

    @Test
    fun storedSessionOpensSettingsAndSignOutReturnsToSignIn() {
        storeSession(app)
        // Sign-out also clears Credential Manager's state, here through the Google stand-in.
        GoogleAccounts.register(app, null)
        launch()
        compose.onNodeWithText("tom@example.com").performScrollTo()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Sign in with Google")
        assertFalse(Auth.isSignedIn(app))
        assertEquals(0, compose.onAllNodesWithText("tom@example.com").fetchSemanticsNodes().size)
    }

    @Test
    fun switchAndSliderChangesAreSaved() {
        storeSession(app)
        launch()
        // Switches: touch through, gravity, shake, listen. Sliders: bump, walk height, size.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
            .performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertFalse(miso.getBoolean("gravity", true))
        assertEquals(3f, miso.getFloat("size", 0f), 0.01f)
    }

    @Test
    fun colourWithoutServiceIsStoredPending() {
        storeSession(app)
        launch()
        assertNull(MisoService.instance)
        val pick = Miso.LOOKS.keys.first { it != Miso.look }
        // The caption under the picker brings its first tiles into view.
        compose.onNodeWithText("Miso looks the same on every phone.").performScrollTo()
        compose.onNodeWithText(pick).performClick()
        assertEquals(pick, Miso.look)
        assertEquals(pick, miso.getString("look", null))
        assertTrue(miso.getBoolean("lookPending", false))
    }

    @Test
    fun startAsksForOverlayPermissionThenStartsService() {
        storeSession(app)
        val activity = launch()
        val shadow = shadowOf(activity)
        // The first resume already tried to start once; the button tries again.
        compose.onNodeWithText("Start Miso").performScrollTo().performClick()
        val opened = generateSequence { shadow.nextStartedActivity }.map { it.action }.toList()
        assertEquals(List(2) { Settings.ACTION_MANAGE_OVERLAY_PERMISSION }, opened)
        assertNull(shadow.nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Start Miso").performClick()
        assertEquals(MisoService::class.java.name, shadow.nextStartedService.component?.className)
    }
}
