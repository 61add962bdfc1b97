/*
 * Requests any permissions a Bluetooth visit action from an intent still lacks, then hands the
 * action to the running MisoService and finishes, whatever the user chose.
 */
package com.galtevex.miso

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class VisitPermissionActivity : ComponentActivity() {
    private val request =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Always route to the service, whatever was granted.
            finishAction(BluetoothVisitAction.fromIntent(intent.action))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = BluetoothVisitAction.fromIntent(intent.action)
        if (action == null) {
            finish()
            return
        }
        // After recreation, the launched permission request still delivers to the registered
        // callback, so launching again would prompt twice.
        if (savedInstanceState != null) return

        val missing = action.missingPermissions(this)
        if (missing.isEmpty()) finishAction(action) else request.launch(missing)
    }

    private fun finishAction(action: BluetoothVisitAction?) {
        // With no running service instance, the action is dropped but the activity still finishes.
        action?.let { MisoService.instance?.onNotificationVisit(it) }
        finish()
    }
}
