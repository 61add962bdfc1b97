/*
 * Signs the user in with Google, turns the Google ID token into a Supabase session, and keeps that
 * session in private preferences. signIn and token both post through call and save the result
 * through store, which stamps each session with its project URL so that isSignedIn can reject a
 * session from another project. token, expire and signOut share one lock, so a refresh cannot
 * interleave with a sign-out or a forced expiry. hubConfig and token do blocking network work, so
 * callers must keep them off the main thread; signIn switches to the IO dispatcher itself.
 */
package com.galtevex.miso

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs in with Supabase Auth — Google only — via the Credential Manager
 * Sign in with Google sheet.
 *
 * Which Supabase to use comes from the hub folder's optional `config.json`
 * (`{"auth":"supabase","url":…,"key":…}`). Null config = no auth.
 *
 * The ID token Google returns goes to Supabase's grant_type=id_token; Supabase answers
 * with its own access/refresh pair.
 *
 * Tokens live in the "auth" SharedPreferences.
 */
object Auth {
    /**
     * Thrown when Google or Supabase answers but gives no usable session; network faults stay
     * IOExceptions.
     */
    class SignInFailed(message: String) : Exception(message)

    data class Config(val url: String, val key: String)

    // Google Cloud web client id.
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** Reads the folder's public `config.json` — null when absent (404) or not Supabase. */
    fun hubConfig(base: String): Config? {
        val conn = URL("$base/config.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 4_000
        conn.readTimeout = 5_000
        try {
            // Only 404 means no config; any other error status makes inputStream throw, so the
            // caller sees an exception instead of null.
            if (conn.responseCode == 404) return null
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (o.optString("auth") != "supabase") return null
            // The trailing slash is trimmed so that request paths never get a double slash, and
            // the stored project value matches in later checks; a missing url or key throws
            // JSONException.
            return Config(o.getString("url").trimEnd('/'), o.getString("key"))
        } finally {
            conn.disconnect()
        }
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)

    // Guards token refresh, expiry, the sign-in's store and sign-out.
    private val lock = Any()

    fun isSignedIn(ctx: Context, cfg: Config? = null): Boolean {
        // No refresh token means signed out, even when an access token is still stored.
        val p = prefs(ctx)
        // A session only counts for the project that issued it.
        return p.getString("refresh", null) != null &&
            (cfg == null || p.getString("project", null) == cfg.url)
    }

    fun account(ctx: Context): String? = prefs(ctx).getString("account", null)

    suspend fun signIn(activity: Activity, cfg: Config): String {
        val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Exceptions from Credential Manager, such as the user dismissing the sheet, propagate
        // unchanged to the caller.
        val credential = CredentialManager.create(activity).getCredential(activity, request).credential
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw SignInFailed("Google didn't return an ID token")
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        return withContext(Dispatchers.IO) {
            val body = JSONObject().put("provider", "google").put("id_token", idToken)
            val session = call(cfg, "id_token", body)
                ?: throw SignInFailed("Supabase didn't accept the Google sign-in")
            synchronized(lock) { store(activity, cfg, session) }
            // Empty string when store found no display name and none was stored before.
            account(activity) ?: ""
        }
    }

    suspend fun signOut(activity: Activity) {
        // The stored tokens are cleared even if the caller gets cancelled.
        withContext(Dispatchers.IO + NonCancellable) { synchronized(lock) { prefs(activity).edit().clear().apply() } }
        // Clearing the Credential Manager state is best effort.
        runCatching {
            CredentialManager.create(activity).clearCredentialState(ClearCredentialStateRequest())
        }
    }

    /** A valid access token, refreshing when within 60 s of expiry, or null when signed out
     *  or the refresh token was rejected. Network failures throw. */
    fun token(ctx: Context, cfg: Config): String? {
        synchronized(lock) {
            val p = prefs(ctx)
            if (!isSignedIn(ctx, cfg)) return null
            val access = p.getString("access", null)
            // The token is reused only with more than 60 s left: with expiresAt 1000, it is reused
            // at time 939 (1000 - 60 = 940 > 939), and a refresh happens at time 940.
            if (access != null && p.getLong("expiresAt", 0) - 60 > System.currentTimeMillis() / 1000) return access
            val body = JSONObject().put("refresh_token", p.getString("refresh", ""))
            val session = call(cfg, "refresh_token", body) ?: run {
                // Clears everything, including account and project, so isSignedIn is false
                // afterwards.
                p.edit().clear().apply()  // rejected: drop the dead refresh token
                return null
            }
            store(ctx, cfg, session)
            // The new access token comes from the response itself, not from re-reading
            // preferences.
            return session.getString("access_token")
        }
    }

    /** Forces the next token() to refresh. */
    fun expire(ctx: Context) { synchronized(lock) { prefs(ctx).edit().putLong("expiresAt", 0).apply() } }

    /** POST grant to the token endpoint. Null on 400–403 (caller decides: dead refresh →
     *  signed out); throws on network errors and any other non-2xx answer. */
    private fun call(cfg: Config, grant: String, body: JSONObject): JSONObject? {
        val conn = URL("${cfg.url}/auth/v1/token?grant_type=$grant").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 6_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("apikey", cfg.key)
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // 400 to 403 cover rejected grants and credentials, and return null instead of
            // throwing; 404 or 500 fall through to the IOException.
            if (code in 400..403) return null
            if (code !in 200..299) throw IOException("Supabase answered $code")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /** Stores the session, stamped with its project: a check against a different project
     *  can never match. */
    private fun store(ctx: Context, cfg: Config, s: JSONObject) {
        // Display name: full name, then name, then email; none of them leaves the old value.
        val user = s.optJSONObject("user")
        val meta = user?.optJSONObject("user_metadata")
        // Empty strings are skipped, so an empty full_name falls through to name, then to email.
        val account = meta?.optString("full_name")?.takeIf { it.isNotEmpty() }
            ?: meta?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: user?.optString("email")?.takeIf { it.isNotEmpty() }
        // Fall back to expires_in when expires_at is missing or 0.
        val expiresAt = s.optLong("expires_at").takeIf { it > 0 }
            ?: (System.currentTimeMillis() / 1000 + s.optLong("expires_in", 3600))
        // The scope-function apply adds account only when one was found, and the final apply()
        // commits the editor; the two calls are different functions.
        prefs(ctx).edit()
            .putString("project", cfg.url)
            .putString("access", s.getString("access_token"))
            .putString("refresh", s.getString("refresh_token"))
            .putLong("expiresAt", expiresAt)
            .apply { account?.let { putString("account", it) } }
            .apply()
    }
}
