package com.belvetec.ang.vix

import android.content.Context
import android.util.Base64
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vix: on-demand fetcher for the signed exclusions list.
 *
 * After this fetcher runs and verifies a new signed payload, the per-app
 * split-tunneling set (`pref_per_app_proxy_set`, a `StringSet` in the MMKV
 * settings store) is updated by mutating that set directly.
 *
 * Replay protection: the `version` field in the payload is compared to
 * the highest version we've previously applied, persisted under
 * [KEY_LAST_APPLIED_VERSION]. A payload with a lower or equal `version`
 * is rejected.
 */
object VixExclusionsFetcher {

    private const val TAG = "VixExclusionsFetcher"
    private const val URL = "https://updates.vpn-service.example/api/exclusions/list.json"

    private const val KEY_LAST_APPLIED_VERSION = "vix_exclusions_last_version"

    /** Hard cap on wrapper response size. */
    private const val MAX_RESPONSE_BYTES = 65536

    /**
     * Outcome categories for a fetch attempt.
     */
    enum class Result {
        /** Fetched, verified, applied. Set has been updated. */
        OK,
        /** Network/HTTP error or non-2xx response. */
        NETWORK_ERROR,
        HTTP_ERROR,
        /** Wrapper or signed payload could not be parsed, or required fields are missing or invalid. */
        MALFORMED,
        /** Ed25519 signature verification failed — DO NOT apply. */
        BAD_SIGNATURE,
        /** Payload `version` ≤ last applied version. */
        REPLAY_REJECTED
    }

    /**
     * Fetch + verify + apply. Synchronous; performs blocking network I/O,
     * so callers should run this on a background thread.
     */
    fun fetchAndApply(context: Context): Result {
        // Any exception from the request, including the HTTP-status and size-cap failures thrown
        // by httpGet, maps to NETWORK_ERROR.
        val body = try {
            httpGet(URL)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Fetch failed: ${e.message}")
            return Result.NETWORK_ERROR
        }

        // Parse envelope.
        val envelope = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Wrapper JSON parse failed: ${e.message}")
            return Result.MALFORMED
        }

        // Decode bytes — these are what the server signed, so the
        // signature is verified against them rather than a re-encoded string.
        val (payloadBytes, sigBytes) = try {
            // Both fields are required. A missing key or invalid Base64 throws here and yields
            // MALFORMED before any signature check.
            Pair(
                Base64.decode(envelope.getString("payload_b64"), Base64.DEFAULT),
                Base64.decode(envelope.getString("sig_b64"), Base64.DEFAULT)
            )
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Wrapper missing or invalid payload_b64/sig_b64: ${e.message}")
            return Result.MALFORMED
        }

        // Verification runs on the raw decoded bytes before they are parsed, so unsigned content
        // never reaches the JSON parser or the settings store.
        if (!VixEd25519.verify(payloadBytes, sigBytes)) {
            android.util.Log.w(TAG, "Ed25519 signature verification failed — rejecting")
            return Result.BAD_SIGNATURE
        }

        // Decode the signed payload now that the signature is good.
        val payload = try {
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Signed payload is not valid JSON: ${e.message}")
            return Result.MALFORMED
        }

        // A missing field gives -1. Zero and negative values are refused too, so accepted versions
        // start at 1.
        val version = payload.optInt("version", -1)
        if (version <= 0) {
            android.util.Log.w(TAG, "Payload has no valid 'version' field")
            return Result.MALFORMED
        }

        // Replay protection: refuse to apply if the server is not giving
        // us strictly newer data than what we already have on disk.
        val lastVersionStr = MmkvManager.decodeSettingsString(KEY_LAST_APPLIED_VERSION)
        // A missing or non-numeric stored value counts as 0, so the first valid payload (version 1
        // or higher) is accepted. For example, a stored "5" rejects payloads 3 and 5 and accepts
        // 6.
        val lastVersion = lastVersionStr?.toIntOrNull() ?: 0
        if (version <= lastVersion) {
            android.util.Log.d(TAG, "Payload version $version <= last applied $lastVersion — ignoring (replay protection)")
            return Result.REPLAY_REJECTED
        }

        // Apply: read existing set, add `packages`, remove `removals`.
        val packages = payload.optJSONArray("packages").toStringSet()
        val removals = payload.optJSONArray("removals").toStringSet()
        // Removals run after additions, so a package listed in both ends up absent from the set.
        mergeIntoProxySet(packages, removals)

        // Persist the version so the next call enforces strict monotonicity.
        MmkvManager.encodeSettings(KEY_LAST_APPLIED_VERSION, version.toString())

        android.util.Log.i(TAG, "Applied exclusions v$version: +${packages.size} / -${removals.size}")
        return Result.OK
    }

    /**
     * Performs a blocking HTTPS GET with a hard limit on the response size.
     */
    private fun httpGet(urlStr: String): ByteArray {
        // `use` closes the response so the connection returns to the pool.
        VixHttpClient.newGet(urlStr).let { request ->
            return VixHttpClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw RuntimeException("HTTP ${response.code}")
                }
                // The whole body is read into memory before its size is compared with the cap. A
                // larger response is discarded, not truncated.
                val bytes = response.body.bytes()
                if (bytes.size > MAX_RESPONSE_BYTES) {
                    throw RuntimeException("Response exceeded $MAX_RESPONSE_BYTES bytes")
                }
                bytes
            }
        }
    }

    /**
     * Duplicate entries collapse into one element, so the +/- counts logged above are of distinct
     * packages.
     */
    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        val out = mutableSetOf<String>()
        for (i in 0 until length()) {
            out.add(getString(i))
        }
        return out
    }

    /**
     * Mutates the persisted `pref_per_app_proxy_set` StringSet to add
     * everything in `additions` and remove everything in `removals`,
     * writing it back via [MmkvManager.encodeSettings].
     */
    private fun mergeIntoProxySet(additions: Set<String>, removals: Set<String>) {
        // An absent stored set starts empty. Only the copy is changed, and the store sees the
        // result only through encodeSettings.
        val before = MmkvManager.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET).orEmpty()
        val current = before.toMutableSet()
        current.addAll(additions)
        current.removeAll(removals)
        if (current != before) {
            MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, current)
        }
    }
}
