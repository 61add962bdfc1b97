/*
 * Keeps a phone in touch with a laptop hub over HTTP. A reader thread holds a server-sent-events
 * stream open and parses each data line as JSON. It hands each message to the main thread, where
 * dispatch turns it into Listener callbacks. Outgoing actions go through post on a cached pool and
 * can return the parsed reply on the main thread. Both paths share auth and the token from Auth,
 * and a 401 on either expires the stored token. The running flag gates every late callback, and
 * stop tears down the stream, the reader and the pool.
 */
package com.galtevex.miso

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

// The phone's connection to the laptop hub. A dedicated thread holds the
// /events SSE stream and reconnects with backoff (max 8 s); POST calls run
// on a worker pool and call back on the main thread.
class LaptopLink(
    private val base: String,
    private val deviceId: String,
    private val name: String,
    private val listener: Listener,
    private val context: Context,
) {
    /**
     * Every callback arrives on the main thread, because the reader and post both deliver through
     * main.post. Implementers may skip the methods that have default bodies.
     */
    interface Listener {
        fun onConnection(up: Boolean)
        fun onOwner(update: Owner)
        fun onCross(owner: String, speed: Float, phase: Float)
        // The laptop's cat look name and colors.
        fun onLook(look: String, colors: Map<String, String>) {}
        // Visit lifecycle events.
        fun onVisitReady(code: String, receiver: String) {}
        fun onVisitCancelled(code: String) {}
        // The hub needs sign-in and no token is available.
        fun onSignInNeeded(config: Auth.Config) {}
        // A visiting cat: start, crossings, end or cancellation of its walk.
        fun onGuest(event: GuestEvent) {}
    }

    /**
     * The id of each event is the message's "visit" field, or an empty string when that field is
     * absent.
     */
    sealed interface GuestEvent {
        data class Started(
            val id: String,
            val colors: Map<String, String>,
            val right: Boolean,
            val crossing: Boolean,
        ) : GuestEvent
        /**
         * Speed falls back to 260 when missing. Phase is read with plain optDouble, so a missing
         * phase arrives as NaN rather than 0.
         */
        data class Crossed(val id: String, val speed: Float, val phase: Float) : GuestEvent
        data class Ended(val id: String) : GuestEvent
        data object Cancelled : GuestEvent
    }

    // Who currently owns the cat, plus optional hand-over edges and visit
    // details.
    class Owner(
        val owner: String,
        val ownerName: String,
        val transfer: Boolean,
        val from: String?,
        val exit: String?,
        val enter: String?,
        val visitId: String?,
        val visitPhone: String?,
    )

    /**
     * Built only from a parsed /bump reply; empty strings in with, owner and ownerName become
     * null.
     */
    class BumpResult(
        val paired: Boolean,
        val moved: Boolean,
        val with: String?,
        val owner: String?,
        val ownerName: String?,
    )

    /**
     * Written only by the reader thread, and volatile so pool threads read the current value.
     * While it is null, token() is null and requests carry no token.
     */
    @Volatile var auth: Auth.Config? = null
        private set
    /**
     * If hubConfig throws, this stays false and the fetch is retried after the next backoff.
     */
    @Volatile private var configKnown = false

    private fun token(): String? = auth?.let { Auth.token(context, it) }

    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newCachedThreadPool()
    @Volatile private var running = true
    /**
     * Published so stop, on another thread, can disconnect it and unblock a pending response or
     * readLine.
     */
    @Volatile private var events: HttpURLConnection? = null

    /**
     * The thread starts during construction, so it must stay below main, pool, running and events.
     * Those initializers have to run before listen touches them. As a daemon thread it does not
     * keep the process alive.
     */
    private val reader = Thread(::listen, "miso-events").apply {
        isDaemon = true
        start()
    }

    /**
     * One pass per connection attempt. The delay doubles after each failed pass and is capped at 8
     * s, so waits go 1, 2, 4, 8, 8 s. A stream that opens resets the delay, so a drop after a good
     * connection retries after 1 s.
     */
    private fun listen() {
        var delay = 1000L
        while (running) {
            try {
                // Fetch the hub's sign-in config once. If the hub needs a
                // token and none is available, ask for sign-in and back off.
                if (!configKnown) {
                    auth = Auth.hubConfig(base)
                    configKnown = true
                }
                val auth = this.auth
                val token = token()
                if (auth != null && token == null) {
                    // Uses the local non-null copy of auth, so the posted lambda does not re-read
                    // the mutable field.
                    main.post { if (running) listener.onSignInNeeded(auth) }
                    throw SignedOut()
                }
                // For example, deviceId "a b" is sent as id=a+b. The token is appended only when
                // one exists.
                val query = buildString {
                    append("id=").append(URLEncoder.encode(deviceId, "UTF-8"))
                    append("&name=").append(URLEncoder.encode(name, "UTF-8"))
                    if (token != null) append("&token=").append(URLEncoder.encode(token, "UTF-8"))
                }
                val conn = URL("$base/events?$query").openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                // A silent stream for this long counts as a dead link.
                conn.readTimeout = 40_000
                conn.setRequestProperty("Accept", "text/event-stream")
                // Set before responseCode blocks, so stop can break a connection that is still
                // waiting for the hub.
                events = conn
                // A rejected token is expired and the pass ends with SignedOut, so the next wait
                // is the longer sign-out delay.
                if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Auth.expire(context)
                    throw SignedOut()
                }
                conn.inputStream.bufferedReader().use { reader ->
                    main.post { if (running) listener.onConnection(true) }
                    delay = 1000L
                    while (running) {
                        // A null line means the hub closed the stream, which falls through to the
                        // reconnect path.
                        val line = reader.readLine() ?: break
                        if (line.startsWith("data:")) {
                            // The "data:" prefix is cut and the rest trimmed. A payload that is
                            // not valid JSON throws, ending this connection through the generic
                            // catch.
                            val message = JSONObject(line.substring(5).trim())
                            main.post { dispatch(message) }
                        }
                        // Other SSE lines need no action.
                    }
                }
            } catch (error: SignedOut) {
                // A sign-out wait is 4 s, and the next wait doubles to the 8 s cap.
                delay = 4000L
            } catch (error: Exception) {
                // Network error or the readTimeout dead-link detection fired.
            }
            // Runs after every pass, whether the stream ended normally or failed.
            events?.disconnect()
            events = null
            // After stop, no "down" callback is posted.
            if (!running) break
            main.post { if (running) listener.onConnection(false) }
            try {
                Thread.sleep(delay)
            } catch (error: InterruptedException) {
                // stop interrupts the sleep, which ends the thread without another pass.
                return
            }
            delay = minOf(delay * 2, 8000L)
        }
    }

    /**
     * Routes by "type". Any type not listed below, including a missing one, is treated as a look,
     * cross or owner update. Nothing is dispatched once stop has run.
     */
    private fun dispatch(m: JSONObject) {
        if (!running) return
        // Messages without an owner are attributed to "laptop".
        val owner = m.optString("owner", "laptop")
        val visit = m.optString("visit")
        when (m.optString("type")) {
            "guest-start" -> {
                // A guest start without colors is dropped without a callback.
                val colorsJson = m.optJSONObject("colors") ?: return
                val colors = buildMap {
                    for (key in colorsJson.keys()) put(key, colorsJson.optString(key))
                }
                listener.onGuest(
                    GuestEvent.Started(
                        id = visit,
                        colors = colors,
                        right = optStr(m, "enter") == "right",
                        crossing = m.optBoolean("crossing"),
                    ),
                )
            }
            "guest-cross" -> listener.onGuest(
                GuestEvent.Crossed(
                    id = visit,
                    speed = m.optDouble("speed", 260.0).toFloat(),
                    phase = m.optDouble("phase").toFloat(),
                ),
            )
            "guest-end" -> listener.onGuest(GuestEvent.Ended(id = visit))
            "guest-cancel" -> listener.onGuest(GuestEvent.Cancelled)
            "visit-ready" -> listener.onVisitReady(
                code = m.optString("code"),
                receiver = m.optString("receiver"),
            )
            "visit-cancelled" -> listener.onVisitCancelled(code = m.optString("code"))
            else -> {
                // Any such message carrying colors also reports the look, so one message can fire
                // onLook and then onCross or onOwner. The look defaults to "ginger".
                m.optJSONObject("colors")?.let { colorsJson ->
                    listener.onLook(
                        look = m.optString("look", "ginger"),
                        colors = buildMap {
                            for (key in colorsJson.keys()) put(key, colorsJson.optString(key))
                        },
                    )
                }
                // Crossing frames never produce an owner update.
                if (m.optString("type") == "cross") {
                    listener.onCross(
                        owner = owner,
                        speed = m.optDouble("speed", 260.0).toFloat(),
                        phase = m.optDouble("phase", 0.0).toFloat(),
                    )
                    return
                }
                // ownerName falls back to the owner id, and transfer defaults to false.
                listener.onOwner(
                    Owner(
                        owner = owner,
                        ownerName = m.optString("ownerName", owner),
                        transfer = m.optBoolean("transfer", false),
                        from = optStr(m, "from"),
                        exit = optStr(m, "exit"),
                        enter = optStr(m, "enter"),
                        visitId = optStr(m, "visitId"),
                        visitPhone = optStr(m, "visitPhone"),
                    ),
                )
            }
        }
    }

    /**
     * Separates auth failures from network errors, so listen can choose the sign-out backoff. In
     * post it just yields a null result.
     */
    private class SignedOut : Exception()

    /**
     * Returns null both when the key is absent and when it holds JSON null, so callers never see a
     * placeholder string.
     */
    private fun optStr(m: JSONObject, key: String): String? =
        if (m.has(key) && !m.isNull(key)) m.optString(key) else null

    // Fire-and-forget unless a callback asks for the reply body; every call
    // carries the device id and name in its body.
    private fun post(path: String, body: JSONObject, done: ((JSONObject?) -> Unit)? = null) {
        // Each call is one pool task. The result is null for any failure: network error, 401, or a
        // reply that is not valid JSON.
        pool.execute {
            var conn: HttpURLConnection? = null
            val result = try {
                conn = URL(base + path).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 3000
                conn.readTimeout = 5000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Here the token travels as a bearer header, while the event stream passes it in
                // the query string.
                token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                // Adds id and name to the caller's JSONObject itself, replacing any keys of the
                // same name.
                body.put("id", deviceId).put("name", name)
                conn.outputStream.use {
                    it.write(body.toString().toByteArray())
                }
                if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Auth.expire(context)
                    throw SignedOut()
                }
                // Visit calls reply with an error body on 4xx; read the
                // error stream for them.
                val stream = if (path.startsWith("/visit/") && conn.responseCode >= 400) {
                    conn.errorStream
                } else {
                    conn.inputStream
                }
                val reply = stream.bufferedReader().use { it.readText() }
                JSONObject(reply)
            } catch (error: Exception) {
                null
            } finally {
                // Also on a 401 or a failed read, so the socket is never left held.
                conn?.disconnect()
            }
            // The callback is dropped if stop ran before it reached the main thread.
            if (done != null) main.post { if (running) done(result) }
        }
    }

    /**
     * A null side is sent as an explicit JSON null. done receives null when the request fails.
     */
    fun bump(jolt: Float, ageMs: Long, side: String?, done: (BumpResult?) -> Unit) {
        post(
            "/bump",
            JSONObject()
                .put("jolt", jolt.toDouble())
                .put("ageMs", ageMs)
                .put("side", side ?: JSONObject.NULL),
        ) { reply ->
            done(
                reply?.let {
                    BumpResult(
                        paired = it.optBoolean("paired"),
                        moved = it.optBoolean("moved"),
                        with = it.optString("with").ifEmpty { null },
                        owner = it.optString("owner").ifEmpty { null },
                        ownerName = it.optString("ownerName").ifEmpty { null },
                    )
                },
            )
        }
    }

    // Fire-and-forget crossing frame.
    fun cross(speed: Float, phase: Float) {
        post("/cross", JSONObject().put("speed", speed.toDouble()).put("phase", phase.toDouble()))
    }

    /**
     * No reply is read for a transfer.
     */
    fun transfer() = post("/transfer", JSONObject())

    // Visit lifecycle; replies arrive via the callback.
    fun offerVisit(done: (JSONObject?) -> Unit) = post("/visit/offer", JSONObject(), done)

    /**
     * Replies with the hub's JSON, or null on failure.
     */
    fun acceptVisit(code: String, done: (JSONObject?) -> Unit) =
        post("/visit/accept", JSONObject().put("code", code), done)

    // side: the edge the cat leaves by; null leaves it out of the body.
    fun startVisit(code: String, side: String?, done: (JSONObject?) -> Unit) =
        post("/visit/start", JSONObject().put("code", code).put("side", side), done)

    /**
     * No callback, so the outcome of a cancel is not observed.
     */
    fun cancelVisit(code: String) =
        post("/visit/cancel", JSONObject().put("code", code))

    /**
     * The visit id goes in the body under "visit".
     */
    fun returnVisit(id: String, done: (JSONObject?) -> Unit) =
        post("/visit/return", JSONObject().put("visit", id), done)

    // Choose which of the laptop's looks the cat wears;
    // done(true) confirms the laptop reports that look.
    fun setLook(name: String, done: ((Boolean) -> Unit)? = null) =
        post("/look", JSONObject().put("look", name)) { reply ->
            done?.invoke(reply?.optString("look") == name)
        }

    /**
     * running is cleared first so the loop and any queued callbacks stop. Disconnecting unblocks a
     * pending read, and the interrupt wakes a backoff sleep. shutdown lets queued posts finish,
     * but their callbacks are dropped. The link cannot be restarted afterwards.
     */
    fun stop() {
        running = false
        events?.disconnect()
        reader.interrupt()
        pool.shutdown()
    }
}
