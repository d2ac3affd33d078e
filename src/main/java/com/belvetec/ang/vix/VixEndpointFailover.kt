package com.belvetec.ang.vix

import android.content.Context
import android.util.Log
import com.tencent.mmkv.MMKV
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Endpoint failover for the selected server.
 *
 * The active endpoint is probed with
 * `V2RayNativeManager.measureOutboundDelay`. If it is alive it is
 * remembered; if it is dead and the switch budget allows (2 switches per
 * 10-min window), the other routable endpoints are probed in turn and the
 * first alive one is selected and the tunnel restarted. If the budget is
 * exhausted the selection stays as it is.
 *
 * Every decision is recorded via VixDebugLog.checkpoint(...).
 */
object VixEndpointFailover {
    private const val TAG = "VixEndpointFailover"
    private const val PREFS = "vix_endpoint_failover"
    private const val KEY_LAST_WORKING = "last_working_hostport"
    private const val KEY_SWITCH_WINDOW_START = "switch_window_start"
    private const val KEY_SWITCH_WINDOW_COUNT = "switch_window_count"
    private const val KEY_LAST_REVERT_TS = "last_revert_probe_ts"

    /**
     * Switch budget: at most 2 switches per window. Window start and count live in prefs, so they
     * outlast this object.
     */
    private const val SWITCH_WINDOW_MS = 10 * 60_000L
    private const val SWITCH_WINDOW_MAX = 2
    private const val REVERT_THROTTLE_MS = 15 * 60_000L
    private const val PROBE_TIMEOUT_MS = 5_000L
    private const val RESTART_GAP_MS = 1_200L

