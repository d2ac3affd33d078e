/*
 * Handles the revert check launched by maybeRevertToPreferred: it probes the preferred server and,
 * if it answers, selects it and restarts the tunnel, without using the switch budget.
 */
package com.belvetec.ang.vix

import android.content.Context
import android.util.Log
import com.belvetec.ang.handler.MmkvManager

/**
 * Probe the preferred endpoint and, if alive, select it and restart the
 * tunnel. Always releases inFlight.
 */
internal suspend fun revertProbe(app: Context, preferred: String, prefHp: String) {
    try {
        val delay = VixEndpointFailover.probe(app, preferred)
        if (delay == null) {
            VixDebugLog.checkpoint(app, "Failover.revertProbe.dead", "host=$prefHp")
        } else {
            VixEndpointFailover.remember(prefHp)
            MmkvManager.setSelectServer(preferred)
            VixDebugLog.checkpoint(app, "Failover.revert", "to=$prefHp delay=${delay}ms")
            VixEndpointFailover.restartTunnel(app)
        }
    } catch (t: Throwable) {
        Log.w("VixEndpointFailover", "revert probe crashed", t)
    } finally {
        // Without this reset, every later compareAndSet in onTunnelUp and maybeRevertToPreferred
        // would fail, and no further check would start.
        VixEndpointFailover.inFlight.set(false)
    }
}
