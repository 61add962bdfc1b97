/*
 * Maps intent action strings to the send or receive mode, and lists which runtime permissions that
 * mode still lacks before any Bluetooth work.
 */
package com.galtevex.miso

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Sending or receiving a Miso visit over Bluetooth. */
enum class BluetoothVisitAction(val intentAction: String, val label: String) {
    SEND("com.galtevex.miso.SEND_VISIT", "Send visit"),
    RECEIVE("com.galtevex.miso.RECEIVE_VISIT", "Receive visit");

    companion object {
        /**
         * Returns null for a null or unrecognised action, because no entry's intentAction will
         * match.
         */
        fun fromIntent(action: String?): BluetoothVisitAction? =
            entries.find { it.intentAction == action }
    }

    fun missingPermissions(context: Context): Array<String> {
        // On Android 12 and later both modes need BLUETOOTH_CONNECT, with SEND adding ADVERTISE
        // and RECEIVE adding SCAN; on earlier versions only RECEIVE asks for fine location.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            if (this == SEND) Manifest.permission.BLUETOOTH_ADVERTISE
            else Manifest.permission.BLUETOOTH_SCAN,
        ) else if (this == RECEIVE) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) else emptyArray()
        // Only ungranted permissions are kept, so an empty result means the action can go ahead.
        return needed.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }
}
