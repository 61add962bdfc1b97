/*
 * Builds the sign-in screen in Compose: a centred, scrollable column shows a logo and wordmark, a
 * short prompt, a sign-in button and any sign-in error. The button's label and enabled state come
 * from signingIn and signingOut, its click goes to signIn, and the error line appears only while
 * signInError holds text.
 */
package com.galtevex.miso

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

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
            Text("Sign in with Google to get started. Use the same account on your phones to share one Miso.", color = plumSoft, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            val signInLabel = if (signingIn) "Signing in…" else "Sign in with Google"
            // The button is disabled while either sign-in or sign-out is running, which blocks
            // repeated taps from starting a second request.
            MisoButton(
                label = signInLabel,
                enabled = !signingIn && !signingOut,
                onClick = ::signIn,
            )
            // An empty string means there is no error, so no blank error line takes up space.
            if (signInError.isNotEmpty()) {
                Text(signInError, color = androidx.compose.material3.MaterialTheme.colorScheme.error)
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

}
