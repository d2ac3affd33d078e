package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.vix.VixExclusionsFetcher
import com.belvetec.ang.vix.VixFirstLaunch
import com.belvetec.ang.vix.VixKillSwitch
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AngApplication : Application() {

    /** The start's network work: the kill-switch flag, then the exclusions list. */
    lateinit var startupWork: Job
        private set

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        VixFirstLaunch.init(this)
        startupWork = CoroutineScope(Dispatchers.IO).launch {
            VixKillSwitch.refresh()
            VixExclusionsFetcher.fetchAndApply(this@AngApplication)
        }
    }
}
