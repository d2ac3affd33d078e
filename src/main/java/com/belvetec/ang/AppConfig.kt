package com.belvetec.ang

object AppConfig {
    /** Per-app proxy switch. */
    const val PREF_PER_APP_PROXY = "pref_per_app_proxy"

    /** true: the apps in the set bypass the tunnel; false: only they use it. */
    const val PREF_BYPASS_APPS = "pref_bypass_apps"

    /** The per-app proxy set of package names (a StringSet). */
    const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"
}
