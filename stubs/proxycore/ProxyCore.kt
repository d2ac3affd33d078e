// Stand-in for the proxy core (a native library that runs the tunnel from a JSON config). It
// carries no traffic: start/stop only keep the running state; traffic is recorded into it by
// whoever plays the network, and queryStats hands it out like the core's counters do.
package proxycore

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

object ProxyCore {

    @Volatile
    var running = false
        private set

    private val counters = HashMap<String, Long>()

    /** Starts on a config that names at least one outbound; throws on any other. */
    @Synchronized
    fun start(config: String) {
        JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
        running = true
    }

    @Synchronized
    fun stop() {
        running = false
        counters.clear()
    }

    /** Counts [bytes] on the counter of outbound [tag] in [direction] ("uplink"/"downlink"). */
    @Synchronized
    fun recordTraffic(tag: String, direction: String, bytes: Long) {
        counters["$tag>$direction"] = (counters["$tag>$direction"] ?: 0L) + bytes
    }

    /** The bytes counted since the last query of this counter. */
    @Synchronized
    fun queryStats(tag: String, direction: String): Long = counters.remove("$tag>$direction") ?: 0L

    /**
     * Opens a TCP connection to the first outbound's server in [config] and returns the
     * milliseconds it took, or -1. [url] is what the real core fetches through the tunnel.
     */
    fun measureOutboundDelay(config: String, url: String): Long = try {
        val settings = JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 3_000) }
        ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    } catch (e: Exception) {
        -1L
    }
}
