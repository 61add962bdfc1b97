/*
 * Shares a hex code with nearby phones over Bluetooth LE. The code is parsed to bytes up front,
 * and start opens a GATT server holding one readable characteristic. Once the service is added,
 * advertising begins. ready receives null when advertising starts, or a message on any failure.
 * Apart from failures raised directly inside start, it runs on the main thread. close sets a flag
 * that every posted callback checks, so results arriving afterwards are dropped. Read requests are
 * answered inside the server callback, which may run off the main thread, so server and closed are
 * volatile.
 */
package com.galtevex.miso

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

class VisitBluetooth(
    context: Context,
    code: String,
    private val ready: (String?) -> Unit,
) : AutoCloseable {
    private val manager = context.getSystemService(BluetoothManager::class.java)
    private val app = context.applicationContext
    /**
     * Each pair of hex digits becomes one byte, so "0a1b" gives 0x0a, 0x1b; a non-hex character
     * makes construction throw.
     */
    private val bytes = code.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val main = Handler(Looper.getMainLooper())
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Decides whether the scan response carries the device name. It is cleared once after a
     * too-large failure and never set back, so the retry happens at most once.
     */
    private var advertiseName = true
    @Volatile private var server: BluetoothGattServer? = null
    @Volatile private var closed = false

    private val advertising = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            report(null)
        }

        override fun onStartFailure(errorCode: Int) {
            // The retry and the ready call both run on the main thread, like the other callbacks.
            main.post {
                if (closed) return@post
                // Retry once without the device name if the payload was too large.
                if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE && advertiseName) {
                    advertiseName = false
                    advertise()
                } else ready("Bluetooth could not advertise the invite ($errorCode).")
            }
        }
    }

    private val gatt = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            main.post {
                if (closed) return@post
                // Advertising starts only after the service is registered, so the characteristic
                // exists before phones are invited to connect.
                if (status != BluetoothGatt.GATT_SUCCESS) ready("Bluetooth could not publish the invite.")
                else advertise()
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (closed) return
            // Offset may equal the size and then gets an empty array. With 4 bytes, offset 2
            // returns the last two bytes and offset 5 is rejected.
            val ok = characteristic.uuid == CODE && offset in 0..bytes.size
            // Keeps an exception from sendResponse from escaping the callback; the reply is simply
            // skipped.
            runCatching {
                server?.sendResponse(
                    device,
                    requestId,
                    if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_INVALID_OFFSET,
                    offset,
                    if (ok) bytes.copyOfRange(offset, bytes.size) else null,
                )
            }
        }
    }

    private fun report(error: String?) {
        main.post { if (!closed) ready(error) }
    }

    private fun advertise() {
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE)).build()
        val response = AdvertiseData.Builder().setIncludeDeviceName(advertiseName).build()
        runCatching {
            // advertiser is assigned in start before the service is added, so it is set when this
            // runs from onServiceAdded.
            advertiser?.startAdvertising(settings, data, response, advertising)
        }.onFailure { ready("Bluetooth could not start advertising.") }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        try {
            val adapter = manager?.adapter
            advertiser = adapter?.bluetoothLeAdvertiser
            if (advertiser == null) {
                ready("Turn on Bluetooth on a phone that supports Bluetooth LE advertising.")
                return
            }
            val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    CODE,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                )
            )
            server = manager?.openGattServer(app, gatt)
            // A true result only means the request was accepted; the outcome arrives in
            // onServiceAdded, which then advertises.
            if (server?.addService(service) != true) {
                ready("Bluetooth could not open the invite service.")
            }
        } catch (_: SecurityException) {
            ready("Allow Nearby devices access to start a Bluetooth visit.")
        }
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        // Set first so callbacks already queued on the main thread see it and skip ready.
        closed = true
        runCatching { advertiser?.stopAdvertising(advertising) }
        runCatching { server?.close() }
        server = null
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6d69736f-6f9c-4381-9c2d-2f4d6c764101")
        val CODE: UUID = UUID.fromString("6d69736f-6f9c-4381-9c2d-2f4d6c764102")
    }
}
