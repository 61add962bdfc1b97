/*
 * Stands in for the laptop hub that phones reach over HTTP (LaptopLink, Auth.hubConfig): a small
 * working hub on loopback. Devices signed in to one account share one Miso; a visit takes one
 * account's Miso to a phone of another account and back. Tokens are checked against [Supabase].
 *
 * Use:  val s = Stands.start()         // Supabase + Hub on loopback, s.url = the hub's base URL
 *       s.useIn(context, "Ada", "ada@example.com")  // the app's hub setting + Google account
 *       val t = s.signIn("Bo", "bo@example.com")     // an access token for a plain HTTP client
 *       s.close()
 *
 * Protocol. Every call except /config.json needs an access token from [Supabase]: POSTs as
 * "Authorization: Bearer T", /events as ?token=T; missing, unknown or expired: 401. POST bodies
 * are JSON with the caller's device "id" and "name". A device belongs to its token's account.
 *  GET  /config.json  {"auth":"supabase","url":<Supabase.url>,"key":<Supabase.key>}
 *  GET  /events?id=&name=&token=  server-sent events, one "data: {json}" line each, ": ping"
 *       every 15 s. On connect: {"owner","ownerName","look","colors"} (+ "visitId","visitPhone"
 *       while the Miso visits another account), and guest-start again if a guest is here. An
 *       account's Miso starts on the first of its devices that connects; owner "" means free.
 *       Owner updates go to every device of the account: {"owner","ownerName","transfer",
 *       "from","exit","enter","visitId","visitPhone"} (absent keys: none).
 *  POST /bump {jolt,ageMs,side}  waits up to 1.5 s for a bump of another device of the same
 *       account within 1.5 s of it; when one of the two has Miso it moves to the other (owner
 *       update with transfer, from, exit = the giver's struck side, enter = the taker's).
 *       Reply {"paired","moved","with":<other's name>,"owner","ownerName"}.
 *  POST /cross {speed,phase}  forwarded to the device Miso last walked to from the caller:
 *       {"type":"cross","owner":<that device>,speed,phase}, or during a visit to the host phone
 *       {"type":"guest-cross","visit",speed,phase}. Reply {}.
 *  POST /transfer  from the device that has Miso: Miso is free (owner update, transfer false);
 *       from any other device of the account: Miso comes to it (transfer true, from = old owner);
 *       when nobody can walk it over (it was free, or its owner is offline) the hub sends the
 *       taker one cross frame itself. 409 while Miso visits. Reply {"owner","ownerName"}.
 *  POST /visit/offer            (Miso must be on the caller) -> {"code"}: 16 random bytes as 32
 *       lowercase hex digits, the invitation VisitBluetooth shares
 *  POST /visit/accept {code}    by a device of another account -> {"code","from"}; the offerer
 *       gets {"type":"visit-ready","code","receiver":<name>}.
 *  POST /visit/start {code,side} by the offerer once accepted -> {"visit":<id>,"receiver"};
 *       the account's owner update says owner = the host phone, transfer, from, exit = side,
 *       visitId, visitPhone; the host gets {"type":"guest-start","visit","colors","look",
 *       "enter":<opposite of side>,"crossing":true}; the offerer's /cross frames reach it.
 *  POST /visit/cancel {code}    by either side before start: offerer gets {"type":
 *       "visit-cancelled","code"}, an accepter {"type":"guest-cancel"}. Reply {}.
 *  POST /visit/return {visit}   by either account: host gets {"type":"guest-end","visit"}; owner
 *       update: owner = the offerer, transfer, from = host, enter = side; the host's /cross
 *       frames reach the offerer (one from the hub if the host is offline). Reply {"owner"}.
 *  POST /look {look}            a name in Miso.LOOKS -> {"look","colors"} and every device of
 *       the account gets {"owner","ownerName","look","colors"}; unknown: 400.
 * Errors reply {"error": text}: 400 bad request, 404 unknown code/visit, 409 wrong state.
 */
package stubs

