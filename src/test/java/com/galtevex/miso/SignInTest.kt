/*
 * Google sign-in through the stand-ins of stubs/ on loopback: the sign-in screen's button down to
 * a stored session, a refresh token the sign-in service rejects, and a hub whose sign-in project
 * is not the one the stored session came from.
 */
package com.galtevex.miso

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import stubs.Stands

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var stands: Stands
    private var service: ServiceController<MisoService>? = null

    @Before
    fun start() {
        stands = Stands.start()
        stands.useIn(app, "Ada Lovelace", "ada@example.com")
    }

    @After
    fun stop() {
        service?.destroy()
        stands.close()
    }

    private fun config() = Auth.Config(stands.supabase.url, stands.supabase.key)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A signed-in phone with the settings screen open and Miso running against the stand-in hub. */
    private fun runMiso() = Robolectric.buildActivity(MainActivity::class.java).also {
        ShadowSettings.setCanDrawOverlays(true)
        it.setup()
        compose.onNodeWithText("Sign out").assertExists()
        service = Robolectric.buildService(MisoService::class.java).create()
    }

    @Test
    fun signInShowsTheAccountAndOpensSettings() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Sign in with Google").performClick()
        waitForText("Ada Lovelace")
        compose.onNodeWithText("Sign out").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Sign in with Google").fetchSemanticsNodes().size)
        // The session comes from the hub's own sign-in project and its refresh token works.
        assertTrue(Auth.isSignedIn(app, config()))
        assertEquals("Ada Lovelace", Auth.account(app))
        Auth.expire(app)
        assertNotNull(Auth.token(app, config()))
    }

    @Test
    fun rejectedRefreshTokenSignsThePhoneOut() {
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("project", stands.supabase.url)
            .putString("access", "stale")
            .putString("refresh", "never-issued")
            .putLong("expiresAt", 0)
            .putString("account", "tom@example.com")
            .commit()
        val screen = runMiso()
        compose.waitUntil(10_000) { !Auth.isSignedIn(app) }
        assertNull(Auth.account(app))
        // Coming back to the screen finds the phone signed out.
        screen.pause().resume()
        waitForText("Sign in with Google")
    }

    @Test
    fun hubOfAnotherProjectAsksForItsOwnSignIn() {
        storeSession(app)
        runMiso()
        waitForText("This hub requires a Google sign-in for its own project")
        // The session of the other project stays; it just doesn't count for this hub.
        assertTrue(Auth.isSignedIn(app))
        assertFalse(Auth.isSignedIn(app, config()))
    }
}
