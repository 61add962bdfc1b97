/*
 * Renders the signed-in account card inside the activity, made of a circular initial badge, the
 * account string with its label, a divider and a sign-out button. The button calls the activity's
 * signOut and reads the signingOut flag, so its enabled state and label follow whatever signOut
 * sets.
 */
package com.galtevex.miso

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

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
}
