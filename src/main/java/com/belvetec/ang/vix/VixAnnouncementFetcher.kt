/*
 * Fetches the latest announcement as JSON, drops it when its id or body is missing or its expiry
 * has passed, and keeps the id of the last shown one in settings. A caller runs fetch, checks the
 * result with shouldShow, and calls markShown after display so the same id is not offered again.
 */
package com.belvetec.ang.vix

import android.util.Log
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.HttpUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object VixAnnouncementFetcher {

    data class Announcement(
        val id: String,
        val title: String,
        val body: String,
        val validUntil: String,
        val type: String
    )

    private const val URL_BASE = "https://news-service.example/api/announcements/latest"
    private const val TAG = "VixAnnouncement"

    private const val KEY_LAST_SHOWN_ID = "vix_announcement_last_shown_id"

    fun fetch(): Announcement? {
        return try {
            val url = "$URL_BASE?app_version=4.48"
            val body = HttpUtil.getUrlContentWithUserAgent(url, null)
            // A blank reply or a JSON literal null means there is no announcement. Any other text
            // that is not a JSON object throws, is caught below and also yields null.
            if (body.isNullOrBlank() || body.trim() == "null") return null
            val obj = JSONObject(body)
            val id = obj.optString("id", "")
            val text = obj.optString("body", "")
            val validUntil = obj.optString("valid_until", "")
            // Title and type are optional, and type defaults to info. Id and body are required.
            if (id.isEmpty() || text.isEmpty()) return null

            // Filter: if valid_until is in the past, ignore.
            if (validUntil.isNotEmpty()) {
                val nowMs = System.currentTimeMillis()
                val untilMs = parseIso8601(validUntil)
                // parseIso8601 returns 0 on any parse failure and the range starts at 1, so an
                // unparseable expiry keeps the announcement. Only a parsed time strictly before
                // now rejects it.
                if (untilMs in 1 until nowMs) {
                    Log.i(TAG, "announcement $id past valid_until=$validUntil")
                    return null
                }
            }
            Announcement(
                id = id,
                title = obj.optString("title", ""),
                body = text,
                validUntil = validUntil,
                type = obj.optString("type", "info")
            )
        } catch (t: Throwable) {
            Log.w(TAG, "fetch failed", t)
            null
        }
    }

    /**
     * Should we show this announcement? True если id отличается от
     * последнего показанного.
     */
    fun shouldShow(ann: Announcement): Boolean {
        // A missing key reads as empty, and fetch never returns an empty id, so any announcement
        // from fetch shows while no id is stored.
        val lastShown = MmkvManager.decodeSettingsString(KEY_LAST_SHOWN_ID) ?: ""
        return lastShown != ann.id
    }

    fun markShown(ann: Announcement) {
        MmkvManager.encodeSettings(KEY_LAST_SHOWN_ID, ann.id)
    }

    private fun parseIso8601(s: String): Long {
        return try {
            // ISO8601 parsing without dependencies — drops the "Z" suffix and
            // optional millis. Doesn't support +HH:MM offsets.
            val withoutMs = s.substringBefore('.').replace("Z", "")
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(withoutMs)?.time ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }
}
