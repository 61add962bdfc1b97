/*
 * MisoService on the hub stand-in (stubs.Stands, on loopback): hand-over by bump, release, a
 * Bluetooth visit received and sent home, and a hub that refuses the token. A plain HTTP client
 * plays the other phone; Robolectric's sensor and Bluetooth shadows are this phone's radio.
 */
package com.galtevex.miso

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.GoogleAccounts
import stubs.Stands

@RunWith(RobolectricTestRunner::class)
class HubLinkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stands = Stands.start()
    private var controller: ServiceController<MisoService>? = null
    private val streams = mutableListOf<HttpURLConnection>()

    @After
    fun stop() {
        // The hub goes first: on this JVM a disconnect drains an open event stream until it ends.
        stands.close()
        controller?.destroy()
        streams.forEach { it.disconnect() }
    }

    /** Signs this phone in as [name] with a session from the stand-ins and starts Miso. */
    private fun start(name: String, refresh: String? = null, access: String? = null): MisoService {
        stands.useIn(app, name, "$name@example.com")
        val session = stands.supabase.signIn(
            GoogleAccounts.idToken(GoogleAccounts.Account(name, "$name@example.com"), Auth.WEB_CLIENT_ID),
        )!!
        app.getSharedPreferences("auth", 0).edit().putString("project", stands.supabase.url)
            .putString("access", access ?: session.getString("access_token"))
            .putString("refresh", refresh ?: session.getString("refresh_token"))
            .putLong("expiresAt", session.getLong("expires_at")).commit()
        app.getSharedPreferences("miso", 0).edit().putBoolean("gravity", false).commit()
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildService(MisoService::class.java).create()
        return controller!!.get()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the app's clock and main thread until [done], with the hub answering meanwhile. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("never: $what")
            Thread.sleep(20)
            idle(50)
        }
    }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<MisoView>()

    /** Another phone: its event stream and its calls, over plain HTTP. */
    private inner class Phone(val id: String, val name: String, email: String) {
        val token = stands.signIn(name, email)
        val events = LinkedBlockingQueue<JSONObject>()

        init {
            val conn = URL("${stands.url}/events?id=$id&name=${name.replace(" ", "+")}&token=$token")
                .openConnection() as HttpURLConnection
            streams += conn
            thread(isDaemon = true) {
                runCatching {
                    conn.inputStream.bufferedReader().forEachLine {
                        if (it.startsWith("data:")) events.put(JSONObject(it.substring(5)))
                    }
                }
            }
            // Connected once the hub's first event arrives: a call made before could reach a hub
            // that does not know this phone yet.
            until("$name connects") { events.isNotEmpty() }
        }

        fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
            val conn = URL(stands.url + path).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(body.put("id", id).put("name", name).toString().toByteArray()) }
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            return JSONObject(stream.bufferedReader().readText())
        }

        /** The next event of [type] on its stream, while this phone keeps running. */
        fun next(type: String): JSONObject {
            var found: JSONObject? = null
            until(type) {
                while (found == null) found = events.poll()?.takeIf { it.optString("type") == type } ?: break
                found != null
            }
            return found!!
        }
    }

    @Test
    fun aBumpPairedWithTheOtherPhonesHandsMisoOverAndBack() {
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accel)
        fun jolt(x: Float) = shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 9.8f, 0f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
        start("Ada")
        until("Miso is on this phone") { MisoService.mine && MisoService.connected }
        val tablet = Phone("tablet", "Ada's tablet", "Ada@example.com")
        val cat = Miso.cat!!

        // This phone is struck on its right edge, the tablet on its left.
        jolt(0f)
        idle(1000)
        jolt(-30f)
        val bumped = thread { tablet.post("/bump", JSONObject().put("jolt", 30).put("ageMs", 0).put("side", "left")) }
        until("Miso went to the tablet") { !MisoService.mine }
        bumped.join()
        assertEquals("Ada's tablet", MisoService.ownerName)
        assertTrue(cat.edgeRight)
        until("Miso walked off") { cat.mode == Mode.Hidden }
        assertEquals("tablet", tablet.next("cross").getString("owner"))

        // And back: the tablet's cat walks over through this phone's struck left edge.
        idle(1000)
        jolt(30f)
        thread { tablet.post("/bump", JSONObject().put("jolt", 30).put("ageMs", 0).put("side", "right")) }
        until("Miso is coming back") { MisoService.mine }
        assertEquals(Mode.Hidden, cat.mode)
        tablet.post("/cross", JSONObject().put("speed", 260).put("phase", 0.5))
        until("Miso walked in") { cat.mode == Mode.Arrive }
        // Walking in already across the edge, as the tablet's frame said, not hopping in.
        assertTrue(cat.jumped)
        assertFalse(cat.edgeRight)
    }

    @Test
    fun releaseWalksMisoOffAndAnotherDeviceGetsIt() {
        val service = start("Ada")
        until("Miso is on this phone") { MisoService.mine && MisoService.connected }
        val tablet = Phone("tablet", "Ada's tablet", "Ada@example.com")
        service.swap()
        until("Miso is free") { MisoService.owner == "" && !MisoService.mine }
        assertEquals(Mode.Hidden, Miso.cat!!.mode)

        tablet.post("/transfer")
        until("the tablet has Miso") { MisoService.owner == "tablet" }
        assertEquals("Ada's tablet", MisoService.ownerName)
        assertEquals(Mode.Hidden, Miso.cat!!.mode)
    }

    @Test
    fun aVisitOfferedByOneAccountIsReceivedByTheOtherThenSentHome() {
        val service = start("Bo")
        until("Bo's Miso is here") { MisoService.mine && MisoService.connected }
        val ada = Phone("ada", "Ada's phone", "Ada@example.com")
        val code = ada.post("/visit/offer").getString("code")

        // The radio: Ada's phone is the one nearby sender and shares the code as VisitBluetooth does.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        service.receiveVisit()
        assertTrue(MisoService.receivingVisit)
        val sender: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(sender, 0x11, 1, 0, 255, 127, -50, 0, null, 0))
        idle(1300)
        val gatt = shadowOf(sender).bluetoothGatts.single()
        val invite = BluetoothGattService(VisitBluetooth.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        invite.addCharacteristic(
            BluetoothGattCharacteristic(VisitBluetooth.CODE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { value = code.chunked(2).map { it.toInt(16).toByte() }.toByteArray() },
        )
        shadowOf(gatt).addDiscoverableService(invite)
        shadowOf(sender).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals(code, ada.next("visit-ready").getString("code"))

        // Ada starts the visit; her Miso walks across into Bo's screen in her colours.
        ada.post("/visit/start", JSONObject().put("code", code).put("side", "right"))
        until("the guest is here") { MisoService.guestVisitId != null && overlays().size == 2 }
        assertFalse(MisoService.receivingVisit)
        val guest = overlays().single { it !== overlays().first() }
        ada.post("/cross", JSONObject().put("speed", 260).put("phase", 0.5))
        until("the guest walked in") { (guest.layoutParams as WindowManager.LayoutParams).x > -1000 }

        // Sent home: it walks back out towards Ada's phone and its window goes.
        service.sendGuestHome()
        until("the guest is gone") { overlays().size == 1 }
        assertEquals(null, MisoService.guestVisitId)
        assertEquals("ada", ada.next("cross").getString("owner"))
    }

    @Test
    fun aLookChosenWhileMisoSleptReachesTheHubOnceConnected() {
        val tablet = Phone("tablet", "Ada's tablet", "Ada@example.com")
        val miso = app.getSharedPreferences("miso", 0)
        // As the look picker stores it while no service runs.
        Miso.setLook(app, "white")
        miso.edit().putBoolean("lookPending", true).commit()
        start("Ada")
        until("the tablet wears white") { tablet.events.poll()?.optString("look") == "white" }
        idle(500)
        assertEquals("white", Miso.look)
        assertEquals("white", miso.getString("look", null))
        assertFalse(miso.getBoolean("lookPending", false))
        assertTrue(Auth.isSignedIn(app))
    }

    @Test
    fun aHubThatRefusesTheTokenExpiresItAndAsksForSignIn() {
        start("Ada", refresh = "revoked", access = "stale")
        until("sign-in is asked for") { MisoService.signInNeeded != null }
        assertEquals(stands.supabase.url, MisoService.signInNeeded!!.url)
        assertFalse(Auth.isSignedIn(app))
        assertFalse(MisoService.connected)
    }
}
