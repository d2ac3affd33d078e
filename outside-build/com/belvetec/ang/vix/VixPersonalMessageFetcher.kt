/*
 * Fetches one message with an authenticated GET through HttpUtil's proxy connection and parses the
 * JSON reply into a Message value. fetch reads the token from VixAuthState first and returns null
 * without any request when it is missing or blank. A non-200 status, an empty or literal null
 * reply, a missing or blank body field, or any thrown error also yields null, so callers only need
 * a null check. The connection is disconnected in the finally block whenever one was created.
 */
package com.belvetec.ang.vix

import android.util.Log
import com.belvetec.ang.util.HttpUtil
import java.net.HttpURLConnection
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Fetches the personal message for the signed-in user.
 */
object VixPersonalMessageFetcher {

    private const val TAG = "VixPersonalMessage"
    private const val URL_BASE = "https://messages.example/api/personal-message"
    private const val TIMEOUT_MS = 8_000

    data class Message(
        val body: String,
        val ttlDays: Int,
        val dismissOnVersion: String?,
        val createdAt: String,
        val expiresAt: String?,
    )

    /** Returns the current message, or null when there is none or the request fails. */
    fun fetch(): Message? {
        val jwt = VixAuthState.jwt() ?: return null
        if (jwt.isBlank()) return null
        var conn: HttpURLConnection? = null
        return try {
            val url = "$URL_BASE?app_version=${URLEncoder.encode("4.48", "UTF-8")}"
            // A null connection also makes fetch return null, and the finally block then has
            // nothing to disconnect.
            conn = HttpUtil.createProxyConnection(url, 0, TIMEOUT_MS, TIMEOUT_MS)
                ?: return null
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $jwt")
            conn.setRequestProperty("User-agent", "v2rayNG/4.48")
            conn.connect()
            if (conn.responseCode != 200) {
                Log.w(TAG, "non-200: ${conn.responseCode}")
                return null
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // A reply that trims to the text null counts as no message and is not logged as a
            // failure.
            if (text.isBlank() || text.trim() == "null") return null
            val obj = JSONObject(text)
            // The isNull guard stops a JSON null body from becoming text, and trimming turns a
            // whitespace-only body into empty, which returns null.
            val body = (if (obj.isNull("body")) "" else obj.optString("body", "")).trim()
            if (body.isEmpty()) return null
            Message(
                body = body,
                ttlDays = obj.optInt("ttl_days", 2),
                // An explicit JSON null reads as absent, not as the text "null".
                dismissOnVersion = if (obj.isNull("dismiss_on_version")) null else obj.optString("dismiss_on_version", "").ifEmpty { null },
                createdAt = if (obj.isNull("created_at")) "" else obj.optString("created_at", ""),
                expiresAt = if (obj.isNull("expires_at")) null else obj.optString("expires_at", "").ifEmpty { null },
            )
        } catch (t: Throwable) {
            // Catching Throwable makes I/O errors and JSON parse errors both end in null.
            Log.w(TAG, "fetch failed", t)
            null
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the value already
            // chosen.
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }
}
