/*
 * Covers the update check on the settings screen. The stub server's signed version document
 * decides between up to date, an offer of a newer version, and the error toasts. Accepting the
 * offer downloads the APK into the cache and checks its SHA-256. On a match it starts the
 * installer with a content URI and read permission, and on a mismatch it deletes the file.
 * checkUpdate clears recorded toasts, taps, and waits for a second toast or a showing dialog.
 */
package com.belvetec.ang

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.vix.VixSettingsActivity
import com.google.android.material.button.MaterialButton
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class UpdateTest : AppTestBase() {

    /**
     * The screen is lazy, so each test builds it on first use, after the stub has been configured.
     */
    private val screen by lazy { Robolectric.buildActivity(VixSettingsActivity::class.java).setup().get() }

    /** Taps "check update" and returns the toast that answers it. */
    private fun checkUpdate(): String {
        ShadowToast.reset()
        screen.findViewById<MaterialButton>(R.id.vix_settings_check_update).performClick()
        // The answer is awaited as the second toast, or as a showing dialog when an offer appears.
        idleUntil { ShadowToast.shownToastCount() > 1 || ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun downloadNewer() {
        // Raising latest_version above the installed version makes the check offer a download.
        StubServer.version.put("latest_version", "0.2.18")
        checkUpdate()
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("Новая версия: 0.2.18"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun sameVersionIsUpToDate() {
        assertEquals("У вас последняя версия Vix 0.2.17", checkUpdate())
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        downloadNewer()
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI under the cache path, not as a file path.
        assertEquals("content://ru.vixapp.mobile.cache/cache/vix-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must hold exactly the bytes that the stub served.
        assertArrayEquals(StubServer.apk, File(screen.cacheDir, "vix-update.apk").readBytes())
    }

    @Test
    fun hashMismatchDeletesTheFileAndSaysSo() {
        // A hash of 64 zeros, a full-length hex SHA-256, does not match the served APK.
        StubServer.version.put("apk_sha256", "0".repeat(64))
        downloadNewer()
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Ошибка загрузки") }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SHA-256 не совпал"))
        assertFalse(File(screen.cacheDir, "vix-update.apk").exists())
        // No installer intent was started.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun eachFailureHasItsToast() {
        val signed = JSONObject(String(java.net.URL("$base/api/version.json").readBytes()))
        // Fetches the signed document, replaces the first four characters of its Base64 signature,
        // and serves the result back.
        StubServer.overrides["/api/version.json"] = 200 to signed.put("sig_b64", "AAAA" + signed.getString("sig_b64").drop(4)).toString()
        assertEquals("Подпись обновления не прошла проверку", checkUpdate())

        // A payload_b64 given as a number instead of a string gets the damaged-reply toast.
        StubServer.overrides["/api/version.json"] = 200 to "{\"payload_b64\": 5}"
        assertEquals("Ответ сервера повреждён", checkUpdate())

        StubServer.overrides.clear()
        // The vix.server property points the client at a closed port, and the finally block
        // restores it for the tests that follow.
        System.setProperty("vix.server", "http://127.0.0.1:1")
        try {
            assertEquals("Нет соединения с сервером обновлений", checkUpdate())
        } finally {
            System.setProperty("vix.server", base)
        }
    }
}
