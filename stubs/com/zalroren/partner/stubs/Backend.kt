// Stand-in for the app's backend: the /api server (auth, device finance, device agent, retailer),
// the file host behind uploaded images (/files/<id>) and the update server (/agent/…). It also plays
// the SMS gateway (codes are printed) and the customers' phones (commands are acknowledged as they
// are polled). Everything is kept in memory, seeded from stubs/seed.json.
package com.zalroren.partner.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer with an HTTP status of 400 or more and {"message": …}. */
class Fail(val status: Int, message: String) : Exception(message)

/** {"data": data, "message": message} with [status]. */
class Reply(val data: Any?, val message: String? = null, val status: Int = 200)

/** Raw bytes (files, the update server). */
class Raw(val bytes: ByteArray, val type: String)

/** Who may call a route: anyone, any signed-in user, the admin only, shops only. */
enum class Who { OPEN, ANY, ADMIN, RETAILER }

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

class Req(val ex: HttpExchange, val method: String, val path: String, val query: Map<String, String>, val body: ByteArray) {
    var params: List<String> = emptyList()
    var user: JSONObject? = null
    val me: JSONObject get() = user!!
    val isAdmin: Boolean get() = user?.optString("role") == "admin"
    operator fun get(i: Int) = params[i]
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val json: JSONObject by lazy {
        if (body.isEmpty()) JSONObject()
        else runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { throw Fail(400, "The body is not JSON") }
    }

    /** A trimmed, non-blank string from the JSON body. */
    fun str(k: String): String? = json.s(k)?.trim()?.takeIf { it.isNotEmpty() }
    fun num(k: String): Double? = if (json.isNull(k)) null else json.optDouble(k).takeIf { !it.isNaN() }
    fun int(k: String): Int? = num(k)?.toInt()

    /** The parts of a multipart/form-data body, by field name. */
    val parts: Map<String, Part> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(header("Content-Type") ?: "")?.groupValues?.get(1)
            ?: throw Fail(400, "Send the file as multipart/form-data")
        // ISO-8859-1 maps bytes to chars one to one, so the file bytes come back unchanged.
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).mapNotNull { chunk ->
            if (!chunk.contains("\r\n\r\n")) return@mapNotNull null
            val head = chunk.substringBefore("\r\n\r\n")
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to Part(name, Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim(),
                content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    /** The uploaded file: the [field] part, else the first part with a file name. */
    fun file(field: String = "image"): Part =
        parts[field] ?: parts.values.firstOrNull { it.filename != null } ?: throw Fail(400, "No file in the upload")
}

// ── JSON helpers ──────────────────────────────────────────────────────────────────────────────

/** A string value; null when missing, JSON null or empty. */
fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
val JSONObject.id: String get() = getString("id")

/** Lists and maps become JSON arrays and objects; null values are left out. */
fun json(v: Any?): Any? = when (v) {
    is Collection<*> -> JSONArray().apply { v.forEach { put(json(it)) } }
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> json(x)?.let { put(k.toString(), it) } } }
    else -> v
}

fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> json(v)?.let { put(k, it) } } }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun JSONObject.copy() = JSONObject(toString())

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun ago(days: Double): String = Instant.now().minusSeconds((days * 86400).toLong()).truncatedTo(ChronoUnit.SECONDS).toString()
val today: LocalDate get() = LocalDate.now()

class Backend private constructor(seed: JSONObject) {
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    // The stored data: plain JSON records as the seed lays them out (see stubs/seed.json).
    val users = seed.getJSONArray("users").objects().toMutableList()
    val customers = seed.getJSONArray("customers").objects().toMutableList()
    val devices = seed.getJSONArray("devices").objects().toMutableList()
    val alerts = seed.getJSONArray("alerts").objects().toMutableList()
    val ledger = seed.getJSONArray("ledger").objects().toMutableList()
    val keyRequests = seed.getJSONArray("keyRequests").objects().toMutableList()
    val paymentMethods = seed.getJSONArray("paymentMethods").objects().toMutableList()
    val messages = seed.getJSONArray("messages").objects().toMutableList()
    val videos = seed.getJSONArray("videos").objects().toMutableList()
    val pushTokens = mutableMapOf<String, String>()
    var support: JSONObject = seed.getJSONObject("support")
    val company: JSONObject = seed.getJSONObject("company")
    val terms: JSONObject = seed.getJSONObject("terms")
    var agent: JSONObject = seed.getJSONObject("agent")
    /** Test switches: serve an APK that does not match its checksum; leave the checksum out of the manifest. */
    var damaged = false
    var unsigned = false
    internal val appsTemplate = seed.getJSONArray("apps")
    internal val files = HashMap<String, Raw>()

