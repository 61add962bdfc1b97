/*
 * Builds MainActivity's settings screen as one scrolling Compose column of cards. Each card reads
 * live fields of MisoService to pick its text and to decide which buttons are enabled. Those
 * fields include running, mine, owner, connected, jolt and the visit flags. User choices are
 * written back to activity properties such as threshold, clickThrough, gravity, shake, walk and
 * size, usually followed by save(). Actions on the running service go through MisoService.instance
 * with a safe call, so they do nothing while instance is null. LookChoice draws one tile of the
 * colour picker and is called once for each entry of Miso.LOOKS.
 */
package com.galtevex.miso

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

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
                    TextButton(onClick = { requestOverlayPermission() }) {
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
                    // value to setListen.
                    Switch(checked = listen, onCheckedChange = { setListen(it) })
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
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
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
                            onClick = { sendVisit() },
                            enabled = MisoService.connected &&
                                MisoService.mine && !MisoService.visitBusy
                        ) { Text("Send visiting Miso") }
                        OutlinedButton(
                            onClick = { receiveVisit() },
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
                    onClick = { openLockScreenSettings() },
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
                MisoButton("Start Miso", enabled = !signingOut) { startMiso() }
            }
        }
    }

    /** A tile in the look picker: a swatch of the coat, the name, and the radio. */
    @Composable
    private fun LookChoice(key: String, look: Miso.Look) {
        val selected = Miso.decodeLook(key) == look
        // selectable on the whole row makes the tile one click target that calls setLook with this
        // look, not just the radio. Role.RadioButton tells accessibility services to announce it
        // as a radio option.
        Row(
            Modifier.fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton) { setLook(look) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null, so the radio only shows state. Taps reach the row's selectable
            // handler and are not handled twice.
            RadioButton(selected = selected, onClick = null)
            // A 22dp circle filled with Color(look.tabby), padded 8dp on each side to keep it
            // apart from the radio and the name.
            Box(
                Modifier.padding(horizontal = 8.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color(look.tabby))
            )
            // The label is look.name, not the map key used for the item's identity.
            Text(look.name, color = plum, fontSize = 16.sp)
        }
    }
}
