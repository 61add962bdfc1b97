/*
 * Starts the stand-ins of this folder together on loopback: the sign-in stand-in ([Supabase]),
 * the laptop hub that trusts it ([Hub]) and, inside an app under Robolectric, Google's account
 * provider ([GoogleAccounts]).
 */
package stubs

import android.content.Context
import com.galtevex.miso.Auth

class Stands private constructor(val supabase: Supabase, val hub: Hub) : AutoCloseable {
    /** The hub's base URL: the app's hub address. */
    val url get() = hub.url

    /** Points the app of [context] at this hub ("hub" in the "miso" preferences) and makes the
     *  Google sheet answer as [name] <[email]>. */
    fun useIn(context: Context, name: String, email: String) {
        context.getSharedPreferences("miso", Context.MODE_PRIVATE).edit().putString("hub", url).commit()
        GoogleAccounts.register(context, GoogleAccounts.Account(name, email))
    }

    /** Signs [name] <[email]> in through Google and Supabase as another phone would; its access token. */
    fun signIn(name: String, email: String): String = supabase.signIn(
        GoogleAccounts.idToken(GoogleAccounts.Account(name, email), Auth.WEB_CLIENT_ID),
    )!!.getString("access_token")

    override fun close() {
        hub.close()
        supabase.close()
    }

    companion object {
        fun start(): Stands = Supabase().let { Stands(it, Hub(it)) }
    }
}
