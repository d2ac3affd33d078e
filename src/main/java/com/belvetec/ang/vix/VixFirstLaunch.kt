package com.belvetec.ang.vix

import android.content.Context
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager

/**
 * Vix: first-launch initialization of split-tunneling defaults.
 *
 * On the very first launch (when `vix_initialized_v1` is not set to
 * `true`), this routine enables the per-app proxy / bypass-apps switches
 * and seeds the `pref_per_app_proxy_set` StringSet with
 * `RuSensitiveApps.BASELINE`.
 *
 * Idempotent: running twice is a no-op after the first run because
 * `vix_initialized_v1` is checked before any writes.
 */
object VixFirstLaunch {

    private const val TAG = "VixFirstLaunch"
    private const val KEY_VIX_INITIALIZED = "vix_initialized_v1"
    /**
     * Highest list-version of [RuSensitiveApps.BASELINE] that has been
     * merged into this install's persisted per-app proxy set.
     *
     * The boolean [KEY_VIX_INITIALIZED] only guards the first launch's
     * one-shot writes. This version number lets [init] detect on later
     * launches that the bundled baseline is newer and merge it in.
     */
    private const val KEY_VIX_BASELINE_VERSION = "vix_baseline_version"

    fun init(context: Context) {
        try {
            // Both keys are read before any write, so the branch below sees the state from before
            // this call.
            val alreadyInitialized = MmkvManager.decodeSettingsBool(KEY_VIX_INITIALIZED, false)
            val appliedVersion = MmkvManager.decodeSettingsString(KEY_VIX_BASELINE_VERSION)
                ?.toIntOrNull() ?: 0

            if (!alreadyInitialized) {
                // The defaults are written before the flag. A failure in between leaves the flag
                // unset, and the next launch writes them again.
                applyFirstLaunchDefaults()
                MmkvManager.encodeSettings(KEY_VIX_INITIALIZED, true)
                // The version is stored as a string and read back with toIntOrNull. An unparseable
                // value reads as 0 and sends a later launch into the merge branch.
                MmkvManager.encodeSettings(KEY_VIX_BASELINE_VERSION, "1")
                android.util.Log.i(TAG, "First launch: wrote split-tunneling defaults and baseline version 1")
            } else if (appliedVersion < 1) {
                // The bundled baseline is newer than the one merged before.
                // Merge it into the persisted set; nothing is removed.
                mergeBaselineIntoExistingSet()
                // This is recorded after the merge, so a throw inside the merge leaves the version
                // below 1 and the merge is retried on the next launch.
                MmkvManager.encodeSettings(KEY_VIX_BASELINE_VERSION, "1")
                android.util.Log.i(TAG, "Baseline upgraded from $appliedVersion to 1: merged new packages")
            } else {
                android.util.Log.d(TAG, "No-op (already initialized with baseline version $appliedVersion)")
            }
        } catch (t: Throwable) {
            // Never let an error here propagate to the caller.
            android.util.Log.e(TAG, "Vix first-launch init threw; continuing without split-tunneling defaults", t)
        }
    }

    /**
     * Full first-time setup: enable split tunneling
     * (pref_per_app_proxy=true, pref_bypass_apps=true) and write
     * the baseline RU-sensitive apps into the set.
     */
    private fun applyFirstLaunchDefaults() {
        // This replaces any existing per-app set wholesale instead of merging into it.
        MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY, true)
        MmkvManager.encodeSettings(AppConfig.PREF_BYPASS_APPS, true)
        MmkvManager.encodeSettings(
            AppConfig.PREF_PER_APP_PROXY_SET,
            RuSensitiveApps.BASELINE.toMutableSet()
        )
    }

    /**
     * Additive-only update path: union the current bundled baseline
     * into whatever the user already has persisted. Never shrinks the
     * set; writes only if something was added.
     */
    private fun mergeBaselineIntoExistingSet() {
        val current = MmkvManager.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET)
            ?.toMutableSet() ?: mutableSetOf()
        val sizeBefore = current.size
        current.addAll(RuSensitiveApps.BASELINE)
        val sizeAfter = current.size
        // The size grows only when BASELINE held a package the set lacked. Otherwise nothing is
        // written.
        if (sizeAfter > sizeBefore) {
            MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, current)
            android.util.Log.i(TAG, "Merged ${sizeAfter - sizeBefore} new packages into existing per-app proxy set (now $sizeAfter total)")
        }
    }
}
