package com.belvetec.ang

import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.vix.VixTrafficStats
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proxycore.ProxyCore
import stubserver.StubServer

/** Runs each test on a freshly started app, with the stub server behind the app's fixed URLs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    companion object {
        lateinit var base: String

        @JvmStatic
        @BeforeClass
        fun startServer() {
            base = StubServer.start()
        }
    }

    val app: AngApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun awaitStartupWork() = runBlocking { app.startupWork.join() }

    /** What a new process would not have: the server's changes, a running core, the traffic poll. */
    @After
    fun reset() {
        StubServer.reset()
        ProxyCore.stop()
        VixTrafficStats.stop()
    }

    /** Serves [links] as subscription [token] and imports it the way onboarding does. */
    fun importLinks(token: String, vararg links: String): Pair<Int, Int> {
        StubServer.subscriptions[token] = links.joinToString("\n")
        return AngConfigManager.importBatchConfig("$base/sub/$token", "", false)
    }

    /** Idles the main looper, its clock running, until [done] holds, failing after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
