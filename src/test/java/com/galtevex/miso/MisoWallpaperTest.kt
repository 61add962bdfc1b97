/*
 * The lock-screen wallpaper: MainActivity's chooser intent and active card, and MisoWallpaper's
 * engine redrawing on Miso's frames only while it is visible and alive.
 */
package com.galtevex.miso

import android.app.Application
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.service.wallpaper.WallpaperService
import android.view.Surface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.android.internal.view.BaseSurfaceHolder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Two Robolectric tests drive Miso's live wallpaper. The first presses the wallpaper card's button
 * on the settings screen, drains the intents the activity started to find the wallpaper chooser,
 * then sets the component itself and resumes so the card shows it is on. The second builds the
 * engine without attaching it, swaps in a surface whose lockCanvas counts draws, and steps Miso's
 * global frames across visibility changes and destruction. Miso.cat and Miso.feetX are
 * process-wide, so they are reset in a finally block.
 */
@RunWith(RobolectricTestRunner::class)
class MisoWallpaperTest {
    /**
     * An empty rule, because Robolectric starts the activity; the rule only queries the Compose
     * content that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val misoWallpaper = ComponentName(app, MisoWallpaper::class.java)

    @Test
    fun chooserNamesMisoWallpaperAndCardTellsWhenItIsOn() {
        storeSession(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            compose.onNodeWithText("Set Miso as your live wallpaper", substring = true).performScrollTo()
            compose.onNodeWithText("Choose Miso from the wallpaper list").performScrollTo().performClick()
            // Pulls started intents until none remain; single fails if no intent, or more than
            // one, has the chooser action.
            val chooser = generateSequence { shadowOf(activity.get()).nextStartedActivity }
                .single { it.action == WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER }
            @Suppress("DEPRECATION")
            val named = chooser.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
            assertEquals(misoWallpaper, named)

            // setWallpaperComponent needs this permission, so it is granted through the shadow
            // application first.
            shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
            WallpaperManager.getInstance(app).setWallpaperComponent(misoWallpaper)
            // The card is rechecked on resume, as after coming back from the chooser.
            activity.pause().resume()
            compose.onNodeWithText("Miso's live wallpaper is on", substring = true).performScrollTo()
        }
        compose.waitForIdle()
    }

    @Test
    fun engineDrawsEachFrameWhileVisibleAndStopsOnceDestroyed() {
        val engine = Robolectric.buildService(MisoWallpaper::class.java).create().get().onCreateEngine()
        // A surface that counts the frames drawn, and a holder that lets the engine draw on it.
        var drawn = 0
        val canvas = Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888))
        (engine.surfaceHolder as BaseSurfaceHolder).mSurface = object : Surface() {
            // Every lockCanvas counts one frame and hands back the same bitmap-backed canvas.
            override fun lockCanvas(inOutDirty: Rect?): Canvas = canvas.also { drawn++ }
            override fun unlockCanvasAndPost(canvas: Canvas) {}
        }
        // The engine was never attached to a window, so the base engine's private flag is set by
        // reflection.
        WallpaperService.Engine::class.java.getDeclaredField("mDrawingAllowed")
            .apply { isAccessible = true }.setBoolean(engine, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Miso.cat = CompanionCat(3f, false)
        try {
            engine.onVisibilityChanged(true)
            repeat(3) {
                Miso.feetX += 20f
                Miso.frame()
            }
            // Four draws: one on becoming visible plus one for each of the three frames.
            assertEquals(4, drawn)
            engine.onVisibilityChanged(false)
            Miso.frame()
            // A frame while hidden draws nothing, so the count stays at four.
            assertEquals(4, drawn)
            engine.onVisibilityChanged(true)
            engine.onDestroy()
            Miso.frame()
            // Becoming visible again draws once (five); the frame after onDestroy adds none.
            assertEquals(5, drawn)
        } finally {
            Miso.cat = null
            Miso.feetX = 0f
        }
    }
}