    private class Token(val userId: String, var expires: Long, val refresh: String?)
    private class Otp(val code: String, val expires: Long, var tries: Int = 0)
    private val otps = HashMap<String, Otp>()
    private val lastCodes = HashMap<String, String>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, Token>()
    private val random = SecureRandom()
    private var seq = 100
    private class Route(val method: String, val regex: Regex, val who: Who, val handle: (Req) -> Any?)
    private val routes = mutableListOf<Route>()

    init {
        hydrate()
        authRoutes()
        financeRoutes()
        retailerRoutes()
        route("GET", "/files/{}", Who.OPEN) { files[it[0]] ?: throw Fail(404, "No such file") }
        route("GET", "/agent/partner-latest.json", Who.OPEN) { Raw(manifest().toString().toByteArray(), "application/json") }
        route("GET", "/agent/partner.apk", Who.OPEN) { Raw(apk("partner") + (if (damaged) "!" else "").toByteArray(), APK) }
        route("GET", "/agent/agent.apk", Who.OPEN) { Raw(apk("agent"), APK) }
    }

    // ── Public helpers for tests ──────────────────────────────────────────────────────────────

    /** The last code sent to [phone] (10 digits), or null. */
    fun lastOtp(phone: String): String? = synchronized(this) { lastCodes[phone.filter(Char::isDigit).takeLast(10)] }

    /** Makes every access token stale (the next call answers 401); with [refreshToo], refresh tokens as well. */
    fun expireTokens(refreshToo: Boolean = false) = synchronized(this) {
        access.values.forEach { it.expires = 0 }
        if (refreshToo) refresh.values.forEach { it.expires = 0 }
    }

    /** Signs [phone] in without a code: the same data the verify call answers. */
    fun signIn(phone: String): JSONObject = synchronized(this) { issue(userByPhone(phone) ?: throw Fail(404, "Unknown number")) }

    /** Publishes another agent release on the update server. */
    fun publish(versionCode: Int, versionName: String) =
        synchronized(this) { agent = obj("versionCode" to versionCode, "versionName" to versionName) }

    fun stop() { server.stop(0); pool.shutdownNow() }

    // ── Routing ───────────────────────────────────────────────────────────────────────────────

    /** [pattern] is a path whose `{}` parts are captured into the request's params. */
    internal fun route(method: String, pattern: String, who: Who = Who.ANY, handle: (Req) -> Any?) {
        routes += Route(method, Regex(pattern.replace(".", "\\.").replace("{}", "([^/]+)")), who, handle)
    }

    internal fun nextId(prefix: String) = "$prefix-${++seq}"
    internal fun user(id: String?) = users.firstOrNull { it.id == id }
    internal fun userByPhone(phone: String) = users.firstOrNull { it.s("phone") == phone.filter(Char::isDigit).takeLast(10) }
    internal fun customer(id: String?) = customers.firstOrNull { it.id == id }

    /** Keeps the bytes and answers the URL they are served at. */
    internal fun storeFile(p: Part): String {
        if (p.bytes.isEmpty()) throw Fail(400, "The file is empty")
        if (p.bytes.size > 10 shl 20) throw Fail(413, "The file is over 10 MB")
        val id = nextId("f")
        files[id] = Raw(p.bytes, p.type ?: "application/octet-stream")
        return "$base/files/$id"
    }

