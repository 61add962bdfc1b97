/*
 * Receives a 16-byte invitation code from one nearby phone over Bluetooth LE and reports it
 * through done, either as a lowercase hex string or as a failure with a user-facing message.
 * start() runs a filtered low-latency scan, and the first connectable result opens a 1.2 s window.
 * When the window ends, pickSender stops the scan and connects only if exactly one address was
 * seen. The GATT callbacks then discover services, read the code characteristic and pass the bytes
 * to readCode. Binder callbacks are reposted to the main-looper handler, and the closed flag keeps
 * late events and a second outcome from reaching done.
 */
package com.galtevex.miso

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

class VisitBluetoothReceiver(
    context: Context,
    private val done: (Result<String>) -> Unit,
) : AutoCloseable {
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by device address, so repeated advertisements from one phone count as one sender.
     */
    private val candidates = mutableMapOf<String, BluetoothDevice>()
    private var scanner: BluetoothLeScanner? = null
    private var connection: BluetoothGatt? = null
    /**
     * Set only by close(). Every posted callback checks it, so events that were queued before a
     * result or failure are dropped.
     */
    private var closed = false

    /**
     * Fires 20 s after start() unless pickSender runs first, because stopScan removes it.
     */
    private val scanTimeout = Runnable { fail("No Miso invitation found nearby. Start a visit on the sending phone and try again.") }
    /**
     * Armed for 8 s once connectGatt returns a handle, and it covers connection, discovery and the
     * read. Only close() cancels it.
     */
    private val readTimeout = Runnable { fail("The sending phone did not answer over Bluetooth.") }
    private val pickSender = Runnable { pickSender() }

    private val scan = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                // A null scanner drops results whose posts were queued before stopScan ran.
                if (closed || scanner == null || !result.isConnectable) return@post
                // Only the first result schedules the pick. For example, if A is seen at 0 ms and
                // B at 500 ms, both are in the map when pickSender runs at 1200 ms, so the pick
                // fails.
                if (candidates.isEmpty()) handler.postDelayed(pickSender, 1200)
                candidates[result.device.address] = result.device
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post { fail("Bluetooth discovery failed ($errorCode).") }
        }
    }

    private val gatt = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (closed) return@post
                // Any non-success status or a disconnect fails. A successful connect starts
                // discovery, and other states are ignored.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("The sending phone disconnected before sharing its invitation.")
                } else if (newState == BluetoothProfile.STATE_CONNECTED && !runCatching { gatt.discoverServices() }.getOrDefault(false)) {
                    fail("Couldn’t discover the sending phone’s invitation.")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (closed) return@post
                val code = gatt.getService(VisitBluetooth.SERVICE)?.getCharacteristic(VisitBluetooth.CODE)
                // On success nothing happens here; the flow continues in onCharacteristicRead.
                if (status != BluetoothGatt.GATT_SUCCESS || code == null || !runCatching { gatt.readCharacteristic(code) }.getOrDefault(false)) {
                    fail("Couldn’t read the sending phone’s invitation.")
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            readCode(characteristic, value, status)
        }

        @Deprecated("Compatibility callback on Android 12 and earlier.")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            readCode(characteristic, characteristic.value?.copyOf(), status)
        }
    }

    fun start() {
        try {
            // On Android 11 and earlier, BLE discovery needs the OS Location
            // service to be on.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                val locations = app.getSystemService(LocationManager::class.java)
                if (locations == null || !locations.isLocationEnabled) {
                    fail("Turn on Location for Bluetooth discovery on this Android version.")
                    return
                }
            }
            val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
            // fail returns Unit, so this both reports the error and leaves start() when Bluetooth
            // is off or unavailable.
            val leScanner = adapter?.bluetoothLeScanner ?: return fail("Turn on Bluetooth to receive Miso.")
            scanner = leScanner
            val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(VisitBluetooth.SERVICE)).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            leScanner.startScan(listOf(filter), settings, scan)
            handler.postDelayed(scanTimeout, 20_000)
        } catch (_: SecurityException) {
            fail("Allow Bluetooth discovery to receive a visit.")
        } catch (_: IllegalStateException) {
            fail("Turn on Bluetooth to receive Miso.")
        }
    }

    // Connect only when exactly one sender was seen during the short wait
    // after the first scan result.
    private fun pickSender() {
        if (closed) return
        stopScan()
        // The map is never empty here, because pickSender is only scheduled after an insert, so
        // null means several senders.
        val target = candidates.values.singleOrNull()
        if (target == null) {
            fail("More than one Miso invitation is nearby. Leave one sender ready and try again.")
            return
        }
        connection = runCatching { target.connectGatt(app, false, gatt, BluetoothDevice.TRANSPORT_LE) }.getOrNull()
        if (connection == null) fail("Couldn’t connect to the sending phone.")
        else handler.postDelayed(readTimeout, 8_000)
    }

    private fun readCode(characteristic: BluetoothGattCharacteristic, value: ByteArray?, status: Int) {
        handler.post {
            if (closed) return@post
            if (characteristic.uuid == VisitBluetooth.CODE && status == BluetoothGatt.GATT_SUCCESS && value != null && value.size == 16) {
                // Each byte is masked to 0..255 and printed as two hex digits, so 16 bytes give 32
                // characters; for example, byte -1 becomes 255, which prints as "ff".
                val code = value.joinToString("") { "%02x".format(it.toInt() and 255) }
                // Closing before done means any callback triggered during or after done sees
                // closed and stays silent.
                close()
                done(Result.success(code))
            } else {
                fail("The sending phone didn’t share a valid invitation.")
            }
        }
    }

    private fun fail(message: String) {
        // After close(), including an external close, done is never called.
        if (closed) return
        close()
        done(Result.failure(IllegalStateException(message)))
    }

    private fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        handler.removeCallbacks(pickSender)
        // runCatching absorbs errors from stopping a scan, for example once Bluetooth has been
        // turned off.
        scanner?.let { runCatching { it.stopScan(scan) } }
        scanner = null
    }

    override fun close() {
        closed = true
        stopScan()
        handler.removeCallbacks(readTimeout)
        connection?.let { runCatching { it.close() } }
        connection = null
    }
}
