/*
 * Checks the background rules directly against settings storage rather than through screens. Each
 * test calls one rule object, then reads the outcome back through MmkvManager. The stub server
 * supplies the exclusions list and the subscriptions.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.vix.RuSensitiveApps
import com.belvetec.ang.vix.VixExclusionsFetcher
import com.belvetec.ang.vix.VixFirstLaunch
import com.belvetec.ang.vix.VixHostReorder
import com.belvetec.ang.vix.VixSubscriptionCleanup
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

/** The rules under the jobs: first launch, exclusions, MSK first, routable servers and cleanup. */
class RulesTest : AppTestBase() {

    /**
     * The stored per-app set, or an empty set when none is stored.
     */
    private fun perAppSet() = MmkvManager.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET).orEmpty()

    @Test
    fun firstLaunchSeedsThePerAppSetOnceAndMergesANewerBaseline() {
        // The app's start seeded the set, and its exclusions list (version 1) added to it.
        assertTrue(MmkvManager.decodeSettingsBool(AppConfig.PREF_PER_APP_PROXY, false))
        assertTrue(MmkvManager.decodeSettingsBool(AppConfig.PREF_BYPASS_APPS, false))
        // The baseline plus the two packages from the stub's version 1 exclusions list.
        assertEquals(RuSensitiveApps.BASELINE + setOf("ru.example.bank", "ru.example.gov"), perAppSet())

        MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, setOf("user.app"))
        // A second init leaves the user's edited set alone while the stored baseline version is
        // current.
        VixFirstLaunch.init(app)
        assertEquals(setOf("user.app"), perAppSet())

        // Lowering the stored baseline version makes init merge the baseline back in while keeping
        // the user's package.
        MmkvManager.encodeSettings("vix_baseline_version", "0")
        VixFirstLaunch.init(app)
        assertEquals(RuSensitiveApps.BASELINE + "user.app", perAppSet())
    }

    @Test
    fun exclusionsAddAndRemoveAndRefuseAReplay() {
        // Version 2 adds one package and removes one that version 1 added.
        StubServer.exclusions.put("version", 2)
            .put("packages", JSONArray(listOf("ru.example.new")))
            .put("removals", JSONArray(listOf("ru.example.bank")))
        assertEquals(VixExclusionsFetcher.Result.OK, VixExclusionsFetcher.fetchAndApply(app))
        assertTrue("ru.example.new" in perAppSet())
        assertFalse("ru.example.bank" in perAppSet())

        // The packages change but the version stays at 2. The fetch is refused and the new package
        // never reaches the set.
        StubServer.exclusions.put("packages", JSONArray(listOf("ru.example.replayed")))
        assertEquals(VixExclusionsFetcher.Result.REPLAY_REJECTED, VixExclusionsFetcher.fetchAndApply(app))
        assertFalse("ru.example.replayed" in perAppSet())
    }

    @Test
    fun mskServerGoesFirstAndIsSelected() {
        // Only the middle server's remark marks it as the MSK one.
        importLinks("r", "trojan://pw@localhost:1001#Helsinki", "trojan://pw@localhost:1002#Москва МСК", "trojan://pw@localhost:1003#Riga")
        val (helsinki, msk, riga) = MmkvManager.decodeAllServerList()
        MmkvManager.setSelectServer(helsinki)
        // Reordering moves that server to the front and selects it, replacing the earlier
        // selection.
        VixHostReorder.apply(app)
        assertEquals(listOf(msk, helsinki, riga), MmkvManager.decodeAllServerList())
        assertEquals(msk, MmkvManager.getSelectServer())
    }

    @Test
    fun routableRulesAndKeepOnly() {
        importLinks(
            "old",
            "trojan://pw@127.0.0.1:443#Loopback",
            "vless://00000000-0000-0000-0000-000000000000@localhost:443#ZeroId",
            "trojan://pw@localhost:1#LowPort",
            "trojan://pw@localhost:443#Good",
        )
        val (loopback, zeroId, lowPort, good) = MmkvManager.decodeAllServerList()
        // A loopback address, an all-zero id and port 1 each make a server not routable, so only
        // the last server is routable.
        assertEquals(listOf(false, false, false, true), listOf(loopback, zeroId, lowPort, good).map { VixSubscriptionCleanup.isRoutable(it) })
        // The import selected the one routable server.
        assertEquals(good, MmkvManager.getSelectServer())
        val oldSub = MmkvManager.decodeSubsList().single()

        // A subscription without a routable server prunes nothing; the selection is repaired.
        MmkvManager.setSelectServer(loopback)
        // The wildcard server counts as imported under a new subscription, even though it is not
        // routable.
        assertEquals(1 to 1, importLinks("bad", "trojan://pw@0.0.0.0:443#Wildcard"))
        // Asked to keep only an id that does not exist, keepOnly removes nothing and returns 0, so
        // the old subscription stays first.
        assertEquals(0, VixSubscriptionCleanup.keepOnly(setOf("missing")))
        assertEquals(oldSub, MmkvManager.decodeSubsList().first())
        assertEquals(2, MmkvManager.decodeSubsList().size)
        // The loopback selection is replaced by the routable server, and true reports that a
        // change was made.
        assertTrue(VixSubscriptionCleanup.ensureRoutableSelection())
        assertEquals(good, MmkvManager.getSelectServer())
    }
}