    private fun serve(ex: HttpExchange) {
        val method = (ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod).uppercase()
        val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val req = Req(ex, method, path, query, ex.requestBody.readBytes())
        // One request at a time: handlers and the serialising of their answers see a still store.
        val (status, type, bytes) = synchronized(this) {
            val reply: Any? = try {
                val matching = routes.filter { it.regex.matches(path) }
                if (matching.isEmpty()) throw Fail(404, "No such path: $path")
                val route = matching.firstOrNull { it.method == method } ?: throw Fail(405, "$method is not allowed on $path")
                req.params = route.regex.matchEntire(path)!!.groupValues.drop(1)
                if (route.who != Who.OPEN) req.user = authenticate(req)
                if (route.who == Who.ADMIN && !req.isAdmin) throw Fail(403, "Only Acme's admin can do this")
                if (route.who == Who.RETAILER && req.isAdmin) throw Fail(403, "Only a shop can do this")
                route.handle(req)
            } catch (f: Fail) {
                Reply(null, f.message, f.status)
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(null, "Server error: $e", 500)
            }
            when (reply) {
                is Raw -> Triple(200, reply.type, reply.bytes)
                is Reply -> Triple(reply.status, JSON, (if (reply.status >= 400) obj("message" to reply.message)
                    else obj("data" to (json(reply.data) ?: JSONObject.NULL), "message" to reply.message)).toString().toByteArray())
                else -> Triple(200, JSON, obj("data" to (json(reply) ?: JSONObject.NULL)).toString().toByteArray())
            }
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ── Auth: codes by SMS, access and refresh tokens ─────────────────────────────────────────

    private fun token() = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    private fun authenticate(req: Req): JSONObject {
        val bearer = req.header("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw Fail(401, "Sign in first")
        val t = access[bearer] ?: throw Fail(401, "Your session has ended. Sign in again.")
        if (t.expires < System.currentTimeMillis()) throw Fail(401, "Your session expired")
        return user(t.userId)?.takeIf { it.optBoolean("active", true) } ?: throw Fail(401, "This account is not active")
    }

    private fun issue(u: JSONObject): JSONObject {
        if (!u.optBoolean("active", true)) throw Fail(403, "This shop is suspended. Call Acme to reactivate it.")
        val r = token(); val a = token(); val t = System.currentTimeMillis()
        refresh[r] = Token(u.id, t + REFRESH_MS, null)
        access[a] = Token(u.id, t + ACCESS_MS, r)
        u.put("lastLogin", now())
        return obj("access_token" to a, "refresh_token" to r, "token_type" to "Bearer", "expires_in" to ACCESS_MS / 1000,
            "role" to u.s("role"), "name" to u.s("name"), "shopName" to u.s("shopName"), "userId" to u.id)
    }

    /** Ends every session of [userId] (suspension), or the one session of [refreshToken] (sign-out). */
    internal fun revoke(userId: String? = null, refreshToken: String? = null) {
        refresh.entries.removeIf { (k, t) -> t.userId == userId || k == refreshToken }
        access.values.removeIf { t -> t.userId == userId || (refreshToken != null && t.refresh == refreshToken) }
    }

    private fun authRoutes() {
        route("POST", "/api/auth/otp/send", Who.OPEN) { req ->
            val phone = (req.str("phone") ?: "").filter(Char::isDigit).takeLast(10)
            if (!phone.matches(Regex("[6-9]\\d{9}"))) throw Fail(400, "Enter a 10-digit mobile number")
            val u = userByPhone(phone) ?: throw Fail(404, "This number is not registered with Acme. Ask Acme to add your shop.")
            if (!u.optBoolean("active", true)) throw Fail(403, "This shop is suspended. Call Acme to reactivate it.")
            val code = (1..6).map { random.nextInt(10) }.joinToString("")
            otps[phone] = Otp(code, System.currentTimeMillis() + 10 * 60_000)
            lastCodes[phone] = code
            println("OTP for $phone: $code")
            Reply(obj("phone" to phone, "expiresInSeconds" to 600), "Code sent to ******${phone.takeLast(4)}")
        }
        route("POST", "/api/auth/otp/verify", Who.OPEN) { req ->
            val phone = (req.str("phone") ?: "").filter(Char::isDigit).takeLast(10)
            val otp = otps[phone] ?: throw Fail(400, "Ask for a code first")
            if (otp.expires < System.currentTimeMillis()) { otps.remove(phone); throw Fail(400, "That code has expired. Send a new one.") }
            if (req.str("code") != otp.code) {
                if (++otp.tries >= 5) otps.remove(phone)
                throw Fail(400, if (otp.tries >= 5) "Too many wrong codes. Send a new one." else "That code is not right")
            }
            otps.remove(phone)
            Reply(issue(userByPhone(phone) ?: throw Fail(404, "This number is not registered with Acme")), "Signed in")
        }
        route("POST", "/api/auth/refresh", Who.OPEN) { req ->
            val old = req.str("refresh_token") ?: throw Fail(401, "Sign in again")
            val t = refresh[old]?.takeIf { it.expires > System.currentTimeMillis() }
                ?: throw Fail(401, "Your session has ended. Sign in again.")
            val u = user(t.userId)?.takeIf { it.optBoolean("active", true) } ?: throw Fail(401, "This account is not active")
            revoke(refreshToken = old)
            val d = issue(u)
            Reply(obj("access_token" to d.s("access_token"), "refresh_token" to d.s("refresh_token"), "expires_in" to ACCESS_MS / 1000))
        }
        route("POST", "/api/retailer/logout") { req ->
            req.str("refresh_token")?.takeIf { refresh[it]?.userId == req.me.id }?.let { revoke(refreshToken = it) }
            Reply(null, "Signed out")
        }
    }

    // ── Update server ─────────────────────────────────────────────────────────────────────────

    /** A few bytes that stand for the APK: a zip signature and the release. */
    private fun apk(which: String) =
        ("PK\u0003\u0004acme-$which-${agent.optString("versionName")}-${agent.optInt("versionCode")}").toByteArray()

    internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun manifest(): JSONObject = agent.copy().put("sha256", if (unsigned) null else sha256(apk("partner")))
        .put("url", "$base/agent/partner.apk").put("size", apk("partner").size)

    // ── Seed: dates relative to today, the generated key ledger ───────────────────────────────

    private fun hydrate() {
        devices.forEach { d ->
            val n = d.optInt("instalments"); val paid = d.optInt("paidInstalments"); val emi = d.optDouble("emi")
            val next = today.plusDays(d.optLong("nextDueInDays"))
            d.put("schedule", json((1..n).map { next.plusMonths((it - paid - 1).toLong()).toString() }))
            d.put("paidAmount", paid * emi)
            d.put("createdAt", ago(d.optDouble("financedDaysAgo", 30.0)))
            d.put("payments", json((1..paid).map { i ->
                obj("id" to nextId("pay"), "amount" to emi, "payment_method" to "cash", "instalment_no" to i,
                    "at" to next.plusMonths((i - paid - 1).toLong()).toString() + "T10:00:00Z")
            }))
            d.put("apps", appsTemplate.copyArray()).put("commands", JSONArray())
            d.optJSONObject("location")?.let { it.put("at", ago(it.optDouble("minutesAgo") / 1440)).remove("minutesAgo") }
            d.put("lastSeen", ago(d.optDouble("lastSeenHoursAgo", 1.0) / 24))
            listOf("paidInstalments", "nextDueInDays", "financedDaysAgo", "lastSeenHoursAgo").forEach { d.remove(it) }
            if (user(d.s("retailerId"))?.s("role") == "retailer")
                ledger += obj("retailerId" to d.s("retailerId"), "delta" to -1, "reason" to "phone_financed",
                    "note" to "${d.s("brand")} ${d.s("model")}", "created_at" to d.s("createdAt"))
        }
        fun dated(list: List<JSONObject>, from: String, to: String, perDay: Double = 1.0) = list.forEach { o ->
            if (o.has(from)) { o.put(to, ago(o.optDouble(from) / perDay)); o.remove(from) }
        }
        dated(ledger, "daysAgo", "created_at"); dated(keyRequests, "daysAgo", "created_at")
        dated(keyRequests, "decidedDaysAgo", "decided_at"); dated(messages, "daysAgo", "created_at")
        dated(messages, "repliedDaysAgo", "replied_at"); dated(videos, "daysAgo", "created_at")
        dated(alerts, "hoursAgo", "at", 24.0); dated(users, "lastLoginDaysAgo", "lastLogin")
        dated(customers, "daysAgo", "created_at")
        ledger.sortBy { it.s("created_at") }
        ledger.groupBy { it.s("retailerId") }.values.forEach { entries ->
            var balance = 0
            entries.forEach { balance += it.optInt("delta"); it.put("balance_after", balance).put("id", it.s("id") ?: nextId("kl")) }
        }
    }

    private fun JSONArray.copyArray() = JSONArray(toString())

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val APK = "application/vnd.android.package-archive"
        private const val ACCESS_MS = 30 * 60_000L
        private const val REFRESH_MS = 30 * 86_400_000L

        /** Loads the seed (system property stubs.seed, else stubs/seed.json, else seed.json on the class path) and listens on 127.0.0.1. */
        fun start(port: Int = 0): Backend {
            val text = File(System.getProperty("stubs.seed") ?: "stubs/seed.json").takeIf { it.isFile }?.readText()
                ?: Backend::class.java.getResource("/seed.json")?.readText()
                ?: error("stubs/seed.json not found (run from the project root or set -Dstubs.seed)")
            val b = Backend(JSONObject(text))
            b.pool = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            b.server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
                createContext("/") { ex -> try { b.serve(ex) } finally { ex.close() } }
                executor = b.pool
                start()
            }
            return b
        }

        /** Runs on its own: `Backend [port]` (default 8080) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val b = start(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend listening on ${b.base}; sign in with: " + b.users.joinToString { "${it.s("phone")} (${it.s("shopName")})" })
            Thread.currentThread().join()
        }
    }
}
