/*
 * Drives the main screen under Robolectric against the stub server and the in-process proxy core.
 * It checks connect and disconnect, the live timer and traffic lines, the one-time dialogs, the
 * toolbar menu, the kill switch and the installed-package warning. Tests import servers first when
 * they need them and build the activity through setup. They then tap and poll with idleUntil,
 * because status changes arrive asynchronously. Settings, ProxyCore and static flags outlive a
 * single activity, and several tests rely on that to show that a dialog appears only once.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.vix.VixAboutActivity
import com.belvetec.ang.vix.VixBackgroundKeepAlive
import com.belvetec.ang.vix.VixExplainerSheet
import com.belvetec.ang.vix.VixMainActivity
import com.belvetec.ang.vix.VixSettingsActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import proxycore.ProxyCore

class MainActivityTest : AppTestBase() {

    /**
     * setup takes the activity through create, start, resume and visible, so views and the toolbar
     * menu exist when the test reads them. The optional intent carries extras such as
     * auto-connect.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(VixMainActivity::class.java, intent).setup().get()

    /** Answers the system's VPN consent request, if one is open, with OK. */
    private fun VixMainActivity.grantVpnConsent() {
        // Robolectric records the consent intent instead of showing a system screen, and
        // receiveResult feeds RESULT_OK back to the activity's result handling. When no request is
        // pending the call does nothing, so it can be repeated inside a polling condition.
        shadowOf(this).nextStartedActivityForResult?.let { shadowOf(this).receiveResult(it.intent, Activity.RESULT_OK, null) }
    }

    private fun VixMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps connect, granting the VPN consent when the system asks for it. */
    private fun VixMainActivity.tapConnect() {
        findViewById<MaterialButton>(R.id.vix_connect).performClick()
        // The consent is answered after the click because the click is what starts the request.
        grantVpnConsent()
    }

    /**
     * Imports one vless server under the subscription named main. Connect needs at least one
     * stored server, or it stops at a toast.
     */
    private fun importOne() = importLinks("main", "vless://3f6c5b1e-8d2a-4c7e-9b1a-2e5d7f9a0c11@localhost:8443#Helsinki")

    @Test
    fun connectButtonConnectsAndDisconnects() {
        importOne()
        val activity = main()
        assertEquals("VPN выключен", activity.text(R.id.vix_status))
        val connect = activity.findViewById<MaterialButton>(R.id.vix_connect)
        activity.tapConnect()
        // The status changes only after the service reports it started, so the test polls rather
        // than asserting straight after the tap.
        idleUntil { activity.text(R.id.vix_status) == "VPN включён" }
        assertEquals("Выключить", connect.text.toString())
        // Only the prefix is checked: zero hours, zero minutes and a single-digit second count,
        // since a few seconds may pass while idling.
        assertTrue(activity.text(R.id.vix_timer).startsWith("Активно 0:00:0"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vix_connect_glow).visibility)
        // When connected the button's tint switches to the connected colour, and defaultColor
        // reads the tint's base colour.
        assertEquals(activity.getColor(R.color.vix_connect_connected), connect.backgroundTintList!!.defaultColor)
        assertTrue(ProxyCore.running)

        connect.performClick()
        idleUntil { activity.text(R.id.vix_status) == "VPN выключен" }
        assertEquals("Включить", connect.text.toString())
        // The live group, which holds the timer and traffic lines, is hidden again once the VPN is
        // off.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vix_live_group).visibility)
        assertTrue(!ProxyCore.running)
    }

    @Test
    fun recreatedScreenKeepsTheUptimeAndSessionTotal() {
        importOne()
        val controller = Robolectric.buildActivity(VixMainActivity::class.java).setup()
        controller.get().tapConnect()
        idleUntil { controller.get().text(R.id.vix_status) == "VPN включён" }
        // Records 1024 bytes of proxy uplink, which the session line formats as 1.0 KB.
        ProxyCore.recordTraffic("proxy", "uplink", 1024)
        idleUntil { controller.get().text(R.id.vix_traffic_session) == "Сессия: 1.0 KB" }
        // Advances the main looper's clock by 65 seconds, so the uptime passes one minute before
        // the screen is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        // recreate destroys and rebuilds the activity, so the timer and session total must come
        // from state that outlives it.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The message argument prints the actual timer text when the prefix check fails.
        assertTrue(controller.get().text(R.id.vix_timer), controller.get().text(R.id.vix_timer).startsWith("Активно 0:01:"))
        assertEquals("Сессия: 1.0 KB", controller.get().text(R.id.vix_traffic_session))
    }

    @Test
    fun withoutServerShowsToastAndStaysIdle() {
        val activity = main()
        activity.findViewById<MaterialButton>(R.id.vix_connect).performClick()
        // With no servers the tap ends at a toast, and the idle status and enabled button show
        // that nothing else started.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сначала вставьте ссылку. Настройки → Изменить подписку.", ShadowToast.getTextOfLatestToast())
        assertEquals("VPN выключен", activity.text(R.id.vix_status))
        assertTrue(activity.findViewById<MaterialButton>(R.id.vix_connect).isEnabled)
    }

    @Test
    fun autoConnectAfterOnboardingAndLiveTraffic() {
        importOne()
        // EXTRA_AUTO_CONNECT makes the screen connect by itself, with no tap. The consent is
        // therefore answered inside the polling condition, which repeats until the request appears
        // and the status turns on.
        val activity = main(Intent(app, VixMainActivity::class.java).putExtra(VixMainActivity.EXTRA_AUTO_CONNECT, true))
        idleUntil { activity.grantVpnConsent(); activity.text(R.id.vix_status) == "VPN включён" }
        ProxyCore.recordTraffic("proxy", "uplink", 1024)
        ProxyCore.recordTraffic("direct", "downlink", 2048)
        idleUntil { activity.text(R.id.vix_traffic_session) != "Сессия: 0 B" }
        // 1024 bytes of uplink plus 2048 of downlink make 3072 bytes, shown as 3.0 KB.
        assertEquals("Сессия: 3.0 KB", activity.text(R.id.vix_traffic_session))
        // The rate line shows upload, four spaces, then download, each a nonzero value in B/s or
        // KB/s. The exact numbers depend on elapsed time, so only their shape is matched.
        assertTrue(activity.text(R.id.vix_traffic_rate), Regex("↑ [1-9][\\d.]* K?B/s {4}↓ [1-9][\\d.]* K?B/s").matches(activity.text(R.id.vix_traffic_rate)))
        activity.findViewById<MaterialButton>(R.id.vix_connect).performClick()
        idleUntil { activity.text(R.id.vix_status) == "VPN выключен" }
    }

    @Test
    fun backgroundGuideShowsOnceAfterTheFirstConnect() {
        // The private flag lives on an object and would keep the value an earlier test in the same
        // process left, so it is reset through reflection.
        VixBackgroundKeepAlive::class.java.getDeclaredField("promptedThisSession")
            .apply { isAccessible = true }.setBoolean(VixBackgroundKeepAlive, false)
        importOne()
        val activity = main()
        val connect = activity.findViewById<MaterialButton>(R.id.vix_connect)
        activity.tapConnect()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Чтобы Vix продолжал работать"))
        guide.dismiss()
        connect.performClick()
        idleUntil { activity.text(R.id.vix_status) == "VPN выключен" }
        activity.tapConnect()
        idleUntil { activity.text(R.id.vix_status) == "VPN включён" }
        // The second connect opened no new dialog, because the latest dialog is still the first
        // guide.
        assertSame(guide, ShadowDialog.getLatestDialog())
    }

    @Test
    fun menuOpensSettingsSheetAndAbout() {
        val activity = main()
        val menu = activity.findViewById<MaterialToolbar>(R.id.vix_toolbar).menu
        assertEquals(4, menu.size())
        shadowOf(activity).clickMenuItem(R.id.vix_main_settings)
        // nextStartedActivity pops the recorded intent, so each later check sees only the intent
        // that its own click started.
        assertEquals(VixSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        shadowOf(activity).clickMenuItem(R.id.vix_main_how_it_works)
        // The sheet is shown through a fragment transaction that commits later, so the test waits
        // for its tag to appear.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(VixExplainerSheet.TAG) != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag(VixExplainerSheet.TAG) as BottomSheetDialogFragment
        assertTrue(sheet.dialog!!.isShowing)
        assertTrue((sheet.requireView() as TextView).text.startsWith("Как работает Vix"))

        shadowOf(activity).clickMenuItem(R.id.vix_main_about)
        val about = shadowOf(activity).nextStartedActivity
        assertEquals(VixAboutActivity::class.java.name, about.component!!.className)
        // The recorded intent is built into a real activity. Its version text is the first child
        // of the first view under the content frame.
        val aboutScreen = Robolectric.buildActivity(VixAboutActivity::class.java, about).setup().get()
        val texts = (aboutScreen.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        assertEquals("Vix 0.2.17", (texts.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun announcementShowsOnceAndExpiredNever() {
        // The stub serves this announcement with a valid_until far in the future, so it counts as
        // current.
        stubserver.StubServer.announcement = org.json.JSONObject()
            .put("id", "a1").put("title", "Новости").put("body", "Новые серверы").put("valid_until", "2999-01-01T00:00:00Z")
        val first = main()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Новые серверы", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
        first.finish()

        main()
        // The sleep lets the fetch running off the main thread finish before the looper is
        // drained. A second dialog for the same id would then have become the latest one.
        Thread.sleep(500)
        idleUntil { true }
        assertSame(dialog, ShadowDialog.getLatestDialog())

        // A new id whose valid_until has already passed must not show, even though it was never
        // seen.
        stubserver.StubServer.announcement = org.json.JSONObject()
            .put("id", "a2").put("body", "Старое").put("valid_until", "2020-01-01T00:00:00Z")
        main()
        Thread.sleep(500)
        idleUntil { true }
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun killSwitchStopsTheVpnAndBlocks() {
        importOne()
        val controller = Robolectric.buildActivity(VixMainActivity::class.java).setup()
        val activity = controller.get()
        activity.tapConnect()
        idleUntil { ProxyCore.running }
        // Raising the stub's minimum above the installed version and refreshing stores the new
        // minimum in settings.
        stubserver.StubServer.version.put("min_supported_version", "0.3.0")
        assertTrue(com.belvetec.ang.vix.VixKillSwitch.refresh())
        assertEquals("0.3.0", MmkvManager.decodeSettingsString("vix_min_required_version"))

        // Pausing and resuming makes the screen read the stored minimum. It then stops the VPN and
        // shows a dialog the user cannot cancel.
        controller.pause().resume()
        idleUntil { activity.text(R.id.vix_status) == "VPN выключен" }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Требуется минимум 0.3.0"))
        assertTrue(!ProxyCore.running)
        assertTrue(!shadowOf(dialog).isCancelable)
    }

    @Test
    fun maxWarningShowsOnceWhileMaxIsInstalled() {
        // Registers the package that the warning looks for in the shadow package manager.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "ru.oneme.app" })
        main()
        // No idleUntil is needed, because the warning is already showing when setup returns.
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.findViewById<TextView>(android.R.id.message)!!.text.startsWith("На вашем устройстве установлен мессенджер MAX"))
        // A second screen, with the package still installed, shows no new warning.
        main()
        assertSame(warning, ShadowDialog.getLatestDialog())
    }
}
