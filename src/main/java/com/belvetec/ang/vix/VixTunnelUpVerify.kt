package com.belvetec.ang.vix

import android.content.Context
import android.util.Log

/** Run the failover check and always release inFlight afterwards. */
internal suspend fun verifyAfterTunnelUp(app: Context) {
    try {
        VixEndpointFailover.verifyAndMaybeSwitch(app)
    } catch (t: Throwable) {
        Log.w("VixEndpointFailover", "verify crashed", t)
    } finally {
        // Cleared even on exception or cancellation, so inFlight never stays set.
        VixEndpointFailover.inFlight.set(false)
    }
}
