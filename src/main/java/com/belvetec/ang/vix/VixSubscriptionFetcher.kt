package com.belvetec.ang.vix

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Lightweight HTTP fetcher for VIX subscription URLs based on HttpURLConnection.
 * Call from a worker thread or `runBlocking`.
 *
 * Maps the HTTP outcome to an 8-state model. Body is the raw subscription text on 2xx;
 * decoding it is the caller's job.
 */
object VixSubscriptionFetcher {

    /**
     * HWID_LIMIT_REACHED is reported only for a 404 that carries a non-empty
     * x-hwid-max-devices-reached header; any other 404 is NOT_FOUND.
     */
    enum class Status {
        OK,                     // 2xx with body
        NOT_FOUND,              // 404
        EXPIRED,                // 410
        RATE_LIMITED,           // 429
        SERVER_ERROR,           // 5xx
        NETWORK_ERROR,          // IO / DNS / connect timeout
        HWID_LIMIT_REACHED,     // 404 + x-hwid-max-devices-reached — device cap hit
        UNKNOWN,                // anything else
    }

    data class Result(
        val status: Status,
        val httpCode: Int = 0,
        /** Raw body text. Empty unless status == OK. */
        val body: String = "",
        /** True when the panel sent the device-limit marker header on 404. */
        val hwidMaxDevicesReached: Boolean = false,
        /** True when the panel sent the x-hwid-not-supported header. */
        val hwidNotSupported: Boolean = false,
        /** Free-form message for diagnostics. */
        val errorMessage: String? = null,
    )

    private const val TAG = "VixSubFetcher"
    private const val DEFAULT_TIMEOUT_MS = 15_000

    /**
     * Synchronous one-shot fetch. Caller must be on a non-main thread (HttpURLConnection
     * connect/read blocks).
     *
     * Headers identify the device to the panel (HWID enforcement) via [HwidProvider].
     */
    fun fetch(url: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Result {
        // Trimming first keeps surrounding whitespace from failing the scheme check or reaching
        // URL.
        val target = url.trim()
        if (target.isEmpty()) return Result(Status.UNKNOWN, errorMessage = "empty URL")
        if (!target.startsWith("https://") && !target.startsWith("http://")) {
            return Result(Status.UNKNOWN, errorMessage = "URL must be http(s)")
        }

        // Failures before a request is sent, such as a malformed URL, are reported as
        // NETWORK_ERROR.
        val conn = try {
            URL(target).openConnection() as HttpURLConnection
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to open connection to $target", t)
            return Result(Status.NETWORK_ERROR, errorMessage = t.message)
        }

        return try {
            conn.requestMethod = "GET"
            // Both timeouts use the same value, so a slow connect followed by a slow read can take
            // up to twice timeoutMs, which is 30 s with the default.
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true
            HwidProvider.buildRequestHeaders("0.2.17").forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.connect()

            val code = conn.responseCode
            // A header that is present but has an empty value counts as absent.
            val hwidLimit = conn.getHeaderField("x-hwid-max-devices-reached")?.isNotEmpty() == true
            val hwidNotSupported = conn.getHeaderField("x-hwid-not-supported")?.isNotEmpty() == true

            when {
                // This branch must stay above the plain 404 branch, or device-cap responses would
                // be reported as NOT_FOUND.
                code == 404 && hwidLimit -> {
                    Log.w(TAG, "HWID max devices reached for fetch $target")
                    Result(Status.HWID_LIMIT_REACHED, code, hwidMaxDevicesReached = true)
                }
                code in 200..299 -> {
                    // The body is read only on 2xx, so every other result keeps body empty.
                    val body = conn.inputStream.use { stream ->
                        BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8 * 1024).readText()
                    }
                    Log.i(TAG, "Fetched ${body.length} bytes from $target (code $code)")
                    Result(Status.OK, code, body, hwidNotSupported = hwidNotSupported)
                }
                code == 404 -> Result(Status.NOT_FOUND, code, errorMessage = "not found")
                code == 410 -> Result(Status.EXPIRED, code, errorMessage = "gone")
                code == 429 -> Result(Status.RATE_LIMITED, code, errorMessage = "rate limited")
                code in 500..599 -> {
                    Log.w(TAG, "Server error $code for $target")
                    Result(Status.SERVER_ERROR, code, errorMessage = "server error $code")
                }
                else -> {
                    Log.w(TAG, "Unexpected response $code for $target")
                    Result(Status.UNKNOWN, code, errorMessage = "unexpected code $code")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "IO error fetching $target", e)
            Result(Status.NETWORK_ERROR, errorMessage = e.message)
        } catch (t: Throwable) {
            Log.e(TAG, "Unexpected error fetching $target", t)
            Result(Status.UNKNOWN, errorMessage = t.message)
        } finally {
            // This runs on every path out of the try. runCatching keeps a disconnect failure from
            // replacing the result.
            runCatching { conn.disconnect() }
        }
    }
}
