package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.vix.VixDebugLog
import com.belvetec.ang.vix.VixEndpointFailover
import com.tencent.mmkv.MMKV
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class FailoverTest : AppTestBase() {

    /** A live endpoint on 127.0.0.2, and a dead one: a closed port on localhost. */
    private val live = ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))
    private val deadPort = ServerSocket(0).run { close(); localPort }
    private val prefs get() = MMKV.mmkvWithID("vix_endpoint_failover", MMKV.MULTI_PROCESS_MODE)
    private lateinit var dead: String
    private lateinit var alive: String

    @Before
    fun twoEndpoints() {
        importLinks(
            "f",
            "vless://3f6c5b1e-8d2a-4c7e-9b1a-2e5d7f9a0c11@localhost:$deadPort#Dead",
            "trojan://pw@127.0.0.2:${live.localPort}#Live",
        )
        val (first, second) = MmkvManager.decodeAllServerList()
        dead = first
        alive = second
    }

    @After
    fun closeListener() = live.close()

    private fun awaitChecks() = idleUntil { !VixEndpointFailover.inFlight.get() }

    @Test
    fun switchesFromADeadEndpointToALiveOneWithinItsBudget() {
        MmkvManager.setSelectServer(dead)
        V2RayServiceManager.startVService(app)
        idleUntil { MmkvManager.getSelectServer() == alive && V2RayServiceManager.isRunning() }
        awaitChecks()
        assertTrue(VixDebugLog.readForClipboard(app).contains("Failover.switch from=localhost:$deadPort to=127.0.0.2:${live.localPort}"))
        assertEquals(1, prefs.decodeInt("switch_window_count", 0))

        // The next start goes straight to the endpoint that worked last.
        MmkvManager.setSelectServer(dead)
        VixEndpointFailover.applyLastWorkingSelection(app)
        assertEquals(alive, MmkvManager.getSelectServer())
    }

    @Test
    fun staysPutWhenTheBudgetIsSpent() {
        prefs.encode("switch_window_start", System.currentTimeMillis())
        prefs.encode("switch_window_count", 2)
        MmkvManager.setSelectServer(dead)
        V2RayServiceManager.startVService(app)
        awaitChecks()
        assertTrue(VixDebugLog.readForClipboard(app).contains("Failover.switchBudgetExhausted"))
        assertEquals(dead, MmkvManager.getSelectServer())
    }

    @Test
    fun revertProbeMovesBackToThePreferredEndpoint() {
        live.close()
        val preferredLive = ServerSocket(deadPort, 50, InetAddress.getByName("127.0.0.1"))
        preferredLive.use {
            MmkvManager.setSelectServer(alive)
            VixEndpointFailover.maybeRevertToPreferred(app, isRunning = false)
            assertTrue(!VixEndpointFailover.inFlight.get())

            VixEndpointFailover.maybeRevertToPreferred(app, isRunning = true)
            idleUntil { MmkvManager.getSelectServer() == dead }
            awaitChecks()
            assertTrue(VixDebugLog.readForClipboard(app).contains("Failover.revert to=localhost:$deadPort"))

            // Throttled: a second call within 15 minutes probes nothing.
            MmkvManager.setSelectServer(alive)
            VixEndpointFailover.maybeRevertToPreferred(app, isRunning = true)
            assertTrue(!VixEndpointFailover.inFlight.get())
            assertEquals(alive, MmkvManager.getSelectServer())
        }
    }
}
