package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import java.io.File

object SettingsManager {

    private const val PREF_MODE = "pref_mode"
    private const val MODE_VPN = "VPN"
    private const val PREF_DELAY_TEST_URL = "pref_delay_test_url"
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    /** Copies the core's data files (*.dat) shipped in [assets] to the files dir, once. */
    fun initAssets(context: Context, assets: AssetManager) {
        val dir = File(context.filesDir, "assets").apply { mkdirs() }
        assets.list("").orEmpty().filter { it.endsWith(".dat") }.forEach { name ->
            val target = File(dir, name)
            if (!target.exists()) assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }

    /** VPN mode (the default) tunnels the device; the other mode only serves a local proxy. */
    fun isVpnMode(): Boolean = (MmkvManager.decodeSettingsString(PREF_MODE) ?: MODE_VPN) == MODE_VPN

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString(PREF_DELAY_TEST_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL
}