    private val prefs by lazy {
        // Multi-process mode lets every process opening this ID share the remembered endpoint and
        // the switch budget.
        MMKV.mmkvWithID(PREFS, MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * SupervisorJob keeps one failed probe from cancelling the scope, so later probes can still
     * launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val inFlight = AtomicBoolean(false)

    /**
     * host:port is the key for de-duplication and for the remembered endpoint. A blank host or
     * port gives null, so such profiles are never candidates.
     */
    private fun hostPort(guid: String): String? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        val host = profile.server?.trim().orEmpty()
        val port = profile.serverPort?.trim().orEmpty()
        if (host.isEmpty() || port.isEmpty()) return null
        return "$host:$port"
    }

    /**
     * Enumerate currently-routable server GUIDs in MMKV, de-duplicated by
     * host:port. On failure the GUIDs collected so far are returned.
     */
    private fun candidates(): List<String> {
        // Only the first GUID for each host:port is kept, in the order MMKV returns them.
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        return try {
            val all = MmkvManager.decodeAllServerList()
            for (guid in all) {
                if (!VixSubscriptionCleanup.isRoutable(guid)) continue
                val hp = hostPort(guid) ?: continue
                if (seen.add(hp)) out.add(guid)
            }
            out
        } catch (t: Throwable) {
            Log.w(TAG, "candidates failed", t)
            out
        }
    }

    /**
     * Select the server matching the last working host:port if SelectServer
     * currently points elsewhere. Cheap — no network.
     */
    fun applyLastWorkingSelection(context: Context) {
        try {
            val lastHp = prefs.decodeString(KEY_LAST_WORKING) ?: return
            val list = candidates()
            // With fewer than two candidates there is nothing to choose between.
            if (list.size < 2) return
            val currentSelect = MmkvManager.getSelectServer()
            if (currentSelect != null && hostPort(currentSelect) == lastHp) return
            // The remembered endpoint is selected only if it is still routable.
            val match = list.firstOrNull { hostPort(it) == lastHp } ?: return
            MmkvManager.setSelectServer(match)
            VixDebugLog.checkpoint(context, "Failover.lastWorking", "selected=$lastHp")
        } catch (t: Throwable) {
            Log.w(TAG, "applyLastWorkingSelection failed", t)
        }
    }

    /**
     * Probe the current active endpoint; if dead, iterate others until
     * alive (respecting switch budget).
     */
    internal suspend fun verifyAndMaybeSwitch(context: Context) {
        val activeGuid = MmkvManager.getSelectServer()
        if (activeGuid.isNullOrEmpty()) return
        val activeHp = hostPort(activeGuid) ?: return
        val activeDelay = probe(context, activeGuid)
        if (activeDelay != null) {
            // Alive — record and done.
            remember(activeHp)
            VixDebugLog.checkpoint(context, "Failover.verify.ok", "host=$activeHp delay=${activeDelay}ms")
            return
        }

        VixDebugLog.checkpoint(context, "Failover.verify.dead", "host=$activeHp")
        if (!switchBudgetAvailable()) {
            VixDebugLog.checkpoint(context, "Failover.switchBudgetExhausted", "window=10min")
            return
        }

        // This drops every GUID sharing the active host:port, not just the active GUID.
        val list = candidates().filter { hostPort(it) != activeHp }
        if (list.isEmpty()) {
            VixDebugLog.checkpoint(context, "Failover.noAlternatives", "candidates=1")
            return
        }

        for (guid in list) {
            val hp = hostPort(guid) ?: continue
            val delay = probe(context, guid)
            VixDebugLog.checkpoint(context, "Failover.probe", "host=$hp result=${delay?.let { "${it}ms" } ?: "dead"}")
            if (delay != null) {
                remember(hp)
                // Budget is spent only on an actual switch. A pass where every alternative is dead
                // costs nothing.
                consumeSwitchBudget()
                MmkvManager.setSelectServer(guid)
                VixDebugLog.checkpoint(context, "Failover.switch", "from=$activeHp to=$hp")
                restartTunnel(context)
                return
            }
        }
        // The +1 counts the active endpoint probed first.
        VixDebugLog.checkpoint(context, "Failover.allDead", "tried=${list.size + 1}")
    }

    /**
     * While the tunnel runs, at most once per [REVERT_THROTTLE_MS]: when the selection is not the
     * first routable candidate, probe that one and move back to it if it answers.
     */
    fun maybeRevertToPreferred(context: Context, isRunning: Boolean) {
        if (!isRunning) return
        val now = System.currentTimeMillis()
        if (now - prefs.decodeLong(KEY_LAST_REVERT_TS, 0L) < REVERT_THROTTLE_MS) return
        val preferred = candidates().firstOrNull() ?: return
        if (preferred == MmkvManager.getSelectServer()) return
        val prefHp = hostPort(preferred) ?: return
        if (!inFlight.compareAndSet(false, true)) return
        prefs.encode(KEY_LAST_REVERT_TS, now)
        val app = context.applicationContext
        scope.launch { revertProbe(app, preferred, prefHp) }
    }

    /** After the core is up: verify the endpoint in the background, unless a check runs already. */
    fun onTunnelUp(context: Context) {
        if (!inFlight.compareAndSet(false, true)) return
        val app = context.applicationContext
        scope.launch { verifyAfterTunnelUp(app) }
    }

    // ---- helpers -------------------------------------------------------

    internal suspend fun probe(context: Context, guid: String): Long? {
        return try {
            val cfg = com.belvetec.ang.handler.V2rayConfigManager.getV2rayConfig4Speedtest(context, guid)
            if (!cfg.status) return null
            // This runs in this object's scope, not the caller's, so the timeout below only stops
            // waiting. The native call keeps running and its late result is dropped.
            val deferred = scope.async {
                try {
                    com.belvetec.ang.handler.V2RayNativeManager.measureOutboundDelay(
                        cfg.content, SettingsManager.getDelayTestUrl()
                    )
                } catch (_: Throwable) { -1L }
            }
            val delay = withTimeoutOrNull(PROBE_TIMEOUT_MS) { deferred.await() }
            // Zero or negative delays, including -1 from a thrown error, count as dead.
            if (delay != null && delay > 0) delay else null
        } catch (t: Throwable) {
            Log.w(TAG, "probe failed for $guid", t)
            null
        }
    }

    internal suspend fun restartTunnel(context: Context) {
        V2RayServiceManager.stopVService(context)
        delay(RESTART_GAP_MS)
        V2RayServiceManager.startVService(context)
    }

    internal fun remember(hp: String) {
        try {
            prefs.encode(KEY_LAST_WORKING, hp)
        } catch (t: Throwable) {
            Log.w(TAG, "remember failed", t)
        }
    }

    private fun switchBudgetAvailable(): Boolean {
        val windowStart = prefs.decodeLong(KEY_SWITCH_WINDOW_START, 0L)
        val now = System.currentTimeMillis()
        // The stored start defaults to 0, so the first check always opens a fresh window. Example:
        // a window opens at T with two switches. At T+10 min switching is still refused (strict
        // >); at T+10 min+1 ms it is allowed.
        if (now - windowStart > SWITCH_WINDOW_MS) return true // fresh window
        val count = prefs.decodeInt(KEY_SWITCH_WINDOW_COUNT, 0)
        return count < SWITCH_WINDOW_MAX
    }

    private fun consumeSwitchBudget() {
        val now = System.currentTimeMillis()
        val windowStart = prefs.decodeLong(KEY_SWITCH_WINDOW_START, 0L)
        // The switch that opens a new window counts as its first, so the count restarts at 1.
        if (now - windowStart > SWITCH_WINDOW_MS) {
            prefs.encode(KEY_SWITCH_WINDOW_START, now)
            prefs.encode(KEY_SWITCH_WINDOW_COUNT, 1)
        } else {
            prefs.encode(KEY_SWITCH_WINDOW_COUNT, prefs.decodeInt(KEY_SWITCH_WINDOW_COUNT, 0) + 1)
        }
    }
}
