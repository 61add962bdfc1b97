/*
 * Stands in for a Supabase project's Auth token endpoint, the one Auth.call posts to:
 * POST <url>/auth/v1/token?grant_type=id_token   {"provider":"google","id_token":…}
 * POST <url>/auth/v1/token?grant_type=refresh_token   {"refresh_token":…}
 * with the project's key in the "apikey" header (a wrong one: 401). The Google ID token must be
 * one that [GoogleAccounts] issued; the user (name and email) comes from its claims. It answers
 * {"access_token","token_type","expires_in","expires_at","refresh_token","user":{"id","email",
 * "user_metadata":{"full_name","name","email"}}}; a refresh token works once (it is rotated), an
 * unknown one or a bad ID token gets 400. [user] is how the hub checks an access token.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class Supabase(val key: String = "stand-in-anon-key") : AutoCloseable {
    class User(val id: String, val name: String, val email: String)
    private class Access(val user: User, val expiresAt: Long)

    /** Seconds an access token lives. */
    @Volatile var lifetime = 3600L
    private val users = ConcurrentHashMap<String, User>()
    private val access = ConcurrentHashMap<String, Access>()
    private val refresh = ConcurrentHashMap<String, User>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/auth/v1/token") { ex -> try { token(ex) } finally { ex.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The user an unexpired access token belongs to, or null. */
    fun user(accessToken: String?): User? =
        accessToken?.let { access[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.user

    /** Signs in as the Google user [idToken] names: a new session, or null for a token Google never issued. */
    fun signIn(idToken: String): JSONObject? {
        val claims = GoogleAccounts.verify(idToken) ?: return null
        val user = User(users[claims.getString("sub")]?.id ?: UUID.randomUUID().toString(),
            claims.getString("name"), claims.getString("email"))
        users[claims.getString("sub")] = user
        return session(user)
    }

    private fun session(user: User): JSONObject {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() / 1000 + lifetime
        access[a] = Access(user, expiresAt)
        refresh[r] = user
        val meta = JSONObject().put("full_name", user.name).put("name", user.name).put("email", user.email)
        return JSONObject().put("access_token", a).put("token_type", "bearer").put("expires_in", lifetime)
            .put("expires_at", expiresAt).put("refresh_token", r)
            .put("user", JSONObject().put("id", user.id).put("email", user.email).put("user_metadata", meta))
    }

    private fun token(ex: HttpExchange) {
        val grant = ex.requestURI.rawQuery.orEmpty().substringAfter("grant_type=", "").substringBefore('&')
        val body = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrNull()
        val session = when {
            ex.requestMethod != "POST" -> return reply(ex, 405, error("method_not_allowed"))
            ex.requestHeaders.getFirst("apikey") != key -> return reply(ex, 401, error("Invalid API key"))
            body == null -> null
            grant == "id_token" && body.optString("provider") == "google" -> signIn(body.optString("id_token"))
            grant == "refresh_token" -> refresh.remove(body.optString("refresh_token"))?.let(::session)
            else -> null
        }
        if (session == null) reply(ex, 400, error("invalid_grant")) else reply(ex, 200, session)
    }

    private fun error(text: String) = JSONObject().put("error", text).put("error_description", text)

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