import com.galtevex.miso.Miso
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Hub(private val auth: Supabase) : AutoCloseable {
    private class Device(val id: String, var name: String, var account: String) {
        var stream: LinkedBlockingQueue<String>? = null
    }
    private class Cat(var owner: String, var look: String = "ginger", var visit: Visit? = null)
    private class Visit(val code: String, val from: Device) {
        var to: Device? = null
        var id: String? = null
        var side: String? = null
    }
    private class Bump(val device: Device, val at: Long, val side: String?) { var reply: JSONObject? = null }
    private class Route(val to: Device, val visit: String?)
    private class Fail(val code: Int, message: String) : Exception(message)

    private val lock = Object()
    private val devices = HashMap<String, Device>()
    private val cats = HashMap<String, Cat>()
    private val visits = HashMap<String, Visit>()
    private val routes = HashMap<String, Route>()
    private val bumps = ArrayList<Bump>()
    private var visitCount = 0
    private val random = SecureRandom()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Fail) {
                reply(ex, e.code, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                runCatching { reply(ex, 400, JSONObject().put("error", e.toString())) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        synchronized(lock) { devices.values.forEach { it.stream?.offer("") } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/config.json") {
            return reply(ex, 200, JSONObject().put("auth", "supabase").put("url", auth.url).put("key", auth.key))
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = if (ex.requestMethod == "POST") {
            JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
        } else JSONObject(query)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: query["token"]
        val user = auth.user(token) ?: throw Fail(401, "sign in first")
        val id = body.optString("id").ifEmpty { throw Fail(400, "no device id") }
        if (path == "/events") return events(ex, id, body.optString("name", id), user.id)
        val answer = synchronized(lock) {
            val me = device(id, body.optString("name", id), user.id)
            when (path) {
                "/bump" -> bump(me, body)
                "/cross" -> cross(me, body)
                "/transfer" -> transfer(me)
                "/visit/offer" -> offer(me)
                "/visit/accept" -> accept(me, visit(body.optString("code")))
                "/visit/start" -> start(me, visit(body.optString("code")), optStr(body, "side"))
                "/visit/cancel" -> cancel(me, visit(body.optString("code")))
                "/visit/return" -> giveBack(me, body.optString("visit"))
                "/look" -> look(me, body.optString("look"))
                else -> throw Fail(404, "no such call: $path")
            }
        }
        reply(ex, 200, answer)
    }

    private fun device(id: String, name: String, account: String) =
        devices.getOrPut(id) { Device(id, name, account) }.also { it.name = name; it.account = account }

    private fun cat(account: String) = cats[account] ?: throw Fail(409, "this account's Miso hasn't been seen yet")

    private fun name(id: String) = devices[id]?.name.orEmpty()

    private fun visit(code: String) = visits[code] ?: throw Fail(404, "no visit offer with code $code")

    private fun optStr(o: JSONObject, key: String) = if (o.isNull(key)) null else o.optString(key)

    private fun send(to: Device?, message: JSONObject) { to?.stream?.offer(message.toString()) }

    private fun tell(account: String, message: JSONObject) =
        devices.values.filter { it.account == account }.forEach { send(it, message) }

    private fun ownerUpdate(cat: Cat) = JSONObject().put("owner", cat.owner).put("ownerName", name(cat.owner)).apply {
        cat.visit?.let { put("visitId", it.id).put("visitPhone", it.to!!.name) }
    }

    private fun withLook(o: JSONObject, cat: Cat) = o.put("look", cat.look).put("colors", JSONObject(Miso.LOOKS[cat.look]!!))

    /** Moves [cat] of [account] to [to], telling the account; the old holder's frames go to [to]. */
    private fun move(account: String, cat: Cat, to: Device, exit: String?, enter: String?) {
        val from = devices[cat.owner]
        cat.owner = to.id
        routes.remove(to.id)
        from?.let { routes[it.id] = Route(to, null) }
        tell(account, ownerUpdate(cat).put("transfer", true).put("from", from?.id ?: "").put("exit", exit).put("enter", enter))
        // Nobody is there to walk Miso over: the hub lets it walk in itself.
        if (from?.stream == null) send(to, cross(to.id, 260.0, 0.0))
    }

    private fun cross(owner: String, speed: Double, phase: Double) =
        JSONObject().put("type", "cross").put("owner", owner).put("speed", speed).put("phase", phase)

    private fun events(ex: HttpExchange, id: String, name: String, account: String) {
        val queue = LinkedBlockingQueue<String>()
        synchronized(lock) {
            val me = device(id, name, account)
            me.stream?.offer("")
            me.stream = queue
            val cat = cats.getOrPut(account) { Cat(id) }
            queue.offer(withLook(ownerUpdate(cat), cat).toString())
            visits.values.filter { it.to == me && it.id != null }.forEach { queue.offer(guestStart(it, false).toString()) }
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                while (true) {
                    val line = queue.poll(15, TimeUnit.SECONDS)
                    if (line == "") break
                    out.write((if (line == null) ": ping\n\n" else "data: $line\n\n").toByteArray())
                    out.flush()
                }
            }
        } catch (_: Exception) {
            // The phone went away.
        } finally {
            synchronized(lock) { devices[id]?.takeIf { it.stream === queue }?.stream = null }
        }
    }

    private fun bump(me: Device, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val mine = Bump(me, now - body.optLong("ageMs"), optStr(body, "side"))
        bumps.removeAll { now - it.at > WINDOW && it.reply == null }
        val other = bumps.firstOrNull {
            it.reply == null && it.device.account == me.account && it.device.id != me.id && Math.abs(it.at - mine.at) <= WINDOW
        }
        if (other == null) {
            bumps.add(mine)
            val until = now + WINDOW
            while (mine.reply == null && System.currentTimeMillis() < until) lock.wait(until - System.currentTimeMillis())
            bumps.remove(mine)
            return mine.reply ?: JSONObject().put("paired", false).put("moved", false)
        }
        val cat = cats[me.account]
        val (giver, taker) = when (cat?.takeIf { it.visit == null }?.owner) {
            me.id -> mine to other
            other.device.id -> other to mine
            else -> null to null
        }
        if (giver != null && taker != null) move(me.account, cat!!, taker.device, giver.side, taker.side)
        fun answer(with: Device) = JSONObject().put("paired", true).put("moved", giver != null).put("with", with.name)
            .put("owner", cat?.owner.orEmpty()).put("ownerName", name(cat?.owner.orEmpty()))
        other.reply = answer(me)
        lock.notifyAll()
        return answer(other.device)
    }

    private fun cross(me: Device, body: JSONObject): JSONObject {
        val route = routes[me.id] ?: return JSONObject()
        val frame = if (route.visit == null) cross(route.to.id, 0.0, 0.0)
        else JSONObject().put("type", "guest-cross").put("visit", route.visit)
        send(route.to, frame.put("speed", body.optDouble("speed", 260.0)).put("phase", body.optDouble("phase", 0.0)))
        return JSONObject()
    }

    private fun transfer(me: Device): JSONObject {
        val cat = cat(me.account)
        if (cat.visit != null) throw Fail(409, "Miso is visiting another account")
        if (cat.owner == me.id) {
            cat.owner = ""
            routes.remove(me.id)
            tell(me.account, ownerUpdate(cat).put("transfer", false).put("from", me.id))
        } else move(me.account, cat, me, null, null)
        return JSONObject().put("owner", cat.owner).put("ownerName", name(cat.owner))
    }

    private fun offer(me: Device): JSONObject {
        val cat = cat(me.account)
        if (cat.owner != me.id || cat.visit != null) throw Fail(409, "Miso isn't on this phone")
        val code = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        visits[code] = Visit(code, me)
        return JSONObject().put("code", code)
    }

    private fun accept(me: Device, v: Visit): JSONObject {
        if (me.account == v.from.account) throw Fail(409, "that Miso is already yours")
        if (v.to != null && v.to != me) throw Fail(409, "another phone took this visit")
        v.to = me
        send(v.from, JSONObject().put("type", "visit-ready").put("code", v.code).put("receiver", me.name))
        return JSONObject().put("code", v.code).put("from", v.from.name)
    }

    private fun start(me: Device, v: Visit, side: String?): JSONObject {
        val host = v.to ?: throw Fail(409, "nobody has accepted this visit yet")
        val cat = cat(me.account)
        if (v.from != me || v.id != null || cat.owner != me.id) throw Fail(409, "this phone can't start that visit")
        v.id = "visit-${++visitCount}"
        v.side = side
        cat.owner = host.id
        cat.visit = v
        routes[me.id] = Route(host, v.id)
        tell(me.account, ownerUpdate(cat).put("transfer", true).put("from", me.id).put("exit", side))
        send(host, guestStart(v, true))
        return JSONObject().put("visit", v.id).put("receiver", host.name)
    }

    private fun guestStart(v: Visit, crossing: Boolean) = withLook(JSONObject(), cats[v.from.account]!!)
        .put("type", "guest-start").put("visit", v.id).put("crossing", crossing)
        .put("enter", mapOf("left" to "right", "right" to "left")[v.side])

    private fun cancel(me: Device, v: Visit): JSONObject {
        if (me != v.from && me != v.to) throw Fail(409, "not your visit")
        if (v.id != null) throw Fail(409, "the visit has started: return it instead")
        visits.remove(v.code)
        send(v.from, JSONObject().put("type", "visit-cancelled").put("code", v.code))
        send(v.to, JSONObject().put("type", "guest-cancel"))
        return JSONObject()
    }

    private fun giveBack(me: Device, id: String): JSONObject {
        val v = visits.values.firstOrNull { it.id == id } ?: throw Fail(404, "no visit $id")
        val host = v.to!!
        if (me.account != v.from.account && me != host) throw Fail(409, "not your visit")
        visits.remove(v.code)
        val cat = cats[v.from.account]!!
        cat.visit = null
        send(host, JSONObject().put("type", "guest-end").put("visit", id))
        move(v.from.account, cat, v.from, null, v.side)
        return JSONObject().put("owner", cat.owner)
    }

    private fun look(me: Device, look: String): JSONObject {
        if (look !in Miso.LOOKS) throw Fail(400, "no look named $look")
        val cat = cat(me.account)
        cat.look = look
        tell(me.account, withLook(ownerUpdate(cat), cat))
        return withLook(JSONObject(), cat)
    }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val WINDOW = 1500L
    }
}
