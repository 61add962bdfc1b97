/*
 * Google sign-in through the stand-ins of stubs/ on loopback: the sign-in screen's button down to
 * a stored session, a refresh token the sign-in service rejects, and a hub whose sign-in project
 * is not the one the stored session came from. A running MisoService asks for every frame, so
 * frames here come only as the test moves the clock on, and the screen is read from its
 * semantics tree.
 */
package com.galtevex.miso

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import stubs.Stands

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var stands: Stands
    private var service: ServiceController<MisoService>? = null

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true)
        stands = Stands.start()
        stands.useIn(app, "Ada Lovelace", "ada@example.com")
    }

    @After
    fun stop() {
        service?.destroy()
        // Lets the frame that is still due arrive, so the next test's frames come again.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        stands.close()
    }

    private fun config() = Auth.Config(stands.supabase.url, stands.supabase.key)

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The screen's merged semantics nodes. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun roots(v: View): List<ViewRootForTest> =
            listOfNotNull(v as? ViewRootForTest) + (v as? ViewGroup).let { g -> (0 until (g?.childCount ?: 0)).flatMap { roots(g!!.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun shows(activity: Activity, text: String) = nodes(activity).any { text in it.text() }

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A signed-in phone on the settings screen, with Miso running against the stand-in hub. */
    private fun runMiso() = screen().also {
        ShadowSettings.setCanDrawOverlays(true)
        waitFor { shows(it.get(), "Sign out") }
        service = Robolectric.buildService(MisoService::class.java).create()
    }

    @Test
    fun signInShowsTheAccountAndOpensSettings() {
        val activity = screen().get()
        waitFor { shows(activity, "Sign in with Google") }
        nodes(activity).first { it.text() == "Sign in with Google" }.config[SemanticsActions.OnClick].action!!()
        waitFor { shows(activity, "Ada Lovelace") }
        assertTrue(shows(activity, "Sign out"))
        assertFalse(shows(activity, "Sign in with Google"))
        // The session comes from the hub's own sign-in project, and its refresh token works.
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
        waitFor { !Auth.isSignedIn(app) }
        assertNull(Auth.account(app))
        // Coming back to the screen finds the phone signed out.
        screen.pause().resume()
        waitFor { shows(screen.get(), "Sign in with Google") }
    }

    @Test
    fun hubOfAnotherProjectAsksForItsOwnSignIn() {
        storeSession(app)
        val screen = runMiso()
        waitFor { shows(screen.get(), "This hub requires a Google sign-in for its own project") }
        // The session of the other project stays; it just doesn't count for this hub.
        assertTrue(Auth.isSignedIn(app))
        assertFalse(Auth.isSignedIn(app, config()))
    }
}
