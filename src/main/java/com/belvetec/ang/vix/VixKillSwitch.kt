/*
 * Fetches remote version info, compares its minimum supported version with this build's fixed
 * "0.2.17", and stores both the verdict and the required version in MMKV settings, so isKilled and
 * requiredVersion answer later calls without any network access.
 */
package com.belvetec.ang.vix

import android.util.Log
import com.belvetec.ang.handler.MmkvManager

object VixKillSwitch {

    private const val TAG = "VixKillSwitch"
    const val KEY_KILLED = "vix_killed"
    const val KEY_REQUIRED_VERSION = "vix_min_required_version"

    fun refresh(): Boolean {
        val res = VixVersionFetcher.fetch()
        return when (res) {
            is VixVersionFetcher.Result.Ok -> {
                val info = res.info
                val current = "0.2.17"
                val killed = VixVersionFetcher.isNewer(info.minSupportedVersion, current)
                MmkvManager.encodeSettings(KEY_KILLED, killed)
                MmkvManager.encodeSettings(KEY_REQUIRED_VERSION, info.minSupportedVersion)
                if (killed) {
                    Log.w(TAG, "KILLED: min_supported=${info.minSupportedVersion} > current=$current")
                } else {
                    Log.d(TAG, "OK: min_supported=${info.minSupportedVersion} <= current=$current")
                }
                killed
            }
            else -> {
                Log.w(TAG, "version.json fetch failed: $res (flag unchanged, fail-open)")
                // A failed fetch leaves both keys untouched and returns the last stored verdict,
                // which is false if none was ever stored.
                isKilled()
            }
        }
    }

    fun isKilled(): Boolean = MmkvManager.decodeSettingsBool(KEY_KILLED, false)

    fun requiredVersion(): String? = MmkvManager.decodeSettingsString(KEY_REQUIRED_VERSION)
}
