/*
 * Exercises the first-run screen that takes a subscription link, checks it, fetches it from the
 * stub server and stores its servers. It then hands over to the main screen with auto-connect.
 * submit types a link, taps continue and waits until the input layout shows an error or the
 * activity finishes, so a null result means success. The import tests go below the screen to
 * importLinks and AngConfigManager.importBatchConfig, and read the results back from MmkvManager.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.vix.VixMainActivity
import com.belvetec.ang.vix.VixOnboardingActivity
import com.belvetec.ang.vix.VixSubscriptionCleanup
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

class OnboardingTest : AppTestBase() {

    /**
     * These are the two server links for the tests: a vless link with reality options, and a
     * trojan link whose password and name are percent-encoded so their decoding can be checked.
     */
    private val vless = "vless://3f6c5b1e-8d2a-4c7e-9b1a-2e5d7f9a0c11@localhost:8443?security=reality&sni=a.example#Helsinki"
    private val trojan = "trojan://pass%40word@127.0.0.2:443?sni=b.example#%F0%9F%87%B7%F0%9F%87%BA%20MSK"

    private fun onboarding(intent: Intent? = null) =
        Robolectric.buildActivity(VixOnboardingActivity::class.java, intent).setup().get()

    private fun submit(activity: VixOnboardingActivity, url: String): String? {
        activity.findViewById<TextInputEditText>(R.id.vix_input_url).setText(url)
        activity.findViewById<MaterialButton>(R.id.vix_continue).performClick()
        val layout = activity.findViewById<TextInputLayout>(R.id.vix_input_layout)
        // Success finishes the activity and leaves the error null. Failure keeps the activity open
        // and shows a message.
        idleUntil { layout.error != null || activity.isFinishing }
        return layout.error?.toString()
    }

    @Test
    fun importsSubscriptionAndOpensMainScreenWithServerSelected() {
        // The body is Base64 of three lines, and the ss line is unsupported, so only two servers
        // are stored.
        StubServer.subscriptions["t1"] = Base64.encodeToString("$vless\n$trojan\nss://unsupported@x:1\n".toByteArray(), Base64.NO_WRAP)
        val activity = onboarding()
        // $base points at the stub server, whose /sub/<token> path serves the body set above.
        assertNull(submit(activity, "$base/sub/t1"))

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VixMainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(VixMainActivity.EXTRA_AUTO_CONNECT, false))
        assertTrue(MmkvManager.decodeSettingsBool("vix_onboarded_v1", false))
        val servers = MmkvManager.decodeAllServerList()
        assertEquals(2, servers.size)
        assertTrue(MmkvManager.getSelectServer() in servers)
        val trojanServer = servers.map { MmkvManager.decodeServerConfig(it)!! }.single { it.configType == "trojan" }
        // Decoding turns %40 into @ in the password, and turns the encoded emoji and %20 into a
        // flag and a space in the remark.
        assertEquals(listOf("127.0.0.2", "443", "pass@word", "🇷🇺 MSK"),
            listOf(trojanServer.server, trojanServer.serverPort, trojanServer.password, trojanServer.remarks))

        // Onboarded: the launcher goes straight to the main screen.
        val again = onboarding()
        assertTrue(again.isFinishing)
        assertEquals(VixMainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachBadInputShowsItsMessage() {
        // A body holding only a newline parses to no servers.
        StubServer.subscriptions["empty"] = "\n"
        val activity = onboarding()
        // Each input maps to its expected message. The cases are an empty field, a wrong scheme, a
        // space, a link the screen judges incomplete, a closed port, an empty body and an unknown
        // token.
        val cases = mapOf(
            "" to "Поле пустое. Вставьте ссылку из @example_helper.",
            "ftp://a.example/x" to "Ссылка должна начинаться с https://",
            "https://a.exa mple/x" to "В ссылке есть пробел. Скопируйте её ещё раз.",
            "https://localhost/sub" to "Ссылка выглядит неполной.",
            "http://127.0.0.1:1/sub/x" to "Ошибка сети. Попробуйте ещё раз.",
            "$base/sub/empty" to "Подписка пустая или истекла. Получите новую ссылку в @example_helper.",
            "$base/sub/unknown" to "Подписка пустая или истекла. Получите новую ссылку в @example_helper.",
        )
        for ((input, message) in cases) {
            // The input doubles as the assertion message, so a failing case names itself.
            assertEquals(input, message, submit(activity, input))
            // The button label goes back to its idle text after every failure, whether it came
            // before or after the network call.
            assertEquals("Продолжить", activity.findViewById<MaterialButton>(R.id.vix_continue).text.toString())
        }
        // None of the failures left a subscription behind.
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }

    @Test
    fun fillsTheFieldFromClipboardAndFromTheIntent() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has spaces around it, and the field receives it trimmed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "  https://panel.example/sub/abc  "))
        val activity = onboarding()
        val field = activity.findViewById<TextInputEditText>(R.id.vix_input_url)
        // Focusing the empty field is what pulls the clipboard text in.
        field.requestFocus()
        assertEquals("https://panel.example/sub/abc", field.text.toString())
        field.setText("typed")
        // The paste button replaces the typed text with the clipboard's.
        activity.findViewById<MaterialButton>(R.id.vix_paste).performClick()
        assertEquals("https://panel.example/sub/abc", field.text.toString())

        // With the prefill extra set, the field takes the extra's value rather than the
        // clipboard's.
        val prefilled = onboarding(Intent(app, VixOnboardingActivity::class.java).putExtra("vix_prefill_url", "https://x.example/s"))
        val prefilledField = prefilled.findViewById<TextInputEditText>(R.id.vix_input_url)
        prefilledField.requestFocus()
        assertEquals("https://x.example/s", prefilledField.text.toString())
    }

    @Test
    fun secondImportOfAnotherLinkReplacesTheFirst() {
        // The pair is the number of servers imported and the number of new subscriptions: here two
        // servers under one new subscription.
        assertEquals(2 to 1, importLinks("first", vless, trojan))
        val firstSub = MmkvManager.decodeSubsList().single()
        // This is the same vless server on another port, under a different link: one server and
        // one new subscription.
        assertEquals(1 to 1, importLinks("second", vless.replace("8443", "9443")))

        val sub = MmkvManager.decodeSubscriptions().single()
        // A new guid holds the second link, and the first subscription with its servers is gone.
        assertTrue(sub.guid != firstSub)
        assertEquals("$base/sub/second", sub.subscription.url)
        val servers = MmkvManager.decodeAllServerList()
        assertEquals("9443", MmkvManager.decodeServerConfig(servers.single())!!.serverPort)
        assertEquals(servers.single(), MmkvManager.getSelectServer())
        // subIdsForUrl matches the URL with its surrounding spaces trimmed.
        assertEquals(setOf(sub.guid), VixSubscriptionCleanup.subIdsForUrl(" $base/sub/second "))
    }

    @Test
    fun importRules() {
        // The same link again reuses its subscription and replaces its servers.
        assertEquals(2 to 1, importLinks("t", vless, trojan))
        // The 0 shows that no subscription was added, and only one server is left afterwards.
        assertEquals(1 to 0, importLinks("t", trojan))
        assertEquals(1, MmkvManager.decodeAllServerList().size)

        // Past the panel's device cap nothing is imported and the stored servers stay.
        StubServer.maxDevices = 0
        StubServer.subscriptions["capped"] = vless
        // The manager is called directly, and the 0 to 0 result with the unchanged list shows the
        // earlier server survived.
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("$base/sub/capped", "", false))
        assertEquals(1, MmkvManager.decodeAllServerList().size)

        // An unreachable host surfaces as an IOException rather than a zero result. Reaching the
        // throw means the call returned normally.
        try {
            AngConfigManager.importBatchConfig("http://127.0.0.1:1/sub/t", "", false)
            throw AssertionError("no IOException")
        } catch (expected: IOException) {
        }
    }
}
