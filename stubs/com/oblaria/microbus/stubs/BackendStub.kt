// STAND-IN for the microbus backend, for tests and local runs only: an in-memory HTTP + SSE server
// on 127.0.0.1 serving the calls of net/BackendClient.kt and net/EventStream.kt. Accounts, buses,
// routes, fares, top-ups and the update policy start from stubs/backend-data.json.
package com.oblaria.microbus.stubs

import com.oblaria.microbus.core.PacketParseException
import com.oblaria.microbus.core.PaymentPacket
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.management.InstanceAlreadyExistsException
import javax.management.ObjectName
import javax.management.RuntimeMBeanException
import javax.management.StandardMBean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The backend stand-in. [start] and [stop] act on ONE server per JVM, whichever class loader
 * (a Robolectric sandbox or not) started it, and the Kotlin admin calls go through its admin
 * endpoints: POST /admin/topup {phone, amount}, POST /admin/withdrawals/{id}/approve|reject {note},
 * POST /admin/revoke {phone}, POST /admin/policy {minVersionCode, downloadUrl}, GET /admin/otp/{phone}.
 */
object BackendStub {
    private const val URL_PROPERTY = "microbus.backend.url"
    private const val TOKEN_TTL_MS = 30L * 24 * 3_600_000
    private const val OTP_TTL_MS = 5 * 60_000L
    private const val OTP_MAX_WRONG = 5
    private const val HEARTBEAT_MS = 15_000L
    private const val WITHDRAWALS_PER_MINUTE = 3
    private const val CLOSE = "\u0000close"
    private val PHONE = Regex("09\\d{8}")

    val url: String get() = System.getProperty(URL_PROPERTY) ?: "http://127.0.0.1:18080"

    /** The JVM-wide switch, registered once so that every class loader reaches the same server. */
    interface ListenerMBean { fun listen(on: Boolean) }

    private class Refusal(val status: Int, val error: String) : Exception(error)
    private class Rejection(val reason: String) : Exception(reason)
    private class Account(val phone: String, val walletId: Int, val walletKey: ByteArray)
    private class Grant(val token: String, val phone: String, val expiresAt: Long) { var ended = false }
    private class Otp(val code: String, val expiresAt: Long) { var wrong = 0 }
    private class Route(val id: Int, val name: String, val fare: Int)
    private class Bus(val busId: Int, val routeId: Int, val driverPhone: String, val keyHex: String)
    private class Topup(val id: Long, val amount: Int, val createdAt: Long)
    private class Fare(val id: Long, val phone: String, val p: PaymentPacket, val createdAt: Long) {
        var byPassenger = false
        var byDriver = false
        var withdrawalId: Long? = null
        val state get() = if (byPassenger && byDriver) "confirmed" else "provisional"
    }
    private class Withdrawal(val id: Long, val busId: Int, val requestId: String, val fares: List<Fare>, val at: Long) {
        var status = "pending"
        var decidedAt: Long? = null
        var decidedBy: String? = null
        var note: String? = null
    }
    private class Stream(val grant: Grant) { val queue = LinkedBlockingQueue<String>() }

    private val random = SecureRandom()
    private val pool = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
    private var server: HttpServer? = null
    private var nextId = 1L
    private val routes = LinkedHashMap<Int, Route>()
    private val buses = LinkedHashMap<Int, Bus>()
    private var minVersionCode = 0
    private var downloadUrl: String? = null
    private val topups = HashMap<String, MutableList<Topup>>()
    private val accounts = HashMap<String, Account>()
    private val otps = HashMap<String, Otp>()
    private val grants = HashMap<String, Grant>()
    private val fares = LinkedHashMap<String, Fare>()
    private val withdrawals = ArrayList<Withdrawal>()
    private val streams = CopyOnWriteArrayList<Stream>()

