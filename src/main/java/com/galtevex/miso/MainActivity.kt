/*
 * Keeps the screen's settings and account status as Compose state, reads them from the "miso"
 * preferences in onCreate, and writes them back through save(), which also pushes them to a
 * running MisoService. Each resume rechecks the live wallpaper and the sign-in, then calls
 * startAutomatically, which spends the autoStartPending flag at most once before requestStart.
 * requestStart needs overlay permission and otherwise opens the overlay settings, whose result
 * callback re-arms the flag. Microphone and Bluetooth actions that lack permissions ask for them
 * first and finish in the launchers' callbacks.
 */
package com.galtevex.miso

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle

/**
 * The control surface for Miso: its behaviours, sliders, account and look.
 */
class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the preferences are first opened in onCreate once the activity has a context, not
     * while its fields are initialised.
     */
    private val prefs by lazy { getSharedPreferences("miso", MODE_PRIVATE) }

    /**
     * These defaults match the fallbacks read in onCreate, which replaces them.
     */
    private var threshold by mutableFloatStateOf(14f)
    private var walk by mutableFloatStateOf(0f)
    private var size by mutableFloatStateOf(2.1f)
    /**
     * True when the overlay permission was still missing after returning from its settings screen,
     * and kept across recreation as "overlayDenied".
     */
    private var denied by mutableStateOf(false)
    private var clickThrough by mutableStateOf(true)
    private var gravity by mutableStateOf(true)
    private var shake by mutableStateOf(true)
    private var listen by mutableStateOf(false)

    // Set when the microphone was refused, so the screen can show how
    // to re-enable listening.
    private var micBlocked by mutableStateOf(false)
    internal var wallpaperActive by mutableStateOf(false)
        private set
    internal var account by mutableStateOf<String?>(null)
    private var signingIn by mutableStateOf(false)
    internal var signingOut by mutableStateOf(false)
        private set
    private var signInError by mutableStateOf("")

    private var askedForNotifications = false
    /**
     * While true, the next startAutomatically may start the service, once; it is spent there and
     * cleared by stopMiso.
     */
    private var autoStartPending = true

    private var server by mutableStateOf("")
    private var phoneName by mutableStateOf("")
    private val overlaySettings: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The permission is read again directly; the settings screen's result code is not
            // used.
            denied = !Settings.canDrawOverlays(this)
            // Overlays are allowed now — start again if signed in.
            if (!denied && account != null) {
                autoStartPending = true
                // If the activity is not resumed yet, the re-armed flag lets the next onResume do
                // the start.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    startAutomatically()
                }
            }
        }

    // Notification permission prompt; the answer needs no handling here.
    private val notifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // The microphone prompt, when the Listens switch is flipped on.
    private val microphone: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            listen = granted
            micBlocked = !granted
            // Saving on refusal too stores listen as false and passes it to the service.
            save()
        }

    // Permissions needed before offering a Bluetooth visit.
    private val visitPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.isNotEmpty() && grants.values.all { it }) {
                MisoService.instance?.offerVisit()
            }
        }

    // Permissions needed before receiving a Bluetooth visit.
    private val receivePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.isNotEmpty() && grants.values.all { it }) {
                MisoService.instance?.receiveVisit()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        server = MisoService.hubAddress(this)
        threshold = prefs.getFloat("threshold", 14f)
        walk = prefs.getFloat("walk", 0f)
        size = prefs.getFloat("size", 2.1f)
        clickThrough = prefs.getBoolean("clickThrough", true)
        gravity = prefs.getBoolean("gravity", true)
        shake = prefs.getBoolean("shake", true)
        // Listening comes back on only while the microphone grant still holds, so a permission
        // revoked outside the app turns it off.
        listen = prefs.getBoolean("listen", false) && checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        Miso.loadLook(this)
        // A sign-out in progress before recreation keeps the account cleared.
        if (savedInstanceState?.getBoolean("signingOut") != true && Auth.isSignedIn(this)) {
            // Used when Auth reports a sign-in but gives no account name.
            account = Auth.account(this) ?: "your Google account"
        }
        // Transient flags survive recreation.
        autoStartPending = savedInstanceState?.getBoolean("autoStartPending") ?: true
        askedForNotifications = savedInstanceState?.getBoolean("askedForNotifications") ?: false
        denied = savedInstanceState?.getBoolean("overlayDenied") ?: false
        setContent {
            MaterialTheme(colorScheme = misoColors) {
                MainContent()
            }
        }
    }

    internal fun setWallpaper() = startActivity(
        Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName(this, MisoWallpaper::class.java),
        ),
    )

    internal fun setListening(on: Boolean) {
        // Cleared before asking again, so the blocked hint stays hidden until the new answer
        // arrives.
        micBlocked = false
        // Ask for the microphone first; the result callback finishes
        // the switch.
        if (on && checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            listen = on
            save()
        }
    }

    internal fun offerBluetoothVisit() {
        val missing = BluetoothVisitAction.SEND.missingPermissions(this)

        if (missing.isNotEmpty()) {
            visitPermissions.launch(missing)
        } else {
            MisoService.instance?.offerVisit()
        }
    }

    internal fun receiveBluetoothVisit() {
        val missing = BluetoothVisitAction.RECEIVE.missingPermissions(this)

        if (missing.isNotEmpty()) {
            receivePermissions.launch(missing)
        } else {
            MisoService.instance?.receiveVisit()
        }
    }

    override fun onResume() {
        super.onResume()
        // A static wallpaper has no wallpaperInfo, so the null comparison makes this false.
        wallpaperActive = WallpaperManager.getInstance(this).wallpaperInfo?.component ==
                ComponentName(this, MisoWallpaper::class.java)
        // Forget the account if it was signed out while away.
        if (account != null && !Auth.isSignedIn(this)) {
            account = null
        }
        // Runs on every resume, but the pending flag makes it start the service at most once per
        // arming.
        startAutomatically()
    }

    internal fun save() {
        prefs.edit()
            .putFloat("threshold", threshold)
            .putFloat("walk", walk)
            .putFloat("size", size)
            .putBoolean("clickThrough", clickThrough)
            .putBoolean("gravity", gravity)
            .putBoolean("shake", shake)
            .putBoolean("listen", listen)
            .apply()
        MisoService.instance?.applySettings()
    }

    private fun startAutomatically() {
        if (autoStartPending && account != null && !signingOut) {
            autoStartPending = false
            // The flag is spent even when the service is already running, so a later manual stop
            // is not undone on resume.
            if (!MisoService.running) requestStart()
        }
    }

    internal fun requestStart() {
        // The same guard as startAutomatically, for calls that come straight from the screen.
        if (account == null || signingOut) return
        // Saving first means the service starts with the current sliders and switches.
        save()
        if (Settings.canDrawOverlays(this)) {
            start()
        } else {
            overlaySettings.launch(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
    }

    internal fun stopMiso() {
        // Cleared so the next onResume does not start the service again.
        autoStartPending = false
        stopService(Intent(this, MisoService::class.java))
    }

    // A running service applies the look itself; otherwise it is stored
    // and flagged as pending.
    internal fun chooseLook(name: String) {
        val service = MisoService.instance
        if (service != null) service.chooseLook(name)
        else {
            Miso.setLook(this, name)
            // Marks that the stored look has not been applied to a service yet.
            prefs.edit().putBoolean("lookPending", true).apply()
        }
    }
}
