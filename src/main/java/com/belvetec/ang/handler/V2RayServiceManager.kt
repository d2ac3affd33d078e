package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import com.belvetec.ang.vix.VixEndpointFailover
import com.belvetec.ang.vix.VixSubscriptionCleanup
import proxycore.ProxyCore

/** Starts and stops the core for the selected server and broadcasts the running state. */
object V2RayServiceManager {

    private const val TAG = "V2RayServiceManager"
    const val ACTION_STATE = "com.belvetec.ang.action.SERVICE_STATE"
    const val EXTRA_RUNNING = "running"

    fun startVService(context: Context) {
        try {
            check(VixSubscriptionCleanup.ensureRoutableSelection()) { "no routable server" }
            VixEndpointFailover.applyLastWorkingSelection(context)
            val guid = MmkvManager.getSelectServer()
            check(!guid.isNullOrEmpty()) { "no server selected" }
            val config = V2rayConfigManager.getV2rayConfig(context, guid)
            check(config.status) { "no config for $guid" }
            ProxyCore.start(config.content)
        } catch (t: Throwable) {
            Log.w(TAG, "start failed", t)
            sendState(context, false)
            return
        }
        sendState(context, true)
        VixEndpointFailover.onTunnelUp(context)
    }

    fun stopVService(context: Context) {
        ProxyCore.stop()
        sendState(context, false)
    }

    fun isRunning(): Boolean = ProxyCore.running

    /** Bytes that outbound [tag] moved in direction [link] ("uplink"/"downlink") since the last query. */
    fun queryStats(tag: String, link: String): Long = ProxyCore.queryStats(tag, link)

    private fun sendState(context: Context, running: Boolean) {
        context.sendBroadcast(Intent(ACTION_STATE).setPackage(context.packageName).putExtra(EXTRA_RUNNING, running))
    }
}