    init {
        val path = System.getProperty("microbus.backend.data") ?: "stubs/backend-data.json"
        val data = JSONObject(File(path).readText())
        setPolicy(data.getJSONObject("update"))
        data.getJSONArray("routes").objects().forEach {
            routes[it.getInt("id")] = Route(it.getInt("id"), it.getString("name"), it.getInt("fareAmount"))
        }
        data.getJSONArray("buses").objects().forEach {
            buses[it.getInt("busId")] =
                Bus(it.getInt("busId"), it.getInt("routeId"), it.getString("driverPhone"), it.getString("busKeyHex"))
        }
        data.getJSONArray("passengers").objects().forEach { p ->
            val amounts = p.getJSONArray("topups")
            topups[p.getString("phone")] =
                MutableList(amounts.length()) { Topup(nextId++, amounts.getInt(it), System.currentTimeMillis()) }
        }
    }

    /** Starts the one server of this JVM unless it is listening; returns its URL. */
    fun start(): String = url.also { control(true) }

    /** Stops listening; the state stays, and [start] listens again. */
    fun stop() = control(false)

    /** The code the last request-otp made for [phone], which the SMS would carry. */
    fun lastOtp(phone: String): String = admin("GET", "/admin/otp/$phone").getString("otp")

    fun topup(phone: String, amount: Int): JSONObject =
        admin("POST", "/admin/topup", JSONObject().put("phone", phone).put("amount", amount))

    fun approveWithdrawal(id: Long, note: String? = null): JSONObject =
        admin("POST", "/admin/withdrawals/$id/approve", JSONObject().put("note", note))

    fun rejectWithdrawal(id: Long, note: String? = null): JSONObject =
        admin("POST", "/admin/withdrawals/$id/reject", JSONObject().put("note", note))

    fun revoke(phone: String): JSONObject = admin("POST", "/admin/revoke", JSONObject().put("phone", phone))

    fun setPolicy(minVersionCode: Int, downloadUrl: String?): JSONObject = admin(
        "POST", "/admin/policy", JSONObject().put("minVersionCode", minVersionCode).put("downloadUrl", downloadUrl),
    )

