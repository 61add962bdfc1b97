/*
 * The start command: the stand-ins of stubs/ on loopback, then the app launched from the
 * manifest's launcher entry as Android launches it, and a PNG of its first screen in
 * target/miso-start.png.
 */
package com.galtevex.miso

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stands

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherOpensTheSignInScreen() {
        Stands.start().use { stands ->
            val app = ApplicationProvider.getApplicationContext<android.content.Context>()
            stands.useIn(app, "Ada", "ada@example.com")
            // As a launcher does: find the package's launcher entry, then start it by name.
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            launch.setClassName(app, app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name)
            ActivityScenario.launch<Activity>(launch).use { scenario ->
                compose.onNodeWithText("Sign in with Google").assertExists()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(picture))
                    File("target/miso-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
