/*
 * MisoService as Android runs it, with Robolectric's sensor, audio, window, display and
 * notification shadows standing in for the phone: the overlay and notification, bumps, shakes,
 * the ps-ps call, gravity, touches and the notification's visit action. The hub setting points
 * at a closed port, so no hub answers.
 */
package com.galtevex.miso

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.MotionEvent
import android.view.Surface
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Random
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Each test builds MisoService through start(), which commits settings to the "miso" preferences
 * and grants overlay permission before create(), then lets a second of app time pass so startup
 * work has run. Tests then drive the service from outside: they send events to every registered
 * sensor listener, dispatch touches to the one MisoView among the shadow window manager's views,
 * and read the service's static fields such as lastEvent, jolt and instance. A setting changed
 * mid-test takes effect only once applySettings() is called. stop() destroys the service and
 * resets the recorded-audio source for the next test.
 */
@RunWith(RobolectricTestRunner::class)
class MisoServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Sensors must be added here before start() so the service can find them when it registers;
     * each test that feeds events creates its sensor first.
     */
    private val sensors: ShadowSensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Null until a test builds the service; a test that destroys the service itself sets this back
     * to null, so stop() does not destroy it a second time.
     */
    private var controller: ServiceController<MisoService>? = null

    private fun start(vararg settings: Pair<String, Any>): MisoService {
        ShadowSettings.setCanDrawOverlays(true)
        val edit = app.getSharedPreferences("miso", 0).edit().putString("hub", "http://127.0.0.1:9")
        // Any value that is not a Boolean is cast to Float, so every setting passed must be one of
        // those two types: "threshold" to 14f goes through putFloat, "gravity" to false through
        // putBoolean.
        for ((key, value) in settings) if (value is Boolean) edit.putBoolean(key, value) else edit.putFloat(key, value as Float)
        edit.commit()
        controller = Robolectric.buildService(MisoService::class.java).create()
        // Advances the main looper's clock by one second and runs everything queued in that time,
        // so the service has finished starting before any assertion.
        idle(1000)
        return controller!!.get()
    }

    @After
    fun stop() {
        controller?.destroy()
        ShadowAudioRecord.clearSource()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    /**
     * x and y become the first two values and z stays 0. Each event is stamped with the current
     * elapsed realtime, so an idle() between feeds also spaces the readings apart in the service's
     * time.
     */
    private fun feed(sensor: Sensor, x: Float, y: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, 0f))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
    )

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Fails the test unless exactly one MisoView is attached.
     */
    private fun overlay() = views().filterIsInstance<MisoView>().single()

    /**
     * Returns whether the overlay consumed the touch, which the tests read as whether the touch
     * landed on the cat.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    private fun display(): Display = app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)

    @Test
    fun startingShowsTheOverlayAndTheNotificationUntilItStops() {
        val service = start()
        assertTrue(MisoService.running)
        assertEquals(service, MisoService.instance)
        assertEquals(1, views().count { it is MisoView })
        assertEquals(Mode.Wander, Miso.cat!!.mode)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_miso_status, notification.smallIcon.resId)
        assertEquals(listOf("Send visit", "Receive visit"), notification.actions.map { it.title.toString() })
        // The PendingIntent's saved intent shows what the Send action would fire:
        // VisitPermissionActivity with the send action, not the service directly.
        val send = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(VisitPermissionActivity::class.java.name, send.component!!.className)
        assertEquals(BluetoothVisitAction.SEND.intentAction, send.action)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.isNotEmpty())

        controller!!.destroy()
        controller = null
        assertTrue(views().none { it is MisoView })
        assertFalse(MisoService.running)
        assertEquals(null, MisoService.instance)
    }

    @Test
    fun withoutOverlayPermissionItStopsAndDrawsNothing() {
        ShadowSettings.setCanDrawOverlays(false)
        controller = Robolectric.buildService(MisoService::class.java).create()
        // No start() here, so overlay permission is still refused when create() runs, and the
        // service has stopped itself by the time create() returns.
        assertTrue(shadowOf(controller!!.get()).isStoppedBySelf)
        assertTrue(views().none { it is MisoView })
        assertFalse(MisoService.running)
    }

    @Test
    fun theNotificationsSendActionReachesTheService() {
        val service = start()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        val send = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        Robolectric.buildActivity(VisitPermissionActivity::class.java, send).setup()
        // The offer asks the hub, which is not there.
        assertNotEquals("", MisoService.visitMessage)
    }

    @Test
    fun aJoltOverTheThresholdIsABumpAndOneUnderItIsNot() {
        val accel = sensor(Sensor.TYPE_ACCELEROMETER)
        start("threshold" to 14f, "gravity" to false)
        // Rest reading first. The x value then jumps by 8, which gives a jolt above 4 but below
        // the threshold of 14, and later by 30, which does pass it.
        feed(accel, 0f, 9.8f)
        idle(1000)
        feed(accel, 8f, 9.8f)
        assertTrue(MisoService.jolt > 4f)
        assertNotEquals("Bump!", MisoService.lastEvent)
        idle(1000)
        feed(accel, 30f, 9.8f)
        assertEquals("Bump!", MisoService.lastEvent)
    }

    @Test
    fun aHardShakeThrowsTheCatOppositeToTheJerkOnlyWithShakeOn() {
        val linear = sensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val service = start("shake" to false)
        val cat = Miso.cat!!
        // With shake off, a 30 jerk on linear acceleration leaves the cat standing.
        feed(linear, 30f, 0f)
        assertFalse(cat.tumbling)

        app.getSharedPreferences("miso", 0).edit().putBoolean("shake", true).commit()
        service.applySettings()
        idle(500)
        feed(linear, 30f, 0f)
        assertTrue(cat.tumbling)
        // The jerk was towards +x, so a negative speed means she was thrown the other way.
        assertTrue(cat.speed < 0f)
    }

    /** Quiet room noise, then hissed "ps" bursts at 6 kHz: 3 frames on, 10 off. */
    private val psps = object : ShadowAudioRecord.AudioRecordSource {
        // Seeded, so the noise samples are the same on every run.
        val noise = Random(1)
        // Sample counter that carries over between reads, so every frame position follows from it
        // alone.
        var n = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in offsetInShorts until offsetInShorts + sizeInShorts) {
                // Frames are 1024 samples long, and the first 20 frames (20480 samples) get
                // negative indices and stay noise only.
                val frame = n / 1024 - 20
                // Four bursts of 13 frames each, hissing in their first 3 frames: frames 0–2,
                // 13–15, 26–28 and 39–41; from frame 52 on, only noise.
                val hiss = frame in 0 until 13 * 4 && frame % 13 < 3
                // A 6000 Hz sine of amplitude 6000 at a sample rate of 44100.
                val tone = if (hiss) 6000 * sin(2 * Math.PI * 6000 * n / 44100) else 0.0
                // Noise is a whole number from -20 to 20, added to every sample.
                audioData[i] = (tone + noise.nextInt(41) - 20).toInt().toShort()
                n++
            }
            // Every read fills the whole requested size.
            return sizeInShorts
        }
    }

    /**
     * Sleeps in wall-clock time as well as idling the looper, so both real time and the app's
     * clock move while waiting for the call to be heard.
     */
    private fun hearsACall(ms: Long): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle(20)
            if (MisoService.lastEvent == "Miso heard you") return true
        }
        return false
    }

    @Test
    fun aPsPsCallOnTheMicrophoneCallsTheCatOnlyWhileListening() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(psps)
        val service = start("listen" to false)
        assertFalse(hearsACall(1000))

        // Rewinds the source so the listening run hears the bursts again from frame 0.
        psps.n = 0
        app.getSharedPreferences("miso", 0).edit().putBoolean("listen", true).commit()
        service.applySettings()
        assertTrue(hearsACall(5000))
        val cat = Miso.cat!!
        assertEquals("Listen", cat.lastCue)
        // Her own frames bring the call due: she walks to it and greets on arrival.
        assertTrue((1..600).any { cat.step(1 / 60f); cat.lastCue in setOf("Wave", "Celebrate") })
    }

    @Test
    fun turningThePhoneMovesTheFloorOnlyWithGravityOn() {
        val accel = sensor(Sensor.TYPE_ACCELEROMETER)
        val service = start("gravity" to true)
        // Right side up, screen not turned: the left edge is down.
        repeat(30) { feed(accel, 9.8f, 0f) }
        idle(50)
        assertEquals(Floor.Left.degrees, overlay().tilt)
        assertEquals(Floor.Left.degrees, Miso.tilt)
        // The screen turned with it: the bottom is down again.
        shadowOf(display()).setRotation(Surface.ROTATION_90)
        repeat(30) { feed(accel, 9.8f, 0f) }
        idle(50)
        assertEquals(Floor.Bottom.degrees, overlay().tilt)

        app.getSharedPreferences("miso", 0).edit().putBoolean("gravity", false).commit()
        service.applySettings()
        shadowOf(display()).setRotation(Surface.ROTATION_0)
        repeat(30) { feed(accel, 9.8f, 0f) }
        idle(50)
        // With gravity off, the tilt stays Bottom at rotation 0, where gravity on had given Left.
        assertEquals(Floor.Bottom.degrees, overlay().tilt)
    }

    @Test
    fun aTapPokesTheCatAndADragCarriesIt() {
        start("clickThrough" to false, "gravity" to false)
        val cat = Miso.cat!!
        val x = Miso.feetX
        // 20 px above the feet, so the touch lands on the cat's body, not below her.
        val y = Miso.feetY - 20f
        val cues = cat.cueCount
        assertTrue(touch(MotionEvent.ACTION_DOWN, x, y))
        touch(MotionEvent.ACTION_UP, x, y)
        assertEquals(cues + 1, cat.cueCount)
        assertEquals("You poked Miso", MisoService.lastEvent)

        val from = cat.x
        touch(MotionEvent.ACTION_DOWN, x, y)
        // Dragged 60 right and 40 up: her x follows by 60, and her raised height, height times k,
        // comes to 40.
        touch(MotionEvent.ACTION_MOVE, x + 60f, y - 40f)
        assertTrue(cat.grabbed)
        assertEquals(from + 60f, cat.x, 1f)
        assertEquals(40f, cat.height * cat.k, 1f)
        // Held still and high for a second, she perches where she is let go.
        val high = cat.sizePx * 50f
        touch(MotionEvent.ACTION_MOVE, x + 60f, y - high)
        // Sixty steps of 1/60 s give the one second she must be held still before she perches.
        repeat(60) { cat.step(1 / 60f) }
        touch(MotionEvent.ACTION_UP, x + 60f, y - high)
        assertFalse(cat.grabbed)
        assertEquals(high, cat.perch, 1f)
        // A miss is not the cat's.
        assertFalse(touch(MotionEvent.ACTION_DOWN, x + 200f, y - 200f))
    }

    @Test
    fun touchThroughPassesTouchesAndDrawsSeeThrough() {
        start("clickThrough" to true)
        val params = overlay().layoutParams as WindowManager.LayoutParams
        // Touch-through sets FLAG_NOT_TOUCHABLE on the window and draws it below full alpha.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertTrue(params.alpha < 1f)
    }
}