    /** Runs the stand-in as its own process; the port is the first argument, else the URL property's. */
    @JvmStatic
    fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty(URL_PROPERTY, "http://127.0.0.1:$it") }
        start()
        Thread.currentThread().join()
    }

    private fun control(on: Boolean) {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName("com.oblaria.microbus.stubs:type=BackendStub")
        if (!mbs.isRegistered(name)) {
            val listener = object : ListenerMBean { override fun listen(on: Boolean) = this@BackendStub.listen(on) }
            try {
                mbs.registerMBean(StandardMBean(listener, ListenerMBean::class.java), name)
            } catch (_: InstanceAlreadyExistsException) {
            }
        }
        try {
            mbs.invoke(name, "listen", arrayOf<Any>(on), arrayOf("boolean"))
        } catch (e: RuntimeMBeanException) {
            throw e.targetException
        }
    }

    @Synchronized
    private fun listen(on: Boolean) {
        if (on == (server != null)) return
        if (!on) {
            streams.forEach { it.queue.offer(CLOSE) }
            server?.stop(0)
            server = null
            println("backend stand-in stopped")
            return
        }
        val port = URI(url).port.takeIf { it > 0 } ?: 18080
        for (attempt in 1..20) {
            try {
                server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                    createContext("/") { handle(it) }
                    executor = pool
                    start()
                }
                break
            } catch (e: BindException) {
                if (attempt == 20) throw IllegalStateException("port $port is taken", e)
                Thread.sleep(100)
            }
        }
        println("backend stand-in listening on $url")
    }

    private fun admin(method: String, path: String, body: JSONObject? = null): JSONObject {
        start()
        val conn = URL(url.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream.use { it.readBytes().decodeToString() }
            check(code in 200..299) { "$method $path answered $code: $text" }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        try {
            if (ex.requestMethod == "GET" && path == "/v1/events") return events(ex)
            val text = ex.requestBody.readBytes().decodeToString()
            val body = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: JSONException) {
                throw Refusal(400, "badJson")
            }
            reply(ex, 200, synchronized(this) { dispatch(ex, "${ex.requestMethod} $path", body) })
        } catch (e: Refusal) {
            reply(ex, e.status, JSONObject().put("error", e.error))
        } catch (e: IOException) {
            ex.close()
        } catch (e: Exception) {
            e.printStackTrace()
            reply(ex, 500, JSONObject().put("error", "internal"))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.put("serverTime", System.currentTimeMillis()).toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange, call: String, body: JSONObject): JSONObject {
        val seg = call.split('/')
        val last = seg.last()
        return when (call) {
            "POST /v1/auth/request-otp" -> requestOtp(body.optString("phone"))
            "POST /v1/auth/verify-otp" -> verifyOtp(body.optString("phone"), body.optString("otp"))
            "POST /v1/auth/refresh" -> authJson(issue(caller(ex).phone))
            "GET /v1/auth/me" -> authJson(caller(ex))
            "POST /v1/auth/logout" -> JSONObject().put("ended", end(listOf(caller(ex))))
            "POST /v1/passenger/sync" -> passengerSync(own(caller(ex), body.optString("phone")), body)
            "GET /v1/driver/me/config" -> busOf(caller(ex)).let {
                JSONObject().put("routeId", it.routeId).put("vehicleId", it.busId)
                    .put("fareAmount", routes.getValue(it.routeId).fare).put("busKeyHex", it.keyHex)
            }
            "GET /v1/driver/me/withdrawals" -> busOf(caller(ex)).let { b ->
                val mine = withdrawals.filter { it.busId == b.busId }.reversed()
                JSONObject().put("pending", mine.firstOrNull { it.status == "pending" }?.json())
                    .put("withdrawals", JSONArray(mine.map { it.json() }))
            }
            "POST /v1/driver/sync" -> driverSync(busOf(caller(ex)), body)
            "POST /v1/withdraw/request" -> requestWithdrawal(busOf(caller(ex)), body.optString("clientRequestId"))
            "POST /v1/withdraw/cancel" -> busOf(caller(ex)).let { b ->
                val w = withdrawals.firstOrNull { it.id == body.optLong("withdrawalId") && it.busId == b.busId }
                close(w ?: throw Refusal(404, "notFound"), "cancelled", b.driverPhone, null)
            }
            "POST /admin/topup" -> addTopup(body.optString("phone"), body.optInt("amount"))
            "POST /admin/revoke" ->
                JSONObject().put("ended", end(grants.values.filter { it.phone == body.optString("phone") }, true))
            "POST /admin/policy" -> JSONObject().put("update", setPolicy(body))
            "GET /v1/passenger/$last" -> passenger(own(caller(ex), last))
            "GET /v1/driver/$last" -> busOf(caller(ex)).let {
                if (last.toIntOrNull() != it.busId) throw Refusal(403, "notYourBus")
                driverState(it)
            }
            "GET /admin/otp/$last" -> JSONObject().put("otp", (otps[last] ?: throw Refusal(404, "noCode")).code)
            "POST /admin/withdrawals/${seg.getOrNull(3)}/$last" -> {
                val w = withdrawals.firstOrNull { it.id.toString() == seg[3] } ?: throw Refusal(404, "notFound")
                val status = mapOf("approve" to "approved", "reject" to "rejected")[last]
                close(w, status ?: throw Refusal(404, "notFound"), "admin", body.optString("note").ifBlank { null })
            }
            else -> throw Refusal(404, "notFound")
        }
    }

    // ---- Auth ----

    private fun policy() = JSONObject().put("minVersionCode", minVersionCode).put("downloadUrl", downloadUrl)

    private fun setPolicy(j: JSONObject): JSONObject {
        minVersionCode = j.optInt("minVersionCode")
        downloadUrl = j.optString("downloadUrl").ifBlank { null }
        return policy().also { println("update policy: $it") }
    }

    private fun requestOtp(phone: String): JSONObject {
        if (!phone.matches(PHONE)) throw Refusal(400, "invalidPhone")
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[phone] = Otp(code, System.currentTimeMillis() + OTP_TTL_MS)
        println("OTP for $phone: $code")
        return JSONObject().put("update", policy())
    }

    private fun verifyOtp(phone: String, code: String): JSONObject {
        if (!phone.matches(PHONE) || !code.matches(Regex("\\d{6}"))) throw Refusal(400, "invalidCode")
        val otp = otps[phone]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: throw Refusal(401, "codeExpired")
        if (otp.wrong >= OTP_MAX_WRONG) throw Refusal(409, "codeLocked")
        if (otp.code != code) {
            otp.wrong++
            throw Refusal(401, "invalidCode")
        }
        otps.remove(phone)
        accounts.getOrPut(phone) { Account(phone, phone.takeLast(8).toInt(), ByteArray(32).also(random::nextBytes)) }
        return authJson(issue(phone))
    }

    private fun issue(phone: String): Grant {
        val token = ByteArray(32).also(random::nextBytes).hex()
        return Grant(token, phone, System.currentTimeMillis() + TOKEN_TTL_MS).also { grants[token] = it }
    }

    private fun caller(ex: HttpExchange): Grant {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val g = grants[token.orEmpty()]
        if (g == null || g.ended || g.expiresAt < System.currentTimeMillis()) throw Refusal(401, "unauthorized")
        return g
    }

    private fun own(g: Grant, phone: String): Account =
        if (phone == g.phone) accounts.getValue(phone) else throw Refusal(403, "notYourAccount")

    private fun busOf(g: Grant): Bus =
        buses.values.firstOrNull { it.driverPhone == g.phone } ?: throw Refusal(403, "notADriver")

    private fun authJson(g: Grant): JSONObject {
        val acct = accounts.getValue(g.phone)
        val bus = buses.values.firstOrNull { it.driverPhone == g.phone }
        val catalog = routes.values.map { r ->
            val vehicles = buses.values.filter { it.routeId == r.id }
                .map { JSONObject().put("routeId", r.id).put("vehicleId", it.busId).put("busKeyHex", it.keyHex) }
            JSONObject().put("id", r.id).put("name", r.name).put("fareAmount", r.fare)
                .put("vehicles", JSONArray(vehicles))
        }
        return JSONObject().put("token", g.token).put("expiresAt", g.expiresAt).put("phone", g.phone)
            .put("role", if (bus != null) "driver" else "passenger").put("busId", bus?.busId)
            .put("walletIdHex", "%08x".format(acct.walletId)).put("walletKeyHex", acct.walletKey.hex())
            .put("routes", JSONArray(catalog)).put("update", policy())
    }

    /** Ends the [ended] grants and closes their event streams, after a session_revoked event if [revoked]. */
    private fun end(ended: List<Grant>, revoked: Boolean = false): Int {
        ended.forEach { it.ended = true }
        streams.filter { it.grant in ended }.forEach {
            if (revoked) it.queue.offer(frame("session_revoked", JSONObject()))
            it.queue.offer(CLOSE)
        }
        return ended.size
    }

    // ---- Fares ----

    private fun balance(phone: String): JSONObject {
        val top = topups[phone].orEmpty().sumOf { it.amount }
        val mine = fares.values.filter { it.phone == phone }
        val confirmed = mine.filter { it.state == "confirmed" }.sumOf { it.p.fare }
        val provisional = mine.sumOf { it.p.fare } - confirmed
        return JSONObject().put("topups", top).put("debited", confirmed + provisional).put("provisional", provisional)
            .put("confirmed", confirmed).put("available", top - confirmed - provisional)
    }

    private fun passenger(acct: Account): JSONObject =
        JSONObject().put("phone", acct.phone).put("balance", balance(acct.phone))
            .put("topups", JSONArray(topups[acct.phone].orEmpty().map { it.json() }))
            .put("fares", JSONArray(fares.values.filter { it.phone == acct.phone }.map { it.json() }))

    private fun passengerSync(acct: Account, body: JSONObject): JSONObject {
        val payer = { raw: PaymentPacket ->
            acct.takeIf { raw.walletInt() == it.walletId } ?: throw Rejection("wrongWallet")
        }
        val results = packets(body).map { b64 ->
            settle(b64, payer) { f, new ->
                val status = if (new) "inserted" else if (f.byPassenger) "noop" else "confirmed"
                f.byPassenger = true
                entry(status, f)
            }
        }
        return JSONObject().put("results", JSONArray(results)).put("balance", balance(acct.phone))
    }

    private fun driverSync(bus: Bus, body: JSONObject): JSONObject {
        val results = packets(body).map { b64 ->
            val payer = { raw: PaymentPacket ->
                if (raw.routeId != bus.routeId || raw.vehicleId != bus.busId) throw Rejection("wrongVehicle")
                accounts.values.firstOrNull { it.walletId == raw.walletInt() } ?: throw Rejection("unknownWallet")
            }
            settle(b64, payer) { f, new ->
                val status = if (new) "provisional" else if (f.byDriver) "noop" else "matched"
                f.byDriver = true
                if (new) send(f.phone, "balance_changed", JSONObject().put("reason", "fare"))
                entry(status, f).put("walletIdHex", f.p.walletId.hex()).put("phoneLast4", f.phone.takeLast(4))
            }
        }
        return JSONObject().put("results", JSONArray(results))
    }

    private fun packets(body: JSONObject): List<String> {
        val arr = body.optJSONArray("packets") ?: throw Refusal(400, "missingPackets")
        return List(arr.length()) { arr.optString(it) }
    }

    /**
     * Decodes one packet, finds its payer with [payer], verifies its HMAC with the payer's wallet
     * key and checks route and fare against the catalog; then [record]s the fare (new, or as
     * recorded before). A refused packet gives a rejected entry.
     */
    private fun settle(b64: String, payer: (PaymentPacket) -> Account, record: (Fare, Boolean) -> JSONObject) = try {
        val bytes = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()?.takeIf { it.size == 20 }
            ?: throw Rejection("malformed")
        val acct = payer(PaymentPacket.decodeUnverified(bytes))
        val p = PaymentPacket.decode(acct.walletKey, bytes)
        val bus = buses[p.vehicleId]?.takeIf { it.routeId == p.routeId } ?: throw Rejection("unknownVehicle")
        if (p.fare != routes.getValue(bus.routeId).fare) throw Rejection("wrongFare")
        val key = "${p.walletId.hex()}-${p.timestampSeconds}-${p.routeId}-${p.vehicleId}"
        val old = fares[key]
        record(old ?: Fare(nextId++, acct.phone, p, System.currentTimeMillis()).also { fares[key] = it }, old == null)
    } catch (e: PacketParseException) {
        rejected(e.reason.name.replaceFirstChar { it.lowercase() })
    } catch (e: Rejection) {
        rejected(e.reason)
    }

    private fun rejected(reason: String) = JSONObject().put("status", "rejected").put("reason", reason)

    private fun entry(status: String, f: Fare) = JSONObject().put("status", status).put("state", f.state)
        .put("vehicleId", f.p.vehicleId).put("tsSeconds", f.p.timestampSeconds).put("amount", f.p.fare)

    private fun addTopup(phone: String, amount: Int): JSONObject {
        if (!phone.matches(PHONE) || amount <= 0) throw Refusal(400, "invalidTopup")
        val t = Topup(nextId++, amount, System.currentTimeMillis())
        topups.getOrPut(phone) { ArrayList() } += t
        send(phone, "balance_changed", JSONObject().put("reason", "topup"))
        return JSONObject().put("topup", t.json()).put("balance", balance(phone))
    }

    // ---- Driver and withdrawals ----

    private fun claimable(b: Bus) =
        fares.values.filter { it.byDriver && it.p.vehicleId == b.busId && it.withdrawalId == null }

    private fun driverState(b: Bus): JSONObject {
        val open = claimable(b)
        return JSONObject().put("busId", b.busId).put("routeId", b.routeId)
            .put("fareAmount", routes.getValue(b.routeId).fare)
            .put("totalClaimable", open.sumOf { it.p.fare }).put("claimableCount", open.size)
            .put("pendingWithdrawal", withdrawals.firstOrNull { it.busId == b.busId && it.status == "pending" }?.json())
    }

    private fun requestWithdrawal(b: Bus, requestId: String): JSONObject {
        if (requestId.isBlank()) throw Refusal(400, "missingClientRequestId")
        val mine = withdrawals.filter { it.busId == b.busId }
        mine.firstOrNull { it.requestId == requestId }?.let { return JSONObject().put("withdrawal", it.json()) }
        val now = System.currentTimeMillis()
        if (mine.any { it.status == "pending" }) throw Refusal(409, "withdrawalPending")
        if (mine.count { now - it.at < 60_000 } >= WITHDRAWALS_PER_MINUTE) throw Refusal(429, "tooManyRequests")
        val open = claimable(b).ifEmpty { throw Refusal(400, "noFaresToWithdraw") }
        val w = Withdrawal(nextId++, b.busId, requestId, open, now).also { withdrawals += it }
        open.forEach { it.withdrawalId = w.id }
        println("withdrawal ${w.id} requested for bus ${b.busId}: ${open.sumOf { it.p.fare }} (POST /admin/withdrawals/${w.id}/approve|reject)")
        return JSONObject().put("withdrawal", w.json())
    }

    /** Decides a pending withdrawal; the fares of one not approved become claimable again. */
    private fun close(w: Withdrawal, status: String, by: String, note: String?): JSONObject {
        if (w.status != "pending") throw Refusal(409, "notPending")
        w.status = status
        w.decidedAt = System.currentTimeMillis()
        w.decidedBy = by
        w.note = note
        if (status != "approved") w.fares.forEach { it.withdrawalId = null }
        val event = JSONObject().put("id", w.id).put("reason", status)
        send(buses.getValue(w.busId).driverPhone, "withdrawal_changed", event)
        return JSONObject().put("withdrawal", w.json())
    }

    // ---- Events (SSE) ----

    private fun frame(event: String, data: JSONObject) = "event: $event\ndata: $data\n\n"

    private fun send(phone: String, event: String, data: JSONObject) =
        streams.filter { it.grant.phone == phone }.forEach { it.queue.offer(frame(event, data)) }

    private fun events(ex: HttpExchange) {
        val stream = synchronized(this) { Stream(caller(ex)).also { streams += it } }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            var next: String? = ": connected\n\n"
            while (next != CLOSE) {
                ex.responseBody.write((next ?: ": heartbeat\n\n").toByteArray())
                ex.responseBody.flush()
                next = stream.queue.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS)
            }
        } catch (_: IOException) {
        } finally {
            streams -= stream
            ex.close()
        }
    }

    // ---- JSON ----

    private fun Topup.json() = JSONObject().put("id", id).put("amount", amount).put("createdAt", createdAt)

    private fun Fare.json() = JSONObject().put("id", id).put("routeId", p.routeId).put("vehicleId", p.vehicleId)
        .put("amount", p.fare).put("tsSeconds", p.timestampSeconds).put("state", state).put("createdAt", createdAt)

    private fun Withdrawal.json() = JSONObject().put("id", id).put("busId", busId)
        .put("totalAmount", fares.sumOf { it.p.fare }).put("fareCount", fares.size).put("status", status)
        .put("requestedAt", at).put("decidedAt", decidedAt).put("decidedBy", decidedBy).put("decisionNote", note)

    private fun PaymentPacket.walletInt() = ByteBuffer.wrap(walletId).int

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}
