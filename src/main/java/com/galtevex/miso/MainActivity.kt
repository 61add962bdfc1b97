/*
 * Keeps the screen's settings and account status as Compose state, reads them from the "miso"
 * preferences in onCreate, and writes them back through save(), which also pushes them to a
 * running MisoService. Each resume rechecks the live wallpaper and the sign-in, then calls
 * startAutomatically, which spends the autoStartPending flag at most once before requestStart.
 * requestStart needs overlay permission and otherwise opens the overlay settings, whose result
 * callback re-arms the flag. Microphone and Bluetooth actions that lack permissions ask for them
 * first and finish in the launchers' callbacks.
 *
 * Hosts the app's Compose screen and drives Google sign-in, sign-out and the start of the
 * foreground MisoService. Sign-in runs in lifecycleScope: it loads a credential config on the IO
 * dispatcher, calls Auth.signIn, records the account and marks an automatic start as pending.
 * Screen reads that account state to choose between the sign-in and settings screens, so setting
 * or clearing it switches the UI.
 *
 * Builds the sign-in screen in Compose: a centred, scrollable column shows a logo and wordmark, a
 * short prompt, a sign-in button and any sign-in error. The button's label and enabled state come
 * from signingIn and signingOut, its click goes to signIn, and the error line appears only while
 * signInError holds text.
 *
 * Builds MainActivity's settings screen as one scrolling Compose column of cards. Each card reads
 * live fields of MisoService to pick its text and to decide which buttons are enabled. Those
 * fields include running, mine, owner, connected, jolt and the visit flags. User choices are
 * written back to activity properties such as threshold, clickThrough, gravity, shake, walk and
 * size, usually followed by save(). Actions on the running service go through MisoService.instance
 * with a safe call, so they do nothing while instance is null. LookChoice draws one tile of the
 * colour picker and is called once for each entry of Miso.LOOKS.
 *
 * Renders the signed-in account card inside the activity, made of a circular initial badge, the
 * account string with its label, a divider and a sign-out button. The button calls the activity's
 * signOut and reads the signingOut flag, so its enabled state and label follow whatever signOut
 * sets.
 *
 * A Compose activity that provides a raised pill-shaped button and a bordered rounded card, and
 * keeps its state across two lifecycle points. onPause calls save(). onSaveInstanceState copies
 * four boolean flags into the Bundle under fixed string keys, so any code that reads them back
 * must use exactly those keys.
 */
