/*
 * Stands in for Google's account provider behind Credential Manager (the "Sign in with Google"
 * sheet of Play services). androidx.credentials finds it the way it finds any provider on a
 * phone without the platform's credential service: a service of the app whose meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names a CredentialProvider class, which it builds
 * by reflection with a Context. [register] sets that up on the test side (no platform credential
 * service, and such a service in Robolectric's package manager). The sheet answers as [account]
 * with a GoogleIdTokenCredential whose ID token (a JWT: iss, aud, sub, email, name, exp) only
 * this provider issued; [verify] is how the Supabase stand-in checks one. [dismiss] plays a user
 * who closes the sheet; no account means the phone has no Google account.
 */
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleAccounts(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    class Account(val name: String, val email: String)

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val client = request.credentialOptions.firstNotNullOfOrNull {
            (it as? GetSignInWithGoogleOption)?.serverClientId ?: (it as? GetGoogleIdOption)?.serverClientId
        }
        val who = account
        executor.execute {
            when {
                client == null || who == null -> callback.onError(NoCredentialException("No Google account for this request"))
                dismiss -> callback.onError(GetCredentialCancellationException("The user closed the sheet"))
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder().setId(who.email).setDisplayName(who.name)
                        .setIdToken(idToken(who, client)).build(),
                ))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Google accounts are made elsewhere")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The account the sheet signs in with; null: none on the phone. */
        @Volatile var account: Account? = null
        /** The user closes the sheet instead of choosing. */
        @Volatile var dismiss = false
        private val issued = ConcurrentHashMap<String, JSONObject>()

        /** Makes androidx.credentials in [context]'s app find this provider, answering as [account]. */
        fun register(context: Context, account: Account?) {
            this.account = account
            dismiss = false
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = "stubs.GoogleAccountsService"
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccounts::class.java.name)
                }
            })
        }

        /** An ID token for [who] meant for [client], as Google signs one. */
        fun idToken(who: Account, client: String): String {
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", client)
                .put("sub", "1" + who.email.lowercase().hashCode().toUInt()).put("email", who.email)
                .put("email_verified", true).put("name", who.name).put("iat", now).put("exp", now + 3600)
            val signature = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val token = listOf("""{"alg":"RS256","typ":"JWT"}""".toByteArray(), claims.toString().toByteArray(), signature)
                .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
            issued[token] = claims
            return token
        }

        /** The claims of an unexpired ID token this provider issued, or null. */
        fun verify(idToken: String): JSONObject? =
            issued[idToken]?.takeIf { it.getLong("exp") > System.currentTimeMillis() / 1000 }
    }
}
