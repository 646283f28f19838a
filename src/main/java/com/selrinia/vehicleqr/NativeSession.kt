package com.selrinia.vehicleqr

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Native Manager shares the browser session: every request carries the stored
 * session cookie and CSRF token, both kept in one shared cookie jar.
 */
class NativeSession(context: Context, private val baseUrl: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences("selrinia", Context.MODE_PRIVATE)

    private var csrfToken: String?
        get() = prefs.getString("", null)
        set(value) = prefs.edit().putString("", value).apply()

    private var cookies: String?
        get() = prefs.getString("session_cookie", null)
        set(value) = prefs.edit().putString("session_cookie", value).apply()

    fun hasSession(): Boolean = !cookies.isNullOrBlank()

    fun cookieHeader(): String = cookies.orEmpty()

    fun clear() {
        prefs.edit()
            .remove("session_cookie")
            .remove("")
            .apply()
        csrfToken = null
        cookies = null
    }

    fun request(method: String, path: String, params: Map<String, String> = emptyMap()): JSONObject? = runCatching {
        execute(method, path, params, allowRetry = true)
    }.getOrNull()

    private fun execute(method: String, path: String, params: Map<String, String>, allowRetry: Boolean): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            setRequestProperty("X-Selrinia-App-Version", "2.3")
            cookies?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            csrfToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("X-CSRF-TOKEN", it)
                setRequestProperty("X-XSRF-TOKEN", it)
            }
        }

        if (method != "GET") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val body = LinkedHashMap(params)
            // The form body also carries the CSRF token unless the caller supplied one.
            csrfToken?.let { body.putIfAbsent("_token", it) }
            conn.outputStream.use { it.write(formEncode(body).toByteArray(Charsets.UTF_8)) }
        }

        val code = conn.responseCode
        captureCookies(conn)
        val stream = if (code in 200..399) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()

        // On HTTP 419 fetch a fresh token once and replay the request.
        if (code == 419 && allowRetry) {
            bootstrap()
            return execute(method, path, params, allowRetry = false)
        }
        if (text.isBlank()) {
            return JSONObject().put("ok", code in 200..399)
        }
        return try {
            JSONObject(text)
        } catch (_: Throwable) {
            // A body that is not JSON is reported as a failed call with the HTTP status.
            JSONObject().put("ok", false).put("message", "Server returned HTTP $code")
        }
    }

    fun bootstrap(): JSONObject? = runCatching {
        val start = execute("GET", "/owner/api/auth/start", emptyMap(), allowRetry = false)
        start.optString("csrf_token").takeIf { it.isNotBlank() }?.let { csrfToken = it }
        start
    }.getOrNull()

    private fun captureCookies(conn: HttpURLConnection) {
        val headers = conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"] ?: return
        // Keep stored cookies the server did not send this round trip;
        // a refreshed name overrides the stored value.
        val merged = LinkedHashMap<String, String>()
        cookies?.split(';')?.forEach { existing ->
            val parts = existing.trim().split('=', limit = 2)
            if (parts.size == 2) merged[parts[0]] = parts[1]
        }
        headers.forEach { header ->
            val pair = header.substringBefore(';').split('=', limit = 2)
            if (pair.size == 2) merged[pair[0]] = pair[1]
        }
        cookies = merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
        // Keep the CSRF token in step with the cookie the server sets.
        merged["XSRF-TOKEN"]?.let { csrfToken = Uri.decode(it) }
    }

    private fun formEncode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
}
