/*
 * Hosts the app's Compose screen and drives Google sign-in, sign-out and the start of the
 * foreground MisoService. Sign-in runs in lifecycleScope: it loads a credential config on the IO
 * dispatcher, calls Auth.signIn, records the account and marks an automatic start as pending.
 * Screen reads that account state to choose between the sign-in and settings screens, so setting
 * or clearing it switches the UI.
 */
package com.galtevex.miso

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // Set after a successful interactive sign-in so Miso is started automatically.
    private var autoStartPending = false
    /**
     * Keeps the notification permission prompt to at most once per activity instance.
     */
    private var askedForNotifications = false

    /**
     * Created as a field initializer because the launcher must be registered before the activity
     * reaches STARTED.
     */
    private val notifications: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    internal fun signIn() {
        lifecycleScope.launch {
            signingIn = true
            signInError = ""
            try {
                // A null config is turned into SignInFailed so it reaches the generic catch and
                // shows a readable message.
                val config = withContext(Dispatchers.IO) { loadCredentialConfig() } ?: throw Auth.SignInFailed(
                    "Google sign-in is unavailable. Try again in a moment.",
                )
                val email = Auth.signIn(this@MainActivity, config)
                // An empty email still yields a non-null account, so Screen switches to settings.
                account = email.ifEmpty { "your Google account" }
                autoStartPending = true
                // Start right away only if the activity is already resumed.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    startAutomatically()
                }
            } catch (_: GetCredentialCancellationException) {
                // The user dismissed the sign-in sheet — not an error.
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                signInError = "Couldn't sign in: ${error.message ?: error.javaClass.simpleName}"
            } finally {
                signingIn = false
            }
        }
    }

    internal fun signOut() {
        signingOut = true
        // Runs synchronously, before the asynchronous sign-out, so Miso stops immediately.
        stopMiso()
        lifecycleScope.launch {
            try {
                Auth.signOut(this@MainActivity)
                // Cleared only if sign-out succeeds; on failure the account stays shown.
                account = null
            } finally {
                signingOut = false
            }
        }
    }

    private fun start() {
        denied = false
        // The service is started whether or not notification permission is later granted.
        startForegroundService(Intent(this, MisoService::class.java))
        if (!askedForNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            askedForNotifications = true
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    @Composable
    internal fun Screen() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cream)
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Copying into a local lets the null check smart-cast for SettingsScreen.
            val signedInEmail = account
            if (signedInEmail == null) {
                SignInScreen()
            } else {
                SettingsScreen(signedInEmail)
            }
        }
    }

}