package com.galtevex.miso

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    /**
     * Keeps the notification permission prompt to at most once per activity instance.
     */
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
                Screen()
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
                val accountName = Auth.signIn(this@MainActivity, config)
                // An empty name still yields a non-null account, so Screen switches to settings.
                account = accountName.ifEmpty { "your Google account" }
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

    /** The hub's sign-in config, or null when the hub can't be read; blocking network work. */
    private fun loadCredentialConfig(): Auth.Config? =
        runCatching { Auth.hubConfig(MisoService.hubAddress(this)) }.getOrNull()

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
            val signedInAccount = account
            if (signedInAccount == null) {
                SignInScreen()
            } else {
                SettingsScreen(signedInAccount)
            }
        }
    }

    @Composable
    private fun SignInScreen() {
        // widthIn comes before fillMaxWidth, so the column fills the screen width but stops at
        // 440dp. Padding comes after verticalScroll, so it sits inside the scrolling content and
        // scrolls with it.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MisoHero()
            Text("Sign in with Google to get started. Use the same account on your phones to share one Miso.", color = plumSoft, textAlign = TextAlign.Center)
            val signInLabel = if (signingIn) "Signing in…" else "Sign in with Google"
            // The button is disabled while either sign-in or sign-out is running, which blocks
            // repeated taps from starting a second request.
            MisoButton(
                text = signInLabel,
                enabled = !signingIn && !signingOut,
                onClick = ::signIn,
            )
            // An empty string means there is no error, so no blank error line takes up space.
            if (signInError.isNotEmpty()) {
                Text(signInError, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    @Composable
    private fun MisoHero() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the logo as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.ic_miso_launcher),
                contentDescription = null,
                modifier = Modifier.size(112.dp),
            )
            // The negative letter spacing tightens the large 48sp wordmark, and the 52sp line
            // height keeps its glyphs from being clipped.
            Text(
                "Miso",
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                color = plum,
                letterSpacing = (-1.7).sp,
                lineHeight = 52.sp,
            )
        }
    }

    /**
     * Lays out every settings card in a fixed order; signedInAccount is used only to fill
     * AccountCard near the bottom.
     */
    @Composable
    private fun SettingsScreen(signedInAccount: String) {
        // widthIn comes before fillMaxWidth, so the column fills the window only up to 560dp.
        // verticalScroll is applied before padding, so the 24dp inset scrolls with the content
        // instead of staying fixed at the edges.
        Column(
            Modifier.widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            MisoHero()

            MisoCard {
                // The branches are checked in order and the first match wins. A running service
                // where mine is set shows "on this phone" whatever owner holds. Only when neither
                // applies does an empty owner mean free. An empty ownerName falls back to "another
                // device".
                Text(
                    when {
                        !MisoService.running -> "Miso is asleep"
                        MisoService.mine -> "Miso is on this phone"
                        MisoService.owner == "" -> "Miso is free"
                        else -> "Miso is on " + MisoService.ownerName.ifEmpty { "another device" }
                    },
                    color = plum, fontSize = 24.sp, fontWeight = FontWeight.Bold
                )
                // denied is tested first, so the permission hint replaces every other hint even
                // while the service runs. signInNeeded outranks connected, so a hub that needs
                // sign-in never shows the connected text.
                Text(
                    when {
                        denied -> "Allow Miso to appear on top in Android settings to show the overlay."
                        !MisoService.running -> "Start Miso below to bring the overlay back."
                        MisoService.signInNeeded != null -> "This hub requires a Google sign-in for its own project."
                        MisoService.connected -> "Connected. Bump this phone against another phone running Miso."
                        else -> "Looking for the hub… Miso stays with whichever device has it."
                    },
                    color = plumSoft, fontSize = 15.sp
                )
                // The last thing Miso did.
                if (MisoService.lastEvent.isNotEmpty()) {
                    Text(MisoService.lastEvent, color = plumSoft, fontSize = 14.sp)
                }
                // The grant button shows only together with the denied hint above. It is the only
                // way forward in that state, because the Start button at the bottom is hidden
                // while denied is set.
                if (denied) {
                    TextButton(onClick = { requestStart() }) {
                        Text("Grant overlay permission")
                    }
                }
            }

            // Bump sensitivity, with a meter of the current jolt so the slider can be set just
            // above normal handling.
            MisoCard {
                Text("Bump sensitivity", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The meter scales jolt against 40, the slider's top value. A jolt of 10 fills a
                // quarter, and anything from 40 up fills the whole bar. The bar turns green only
                // when jolt is above threshold, that is, when that jolt would count as a bump.
                LinearProgressIndicator(
                    progress = {
                        (MisoService.jolt / 40f).coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
                    color = if (MisoService.jolt > threshold) Color(0xFF317349) else plum,
                    trackColor = line
                )
                // threshold updates on every drag step, so the meter colour and the text below
                // react live. save runs only once, when the drag ends. The 4..40 range matches the
                // meter's scale of 40.
                Slider(
                    value = threshold,
                    onValueChange = { threshold = it },
                    valueRange = 4f..40f,
                    onValueChangeFinished = ::save
                )
                // %.1f rounds to one decimal, so a jolt of 12.34 shows as 12.3. format uses the
                // default locale, which decides the decimal separator.
                Text(
                    "Jolt %.1f now · bumps above %.1f m/s² count. Handle the phone normally and set the slider just above what you see.".format(MisoService.jolt, threshold),
                    color = plumSoft, fontSize = 13.sp
                )
            }

            MisoCard {
                // weight(1f) gives the text column all the width the spacer and switch leave over,
                // so long descriptions wrap instead of pushing the switch off the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Touch through Miso", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (clickThrough) "Taps and typing go straight through Miso. Android requires Miso to be drawn slightly see-through for this."
                            else "Tap Miso to play, drag to carry it somewhere else, hold to open this screen. Miso blocks touches where it stands.",
                            color = plumSoft, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Each toggle sets its field and saves at once. The description beside it
                    // reads the same field, so it swaps text on the next recomposition.
                    Switch(
                        checked = clickThrough,
                        onCheckedChange = {
                            clickThrough = it
                            save()
                        }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Gravity", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (gravity) "Turn the phone on its side or upside down and Miso falls to whichever edge is down, then walks along it."
                            else "Miso always walks along the bottom of the screen.",
                            color = plumSoft, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Switch(
                        checked = gravity,
                        onCheckedChange = {
                            gravity = it
                            save()
                        }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Shake to throw", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (shake) "Shake the phone hard and Miso is thrown around the screen, the opposite way to each jerk."
                            else "Shaking the phone leaves Miso alone.",
                            color = plumSoft, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Switch(
                        checked = shake,
                        onCheckedChange = {
                            shake = it
                            save()
                        }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Come when called", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                // micBlocked is checked before listen, so the blocked message
                                // shows even while listen is on.
                                micBlocked -> "Miso needs the microphone to hear you. Allow it in the app's settings."
                                listen -> "Say “ps ps ps” and Miso meows and comes over. The microphone is on while the screen is; nothing is recorded or sent."
                                else -> "Miso doesn't listen for you."
                            },
                            color = plumSoft, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Unlike the other toggles, this switch assigns nothing here and hands the new
                    // value to setListening.
                    Switch(checked = listen, onCheckedChange = { setListening(it) })
                }

                Text("Walk height", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Walk height and size call save on every value change, not only when the drag
                // ends as the sensitivity slider does.
                Slider(
                    value = walk,
                    onValueChange = {
                        walk = it
                        save()
                    },
                    valueRange = 0f..400f
                )
                Text("Raise the floor Miso walks on, e.g. to the top of your home-screen dock.", color = plumSoft, fontSize = 13.sp)

                Text("Size", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Slider(
                    value = size,
                    onValueChange = {
                        size = it
                        save()
                    },
                    valueRange = 1.2f..3.5f
                )
            }

            MisoCard {
                Text("Miso’s colour", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // selectableGroup marks the row as one radio group for accessibility services, and
                // each tile marks itself selectable inside it.
                LazyRow(
                    Modifier.fillMaxWidth().selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by their map key, so a tile keeps its identity and
                    // remembered state if the order or number of looks changes. Each Map.Entry
                    // destructures into key and look.
                    items(Miso.LOOKS.entries.toList(), key = { it.key }) { (key, look) ->
                        LookChoice(key, look)
                    }
                }
                Text(
                    "Miso looks the same on every phone.",
                    color = plumSoft, fontSize = 13.sp
                )
            }

            MisoCard {
                Text("Bluetooth visit", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Reading visitMessage once keeps the empty check and the shown text on the same
                // value within this composition.
                val visitMessage = MisoService.visitMessage
                Text(
                    if (visitMessage.isEmpty()) {
                        "Send or receive a visiting Miso from another account."
                    } else {
                        visitMessage
                    },
                    color = plumSoft, fontSize = 13.sp
                )
                // Only the first matching visit state gets a button, in this order: a visit to
                // recall, a guest to send home, a pending receive, then an armed offer. When none
                // applies, both start buttons show. Sending needs connected and mine, receiving
                // needs only connected, and both stay disabled while visitBusy is set.
                when {
                    MisoService.visitId != null -> OutlinedButton(
                        onClick = { MisoService.instance?.recallVisit() }
                    ) { Text("Recall visit") }
                    MisoService.guestVisitId != null -> OutlinedButton(
                        onClick = { MisoService.instance?.sendGuestHome() }
                    ) { Text("Send guest home") }
                    MisoService.receivingVisit -> OutlinedButton(
                        onClick = { MisoService.instance?.cancelReceivingVisit() }
                    ) { Text("Cancel receiving") }
                    MisoService.visitArmed -> OutlinedButton(
                        onClick = { MisoService.instance?.cancelVisitOffer() },
                        enabled = !MisoService.visitBusy
                    ) { Text("Cancel visit offer") }
                    else -> {
                        OutlinedButton(
                            onClick = { offerBluetoothVisit() },
                            enabled = MisoService.connected &&
                                MisoService.mine && !MisoService.visitBusy
                        ) { Text("Send visiting Miso") }
                        OutlinedButton(
                            onClick = { receiveBluetoothVisit() },
                            enabled = MisoService.connected && !MisoService.visitBusy
                        ) { Text("Receive visiting Miso") }
                    }
                }
            }

            MisoCard {
                Text("Lock screen", color = plum, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // wallpaperActive chooses only the text; the button below shows in both cases.
                Text(
                    if (wallpaperActive)
                        "Miso's live wallpaper is on. Miso walks on the lock screen while the phone is locked, and as an overlay once you unlock."
                    else
                        "Set Miso as your live wallpaper to see Miso on the lock screen.",
                    color = plumSoft, fontSize = 14.sp
                )
                OutlinedButton(
                    onClick = { setWallpaper() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Choose Miso from the wallpaper list") }
            }

            // Disabled while the service is not running. When enabled but instance is null, the
            // safe call makes the click do nothing.
            OutlinedButton(
                onClick = { MisoService.instance?.swap() },
                modifier = Modifier.fillMaxWidth(),
                enabled = MisoService.running
            ) { Text("Release Miso") }
            Text(
                "Release Miso and it walks off this phone; any phone can bring it back. When phones bump, Miso leaves and arrives through the edges that touched.",
                color = plumSoft, fontSize = 13.sp
            )

            AccountCard(signedInAccount)

            // When the service is not running and denied is set, neither button shows. Both are
            // disabled while signingOut is set.
            if (MisoService.running) {
                MisoButton("Stop Miso", enabled = !signingOut) { stopMiso() }
            } else if (!denied) {
                MisoButton("Start Miso", enabled = !signingOut) { requestStart() }
            }
        }
    }

    /** A tile in the look picker: a swatch of the coat, the name, and the radio. */
    @Composable
    private fun LookChoice(key: String, look: Map<String, String>) {
        val selected = Miso.look == key
        // selectable on the whole row makes the tile one click target that calls chooseLook with
        // this look, not just the radio. Role.RadioButton tells accessibility services to announce it
        // as a radio option.
        Row(
            Modifier.fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton) { chooseLook(key) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null, so the radio only shows state. Taps reach the row's selectable
            // handler and are not handled twice.
            RadioButton(selected = selected, onClick = null)
            // A 22dp circle filled with the look's fur colour, padded 8dp on each side to keep it
            // apart from the radio and the name.
            Box(
                Modifier.padding(horizontal = 8.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color(Miso.parse(look).getValue("fur")))
            )
            // The label is the look's name, its map key.
            Text(key, color = plum, fontSize = 16.sp)
        }
    }

    /**
     * Takes the account string as given; nothing here checks that it is an email or that it is
     * non-empty.
     */
    @Composable
    private fun AccountCard(signedInAccount: String) {
        MisoCard {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Google-signed-in avatar: a decorative initial badge - the email sits
                // right beside it, so it's cleared from TalkBack.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(ginger)
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center
                ) {
                    val initial = signedInAccount.firstOrNull { it.isLetterOrDigit() }
                        ?.uppercase() ?: "G"
                    Text(
                        initial,
                        color = plum,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // weight(1f) gives this column the row width left after the 44dp badge and the
                // 12dp gap, so a long account string stays beside the badge instead of pushing it
                // out.
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        "Signed in with Google",
                        style = MaterialTheme.typography.labelMedium,
                        color = plumSoft
                    )
                    Text(
                        signedInAccount,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = plum
                    )
                }
            }
            HorizontalDivider(
                color = line,
                modifier = Modifier.padding(top = 4.dp)
            )
            // Disabled while signingOut is true, so repeated taps on this button cannot start a
            // second sign-out, and the label switches to the in-progress text at the same moment.
            OutlinedButton(
                onClick = ::signOut,
                enabled = !signingOut,
                shape = CircleShape,
                modifier = Modifier.align(Alignment.End)
            ) {
                Text(
                    if (signingOut) "Signing out…" else "Sign out",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    @Composable
    private fun MisoButton(text: String, enabled: Boolean, onClick: () -> Unit) {
        // The box is painted with the backdrop colour and padded only at the bottom. A 5 dp strip
        // of gingerDeep, or line when disabled, shows below the button as a raised lip.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(if (enabled) gingerDeep else line)
                .padding(bottom = 5.dp)
        ) {
            Button(
                onClick,
                Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = enabled,
                shape = CircleShape,
            ) { Text(text) }
        }
    }

    @Composable
    private fun MisoCard(content: @Composable ColumnScope.() -> Unit) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = coat, border = BorderStroke(1.dp, line)) {
            Column(Modifier.padding(20.dp), content = content)
        }
    }

    override fun onPause() {
        super.onPause()
        // save() runs on every pause, before the activity may be stopped or destroyed.
        save()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each key matches its field name except for denied. Reading a key that was never written
        // returns the default false.
        outState.putBoolean("autoStartPending", autoStartPending)
        outState.putBoolean("askedForNotifications", askedForNotifications)
        outState.putBoolean("signingOut", signingOut)
        outState.putBoolean("overlayDenied", denied)
    }
}
