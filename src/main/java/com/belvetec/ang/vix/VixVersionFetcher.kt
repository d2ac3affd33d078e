/*
 * Downloads a small signed manifest, checks its Ed25519 signature over the decoded payload bytes,
 * and only then reads those bytes as JSON into VersionInfo. fetch runs the steps in a fixed order:
 * the HTTP read through httpGet, the wrapper parse, base64 decoding, VixEd25519.verify, the
 * payload parse, and then field extraction. Each step exits early with a Result on failure.
 * isNewer is a separate helper that compares dotted version strings.
 */
package com.belvetec.ang.vix

import android.util.Base64
import android.util.Log
import org.json.JSONObject

/**
 * Fetches the version manifest and verifies its Ed25519 signature
 * before returning parsed data. Blocks, so call it from a non-main thread.
 *
 * Response format:
 *   {"payload_b64": "<base64 of the inner JSON>", "sig_b64": "<base64 sig>"}
 *
 * Failure modes return typed Result variants.
 */
object VixVersionFetcher {

    private const val TAG = "VixVersionFetcher"
    private const val URL = "https://updates.vpn-service.example/api/version.json"
    /**
     * This is 16384 bytes. httpGet reads the whole body before checking the size, so a larger body
     * is dropped as a thrown exception.
     */
    private const val MAX_RESPONSE_BYTES = 16 * 1024

    data class VersionInfo(
        val latestVersion: String,
        val buildCode: Int,
        val apkUrl: String,
        val apkSha256: String,
        val minSupportedVersion: String,
        val releaseNotesRu: String,
        val releaseDate: String,
        // Optional one-time message.
        val announce: String = "",
        val announceHash: String = "",
        val announceTs: String = ""
    )

    sealed class Result {
        data class Ok(val info: VersionInfo) : Result()
        object NetworkError : Result()
        object HttpError : Result()
        object BadSignature : Result()
        /** The wrapper or the signed payload could not be parsed. */
        object Malformed : Result()
    }

    fun fetch(): Result {
        val body = try {
            httpGet(URL)
        } catch (e: Exception) {
            Log.w(TAG, "Fetch failed: ${e.message}")
            return Result.NetworkError
        }

        val outer = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "Wrapper JSON parse failed: ${e.message}")
            return Result.Malformed
        }

        val payloadBytes: ByteArray
        val sigBytes: ByteArray
        try {
            // getString throws when a key is absent, and Base64.decode throws on bad input. Either
            // one ends in Malformed.
            payloadBytes = Base64.decode(outer.getString("payload_b64"), Base64.DEFAULT)
            sigBytes = Base64.decode(outer.getString("sig_b64"), Base64.DEFAULT)
        } catch (e: Exception) {
            Log.w(TAG, "Wrapper missing payload_b64/sig_b64: ${e.message}")
            return Result.Malformed
        }

        // The check runs on the exact decoded bytes before any JSON parsing, so nothing from the
        // payload is read until the signature matches.
        if (!VixEd25519.verify(payloadBytes, sigBytes)) {
            Log.w(TAG, "Ed25519 signature verification failed — rejecting")
            return Result.BadSignature
        }

        // Signature is valid; now parse the inner JSON.
        val payload = try {
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "Signed payload is not valid JSON: ${e.message}")
            return Result.Malformed
        }

        // getString and getInt throw when a required field is missing or has the wrong type, which
        // gives Malformed. optString fields fall back to "".
        return try {
            Result.Ok(VersionInfo(
                latestVersion = payload.getString("latest_version"),
                buildCode = payload.getInt("build_code"),
                apkUrl = payload.getString("apk_url"),
                apkSha256 = payload.getString("apk_sha256").lowercase(),
                minSupportedVersion = payload.getString("min_supported_version"),
                releaseNotesRu = payload.optString("release_notes_ru", ""),
                releaseDate = payload.optString("release_date", ""),
                // Optional fields; empty strings when absent.
                announce = payload.optString("announce", ""),
                announceHash = payload.optString("announce_hash", ""),
                announceTs = payload.optString("announce_ts", "")
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Signed payload missing required fields: ${e.message}")
            Result.Malformed
        }
    }

    /** Returns true when [latest] > [current], comparing dotted version strings numerically. */
    fun isNewer(latest: String, current: String): Boolean {
        // Segments that are not numbers count as 0, so "1.2.beta" becomes [1, 2, 0].
        val l = latest.split(".").map { it.toIntOrNull() ?: 0 }
        val c = current.split(".").map { it.toIntOrNull() ?: 0 }
        // A missing trailing segment counts as 0, so "1.2" against "1.2.0" is equal and returns
        // false. "1.10" against "1.9" returns true, because 10 > 9.
        for (i in 0 until maxOf(l.size, c.size)) {
            val lp = l.getOrElse(i) { 0 }
            val cp = c.getOrElse(i) { 0 }
            if (lp != cp) return lp > cp
        }
        return false
    }

    private fun httpGet(urlStr: String): ByteArray {
        val req = VixHttpClient.newGet(urlStr)
        // use closes the response on both the normal and the throwing paths.
        return VixHttpClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw RuntimeException("HTTP ${resp.code}")
            }
            val bytes = resp.body.bytes()
            if (bytes.size > MAX_RESPONSE_BYTES) {
                throw RuntimeException("Response exceeded $MAX_RESPONSE_BYTES bytes")
            }
            bytes
        }
    }
}
