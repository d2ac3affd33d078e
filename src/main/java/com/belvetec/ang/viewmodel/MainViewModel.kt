package com.belvetec.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.vix.VixHostReorder

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val isRunning = MutableLiveData<Boolean>()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            isRunning.value = intent.getBooleanExtra(V2RayServiceManager.EXTRA_RUNNING, false)
        }
    }

    /** Follows the service's state broadcast, starting from the current state. */
    fun startListenBroadcast() {
        val filter = IntentFilter(V2RayServiceManager.ACTION_STATE)
        val app = getApplication<Application>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(stateReceiver, filter)
        }
        isRunning.value = V2RayServiceManager.isRunning()
    }

    fun reloadServerList() {
        VixHostReorder.apply(getApplication())
    }

    override fun onCleared() {
        runCatching { getApplication<Application>().unregisterReceiver(stateReceiver) }
        super.onCleared()
    }
}
