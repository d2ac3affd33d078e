package com.belvetec.ang.vix

import android.os.Build
import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

/**
 * Per-install identification headers for the panel (device cap on x-hwid) and the app's servers.
 */
object HwidProvider {

    private const val KEY_HWID = "vix_hwid"

    /** A random id made once per install and kept in the settings. */
    @Synchronized
    private fun hwid(): String = MmkvManager.decodeSettingsString(KEY_HWID)
        ?: UUID.randomUUID().toString().also { MmkvManager.encodeSettings(KEY_HWID, it) }

    fun buildRequestHeaders(appVersion: String): Map<String, String> = linkedMapOf(
        "x-hwid" to hwid(),
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE.orEmpty(),
        "x-device-model" to Build.MODEL.orEmpty(),
        "User-Agent" to "Vix/$appVersion",
    )
}
