/*
 * Tests the settings screen's report, reset and version actions against the stub server. The
 * report button copies the debug log to the clipboard and uploads the same text to /api/logs.
 * After a successful upload it disables itself for a cooldown that survives reopening the screen,
 * while a server error leaves it usable. Changing the subscription, once confirmed, stops the
 * service, wipes servers and subscriptions, clears the onboarded flag and opens onboarding.
 */
package com.belvetec.ang

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.vix.VixDebugLog
import com.belvetec.ang.vix.VixOnboardingActivity
import com.belvetec.ang.vix.VixSettingsActivity
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class SettingsTest : AppTestBase() {

    private fun settings() = Robolectric.buildActivity(VixSettingsActivity::class.java).setup().get()

    /**
     * Returns the message text of the most recent dialog, and fails if that dialog is not an
     * AlertDialog.
     */
    private fun latestMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun reportAProblemUploadsTheLogAndStartsTheCooldown() {
        // Writes a checkpoint, so the copied log has a known line to look for.
        VixDebugLog.checkpoint(app, "Test.before", "detail=1")
        val screen = settings()
        assertEquals("Установлено: Vix 0.2.17", screen.findViewById<TextView>(R.id.vix_settings_current_version).text.toString())
        val report = screen.findViewById<MaterialButton>(R.id.vix_settings_copy_debug)
        report.performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }

        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // Each log line is a millisecond timestamp, then the checkpoint name and its detail.
        assertTrue(clip, Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} Test\.before detail=1\n""").containsMatchIn(clip))
        // The stub received exactly the clipboard text, in a single upload.
        assertEquals(listOf(clip), StubServer.uploadedLogs)
        assertTrue(latestMessage().startsWith("Админ получил ваши логи"))
        assertFalse(report.isEnabled)
        // The label counts down from five minutes, so at the check it shows 4 or 5 whole minutes.
        assertTrue(report.text.toString(), report.text.matches(Regex("Отправлено, жди [45]:\\d\\d")))

        // Reopened within five minutes, the screen still counts down.
        assertFalse(settings().findViewById<MaterialButton>(R.id.vix_settings_copy_debug).isEnabled)
    }

    @Test
    fun aServerErrorLeavesTheButtonUsable() {
        // Makes the stub answer the upload path with status 500 and an empty body.
        StubServer.overrides["/api/logs"] = 500 to ""
        val report = settings().findViewById<MaterialButton>(R.id.vix_settings_copy_debug)
        report.performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertTrue(latestMessage().startsWith("Сервер вернул ошибку"))
        assertTrue(report.isEnabled)
        assertEquals("Сообщить о проблеме", report.text.toString())
    }

    @Test
    fun changeSubscriptionClearsEverythingAndReturnsToOnboarding() {
        importLinks("s", "trojan://pw@localhost:443#A", "trojan://pw@localhost:444#B")
        MmkvManager.encodeSettings("vix_onboarded_v1", true)
        // Starts the service, so the reset has something to stop.
        V2RayServiceManager.startVService(app)
        val screen = settings()
        screen.findViewById<MaterialButton>(R.id.vix_settings_reonboard).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen finishes only after the confirmed reset has run, so the checks below see its
        // results.
        idleUntil { screen.isFinishing }

        assertFalse(V2RayServiceManager.isRunning())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
        assertFalse(MmkvManager.decodeSettingsBool("vix_onboarded_v1", true))
        assertEquals(VixOnboardingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
