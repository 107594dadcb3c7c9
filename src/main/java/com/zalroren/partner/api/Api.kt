/*
 * All requests go through call. It joins base and the path, runs the blocking send on the IO
 * dispatcher and turns the status and raw body into a JSONObject or an exception. A 401 goes to
 * refreshed, which holds a mutex kept in the companion object. Because every Api instance shares
 * that mutex, several screens hitting 401 at once lead to a single refresh request. bytes uses the
 * same send, but it returns null instead of throwing and decides for each URL whether the access
 * token goes along.
 */
package com.zalroren.partner.api

import android.content.Context
import com.zalroren.partner.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * The backend client: JSON over HttpURLConnection on Dispatchers.IO. Answers look like
 * {"data": …, "message": …}. getData/getList hand back the data field; the writes hand back the
 * whole answer. A 401 refreshes the tokens once and retries; a failed refresh throws [SignedOut].
 * Any other failure throws [ApiError] with the server's message when it sent one.
 */
class Api(context: Context) {

    /**
     * Each Api builds its own Session from the given context; call and refreshed read the tokens
     * through it for every request.
     */
    private val session = Session(context)

    /** The data object; a missing query value (null) is left out. */
    suspend fun getData(path: String, query: Map<String, Any?> = emptyMap()): JSONObject =
        call("GET", path + qs(path, query)).optJSONObject("data")
            ?: throw ApiError("Unexpected answer from the server")

    /** The data array; a missing query value (null) is left out. */
    suspend fun getList(path: String, query: Map<String, Any?> = emptyMap()): JSONArray =
        call("GET", path + qs(path, query)).optJSONArray("data")
            ?: throw ApiError("Unexpected answer from the server")

    /** Without a body, an empty one goes (Content-Length 0). */
    suspend fun post(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject =
        if (body == null) call("POST", path, ByteArray(0), null, headers) else call("POST", path, json(body), JSON, headers)

    suspend fun patch(path: String, body: JSONObject): JSONObject = call("PATCH", path, json(body), JSON)

    suspend fun put(path: String, body: JSONObject): JSONObject = call("PUT", path, json(body), JSON)

    /**
     * No body is passed, so send sets neither doOutput nor a Content-Type.
     */
    suspend fun delete(path: String): JSONObject = call("DELETE", path)

    /** One file as multipart/form-data under [field]. */
    suspend fun upload(path: String, field: String, bytes: ByteArray, mime: String, filename: String): JSONObject {
        // A random boundary per upload keeps it apart from any earlier request. The field name and
        // filename go into the part header as they are.
        val boundary = "partner-" + UUID.randomUUID()
        val body = ByteArrayOutputStream().apply {
            write(("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$filename\"\r\n" +
                "Content-Type: $mime\r\n\r\n").toByteArray())
            write(bytes)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        // The Content-Type carries the same boundary that frames the part, so the server can split
        // the body.
        return call("POST", path, body, "multipart/form-data; boundary=$boundary")
    }

    /**
     * Raw bytes of an absolute URL, or of a relative one on the base; null on any failure. The
     * token goes only to the base host.
     */
    suspend fun bytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val full = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(url)) url else base + "/" + url.removePrefix("/")
        val token = session.accessToken.takeIf { full.startsWith("$base/") }
        // runCatching also absorbs the ApiError that send throws when the server can't be reached.
        // Non-2xx answers become null as well.
        runCatching { send("GET", full, null, null, emptyMap(), token) }.getOrNull()
            ?.takeIf { it.first in 200..299 }?.second
    }

    private suspend fun call(
        method: String, path: String, body: ByteArray? = null, type: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // The token is read before sending, so refreshed can tell whether another caller replaced
        // it in the meantime.
        val token = session.accessToken
        var res = send(method, base + path, body, type, headers, token)
        // Without a refresh token there is no session to renew (e.g. a wrong code at sign-in).
        if (res.first == 401 && session.refreshToken != null) {
            // The token used for this attempt is passed along. If a concurrent refresh already
            // stored a new one, refreshed returns true without calling the server.
            if (!refreshed(token)) throw SignedOut()
            res = send(method, base + path, body, type, headers, session.accessToken)
            // A 401 after a successful refresh is not retried again. That keeps the loop to one
            // refresh per call.
            if (res.first == 401) throw SignedOut()
        }
        val (status, raw) = res
        // A body that isn't JSON, such as an HTML error page, gives null here rather than an
        // exception.
        val answer = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
        // Any status from 400 up throws. With no JSON message, a 502 with an HTML body reads
        // "Request failed (502)".
        if (status >= 400) throw ApiError(answer?.opt("message") as? String ?: "Request failed ($status)", status)
        // A 2xx with an empty or non-JSON body becomes an empty object. getData and getList then
        // throw because "data" is missing.
        answer ?: JSONObject()
    }

