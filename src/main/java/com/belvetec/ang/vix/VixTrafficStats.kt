package com.belvetec.ang.vix

import android.util.Log
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * VIX Client — lightweight uplink/downlink poller.
 *
 * Polls Xray core stats every 2 seconds. The values returned by each
 * query are summed into a session counter and divided by the elapsed
 * wall-clock time to get bytes/sec.
 */
object VixTrafficStats {

    private const val TAG = "VixTrafficStats"
    private const val POLL_INTERVAL_MS = 2000L

    /**
     * Snapshot of the current measurement window.
     *
     * @param uplinkBps  Bytes per second upload speed (last poll interval)
     * @param downlinkBps Bytes per second download speed (last poll interval)
     * @param sessionTotalBytes Cumulative bytes since [start] was called
     * @param uptimeMs Wall-clock time since [start] was called
     */
    data class Snapshot(
        val uplinkBps: Long,
        val downlinkBps: Long,
        val sessionTotalBytes: Long,
        val uptimeMs: Long,
    ) {
        companion object {
            val ZERO = Snapshot(0, 0, 0, 0)
        }
    }

    private val _stats = MutableStateFlow(Snapshot.ZERO)
    val stats: StateFlow<Snapshot> = _stats

    private var scope: CoroutineScope? = null
    private var pollJob: Job? = null
    private var sessionStartMs = 0L
    private var sessionTotalBytes = 0L

    /** True between [start] and [stop]. */
    val isPolling: Boolean get() = pollJob?.isActive == true

    /** Start polling. No-op if already running. */
    @Synchronized
    fun start() {
        // With this guard, a second start() while polling keeps the current session counters.
        if (pollJob?.isActive == true) return
        _stats.value = Snapshot.ZERO
        sessionStartMs = System.currentTimeMillis()
        sessionTotalBytes = 0L
        // Drain whatever has already accumulated so the first poll window
        // starts fresh. Values are discarded intentionally.
        try { drainAllLinks() } catch (t: Throwable) {
            Log.w(TAG, "Priming drain failed", t)
        }

        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        pollJob = s.launch {
            var lastTickMs = System.currentTimeMillis()
            while (isActive) {
                delay(POLL_INTERVAL_MS)

                val nowMs = System.currentTimeMillis()
                // The 1 ms floor avoids division by zero and keeps the divisor positive if the
                // wall clock steps back. Example: 2,000 ms gives 2.0 s, so 1,000,000 bytes gives
                // 500,000 B/s.
                val elapsedSec = ((nowMs - lastTickMs) / 1000.0).coerceAtLeast(0.001)
                lastTickMs = nowMs

                try {
                    // Returned values are treated as bytes since the previous query, so they are
                    // added to the session total rather than replacing it.
                    val (uplinkDelta, downlinkDelta) = drainAllLinks()
                    // Under the lock that stop() holds: a tick it cancelled mid-query publishes
                    // nothing over the reset or into the next session.
                    synchronized(this@VixTrafficStats) {
                        if (!isActive) return@launch
                        sessionTotalBytes += uplinkDelta + downlinkDelta

                        // Clamping at zero means a negative delta never shows as a negative rate.
                        val uplinkBps = (uplinkDelta / elapsedSec).toLong().coerceAtLeast(0)
                        val downlinkBps = (downlinkDelta / elapsedSec).toLong().coerceAtLeast(0)

                        _stats.value = Snapshot(
                            uplinkBps = uplinkBps,
                            downlinkBps = downlinkBps,
                            sessionTotalBytes = sessionTotalBytes,
                            uptimeMs = nowMs - sessionStartMs,
                        )
                    }
                } catch (t: Throwable) {
                    // A failed tick leaves the previous snapshot published and the loop running.
                    Log.w(TAG, "Poll tick failed", t)
                }
            }
        }
    }

    /** Stop polling and reset. */
    @Synchronized
    fun stop() {
        pollJob?.cancel()
        pollJob = null
        scope = null
        sessionStartMs = 0L
        sessionTotalBytes = 0L
        // Publishing ZERO lets collectors see the stopped state at once.
        _stats.value = Snapshot.ZERO
    }

    /**
     * Query stats for every known outbound tag in the active config and
     * return the summed up/down values.
     */
    private fun drainAllLinks(): Pair<Long, Long> {
        var totalUp = 0L
        var totalDown = 0L
        for (tag in resolveActiveTags()) {
            totalUp += safeQuery(tag, "uplink")
            totalDown += safeQuery(tag, "downlink")
        }
        return totalUp to totalDown
    }

    /**
     * Build the set of outbound tags to query: the active profile's own
     * outbound tags plus a fixed set of tags.
     */
    private fun resolveActiveTags(): Set<String> {
        // The set keeps profile tags first. Deduplication stops a profile tag that equals a fixed
        // tag from being counted twice per tick.
        val tags = LinkedHashSet<String>()
        try {
            // If no server is selected or the lookup throws, the fixed tags still remain, so
            // polling continues.
            val activeGuid = MmkvManager.getSelectServer()
            if (!activeGuid.isNullOrBlank()) {
                val profile = MmkvManager.decodeServerConfig(activeGuid)
                profile?.allOutboundTags?.let { tags.addAll(it) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "resolveActiveTags profile lookup failed", t)
        }
        // Always include the fixed outbound tags regardless of which
        // profile is active.
        tags.add("proxy")
        tags.add("direct")
        tags.add("to-helsinki")
        tags.add("proxy1")
        return tags
    }

    /** Query one (tag, link) counter, swallow errors, return 0 on failure. */
    private fun safeQuery(tag: String, link: String): Long {
        return try {
            // Each tag is queried for both "uplink" and "downlink". A query that throws counts as
            // 0 for that tick.
            V2RayServiceManager.queryStats(tag, link)
        } catch (t: Throwable) {
            Log.w(TAG, "queryStats($tag, $link) threw", t)
            0L
        }
    }
}
