/*
 * A Compose activity that provides a raised pill-shaped button and a bordered rounded card, and
 * keeps its state across two lifecycle points. onPause calls save(). onSaveInstanceState copies
 * four boolean flags into the Bundle under fixed string keys, so any code that reads them back
 * must use exactly those keys.
 */
package com.galtevex.miso

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    private var autoStartPending = false

    private var askedForNotifications = false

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
            Column(content = content)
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