    /**
     * One refresh at a time: a caller whose token was already replaced by another one's refresh
     * just retries with the new token.
     */
    private suspend fun refreshed(used: String?): Boolean = refreshing.withLock {
        // This runs after the lock is taken. If the stored token no longer equals the one that
        // failed, a refresh happened while this caller was waiting.
        if (session.accessToken != used) return@withLock true
        val refresh = session.refreshToken ?: return@withLock false
        // The refresh request carries no Authorization header; only the refresh token in the body
        // identifies the session.
        val (status, raw) = send("POST", "$base$REFRESH", json(JSONObject().put("refresh_token", refresh)), JSON, emptyMap(), null)
        val answer = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
        // The new tokens are accepted either under "data" or at the top level of the answer.
        val d = answer?.optJSONObject("data") ?: answer
        val access = d?.opt("access_token") as? String
        // Nothing is stored unless the status is 2xx and a non-blank access token came back.
        // Otherwise call throws SignedOut.
        if (status !in 200..299 || access.isNullOrBlank()) return@withLock false
        // The refresh token is replaced only when a non-blank one came back. Otherwise the old one
        // stays for the next refresh.
        session.accessToken = access
        (d?.opt("refresh_token") as? String)?.takeIf { it.isNotBlank() }?.let { session.refreshToken = it }
        true
    }

    /** Blocking; the status and body (the error body for 4xx/5xx). Unreachable → ApiError(…, 0). */
    private fun send(
        method: String, url: String, body: ByteArray?, type: String?,
        headers: Map<String, String>, token: String?,
    ): Pair<Int, ByteArray> = try {
        // Timeouts are in milliseconds: 15 s to connect and 60 s to read.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000
            verb(method)
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            type?.let { setRequestProperty("Content-Type", it) }
            // Extra headers are applied last, so they override Accept, Authorization or
            // Content-Type set above.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            // Any non-null body, even an empty array, turns on output. That is how post without a
            // body still sends Content-Length 0.
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
            val status = c.responseCode
            // errorStream can be null, for example on an error with no body. Both streams fall
            // back to an empty array.
            status to ((if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0))
        } finally { c.disconnect() }
    } catch (e: IOException) {
        // Only IOException is turned into ApiError here. Since ProtocolException is an
        // IOException, one thrown outside verb would also end up here.
        throw ApiError("Can't reach the server. Check the internet and try again.")
    }

    /**
     * Android's HttpURLConnection takes PATCH; the JVM's (tests, local runs) refuses it, so there
     * it goes as POST with the method in X-HTTP-Method-Override.
     */
    private fun HttpURLConnection.verb(method: String) {
        // Only the ProtocolException from an unsupported method is caught. The override header
        // then names the real method for the server.
        try { requestMethod = method } catch (e: ProtocolException) {
            requestMethod = "POST"; setRequestProperty("X-HTTP-Method-Override", method)
        }
    }

    /**
     * Null values are dropped and the rest are URL-encoded. With path "/x?a=1" and query {b=2,
     * c=null}, the result is "&b=2". With an empty or all-null query, it is "".
     */
    private fun qs(path: String, q: Map<String, Any?>): String =
        q.filterValues { it != null }.entries
            .joinToString("&") { (k, v) -> enc(k) + "=" + enc(v.toString()) }
            .let { if (it.isEmpty()) "" else (if ('?' in path) "&" else "?") + it }

    /**
     * URLEncoder writes spaces as "+", which is form encoding and applies to keys as well as
     * values.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun json(o: JSONObject) = o.toString().toByteArray(Charsets.UTF_8)

    companion object {
        /** The production backend, the host AgreementActivity resolves agreement URLs against. */
        private const val DEFAULT = "https://app.finance-partner.example"
        // Every JSON body is sent as UTF-8, and json() encodes with the same charset.
        private const val JSON = "application/json; charset=utf-8"
        private const val REFRESH = "/api/auth/refresh"
        // Kept in the companion object so it is shared by every Api instance, not one per screen.
        private val refreshing = Mutex()

        /** The JVM property api.base (tests, local runs) wins over [DEFAULT]. */
        val base: String get() = (System.getProperty("api.base")?.takeIf { it.isNotBlank() } ?: DEFAULT).trimEnd('/')
    }
}
