/*
 * Shows a settings screen whose buttons check for updates, restart onboarding, open a support chat
 * and send a debug log to a server, with a five-minute wait after each successful send. The time
 * of the last successful send is stored in MmkvManager settings, and cooldownTick reads it once
 * per second on the main looper to disable the report button and show a countdown. A report first
 * copies the log to the clipboard, then uploads it on the IO dispatcher and branches on
 * UploadResult. Only a successful upload stores a new timestamp; a failed one re-enables the
 * button. Re-onboarding stops the service, deletes stored subscriptions and servers, clears the
 * onboarded flag and restarts the task at the onboarding screen.
 */
package com.belvetec.ang.vix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * In-app Vix settings surface.
 * Holds the manual update trigger, the re-onboarding entry, and about info.
 */
class VixSettingsActivity : AppCompatActivity() {

    private val cooldownKey = "vix_last_log_send_ts"
    /**
     * 5 × 60 × 1000 = 300000 ms, the wait that follows a successful upload.
     */
    private val cooldownMs = 5L * 60L * 1000L
    private var cooldownButton: MaterialButton? = null
    private val cooldownHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while time remains, so the loop stops by itself when the wait ends.
     * For example, 125000 ms left gives totalSec 125, mm 2 and ss 5, shown as 2:05.
     */
    private val cooldownTick = object : Runnable {
        override fun run() {
            // Stays null until onCreate binds the button, so a tick that runs earlier does
            // nothing.
            val btn = cooldownButton ?: return
            val remaining = remainingCooldownMs()
            if (remaining <= 0L) {
                btn.isEnabled = true
                btn.text = "Сообщить о проблеме"
            } else {
                val totalSec = remaining / 1000L
                val mm = totalSec / 60L
                val ss = totalSec % 60L
                btn.isEnabled = false
                btn.text = "Отправлено, жди %d:%02d".format(mm, ss)
                cooldownHandler.postDelayed(this, 1000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vix_settings)

        findViewById<MaterialToolbar>(R.id.vix_settings_toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.vix_settings_current_version).text =
            "Установлено: Vix 0.2.17"

        findViewById<MaterialButton>(R.id.vix_settings_check_update).setOnClickListener {
            VixUpdateManager.checkAndPrompt(this)
        }

        findViewById<MaterialButton>(R.id.vix_settings_reonboard).setOnClickListener {
            confirmAndReonboard()
        }

        cooldownButton = findViewById(R.id.vix_settings_copy_debug)
        cooldownButton?.setOnClickListener { copyDebugLog() }
        // Running the tick once at creation brings back the disabled countdown if the screen is
        // reopened during the wait.
        cooldownTick.run()

        findViewById<TextView>(R.id.vix_settings_footer).setOnClickListener {
            openVixBot()
        }
    }

    /**
     * Open the support bot in the user's default Telegram (or fall back to a t.me web URL).
     * Uses tg:// for native handoff when the app is installed, falls back to https t.me
     * so users without Telegram still land on the bot's web preview page.
     */
    private fun openVixBot() {
        val tgUri = android.net.Uri.parse("tg://resolve?domain=example_support_bot")
        val webUri = android.net.Uri.parse("https://t.me/example_support_bot")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, tgUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (_: Throwable) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, webUri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Throwable) {
                android.util.Log.w("VixSettings", "Failed to open @example_support_bot", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending ticks so the self-posting runnable stops once the activity is gone.
        cooldownHandler.removeCallbacksAndMessages(null)
    }

    /**
     * A missing or non-numeric stored value counts as 0, so the elapsed time is large and the
     * result is clamped to 0. A timestamp 60000 ms old gives 240000. A stored time later than now
     * gives a value above cooldownMs.
     */
    private fun remainingCooldownMs(): Long {
        val raw = MmkvManager.decodeSettingsString(cooldownKey)
        val last = raw?.toLongOrNull() ?: 0L
        val since = System.currentTimeMillis() - last
        return (cooldownMs - since).coerceAtLeast(0L)
    }

    private fun copyDebugLog() {
        val logText = VixDebugLog.readForClipboard(this)
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Fallback: clipboard holds a copy in case the upload fails.
        clipboard.setPrimaryClip(ClipData.newPlainText("Vix debug log", logText))

        // Disabling the button before the coroutine starts stops a second tap from starting a
        // parallel upload.
        cooldownButton?.isEnabled = false
        cooldownButton?.text = "Отправляем…"

        lifecycleScope.launch {
            // The blocking upload runs on the IO dispatcher. The when block then runs back in
            // lifecycleScope, which uses the main thread, so it can safely change views and show
            // dialogs.
            val result = withContext(Dispatchers.IO) { uploadDebugLog(logText) }
            when (result) {
                UploadResult.OK -> {
                    // Only this branch writes the timestamp, so a failed upload starts no wait.
                    MmkvManager.encodeSettings(cooldownKey, System.currentTimeMillis().toString())
                    // Calling the tick right away switches the button to the countdown and starts
                    // the one-second loop.
                    cooldownTick.run()
                    androidx.appcompat.app.AlertDialog.Builder(this@VixSettingsActivity)
                        .setTitle("Спасибо!")
                        .setMessage(
                            "Админ получил ваши логи ✅\n\n" +
                                "Работаем над исправлением. Если проблема критичная — " +
                                "напишите в @example_support_bot."
                        )
                        .setPositiveButton("Понятно", null)
                        .show()
                }
                // Restores the default enabled button so the user can try again at once.
                UploadResult.NETWORK_ERROR -> {
                    cooldownButton?.isEnabled = true
                    cooldownButton?.text = "Сообщить о проблеме"
                    androidx.appcompat.app.AlertDialog.Builder(this@VixSettingsActivity)
                        .setTitle("Нет соединения")
                        .setMessage(
                            "Не смогли отправить логи на сервер. Они скопированы в " +
                                "буфер обмена — вставь их в @example_support_bot вручную."
                        )
                        .setPositiveButton("Ок", null)
                        .show()
                }
                UploadResult.SERVER_ERROR -> {
                    cooldownButton?.isEnabled = true
                    cooldownButton?.text = "Сообщить о проблеме"
                    androidx.appcompat.app.AlertDialog.Builder(this@VixSettingsActivity)
                        .setTitle("Ошибка сервера")
                        .setMessage(
                            "Сервер вернул ошибку. Логи скопированы в буфер обмена " +
                                "— вставь их в @example_support_bot вручную."
                        )
                        .setPositiveButton("Ок", null)
                        .show()
                }
            }
        }
    }

    private enum class UploadResult { OK, NETWORK_ERROR, SERVER_ERROR }

    /**
     * Any exception, whether from building the request or from the call, becomes NETWORK_ERROR. A
     * response outside the 2xx range becomes SERVER_ERROR. The use block closes the response on
     * every path.
     */
    private fun uploadDebugLog(body: String): UploadResult {
        return try {
            val mediaType = "text/plain; charset=utf-8".toMediaType()
            val requestBody: RequestBody = body.toRequestBody(mediaType)
            val builder = Request.Builder()
                .url("https://updates.relay.example/api/logs")
                .post(requestBody)
            // Attach the shared per-install identification headers.
            HwidProvider.buildRequestHeaders("0.2.17").forEach { (k, v) ->
                builder.addHeader(k, v)
            }
            val request = builder.build()
            VixHttpClient.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) UploadResult.OK else {
                    android.util.Log.w("VixSettings", "Upload HTTP ${response.code}")
                    UploadResult.SERVER_ERROR
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("VixSettings", "Upload failed", e)
            UploadResult.NETWORK_ERROR
        }
    }

    /**
     * Asks for confirmation first. Only the positive button goes on to the destructive reset;
     * Cancel just closes the dialog.
     */
    private fun confirmAndReonboard() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Изменить подписку?")
            .setMessage(
                "Текущая подписка и серверы будут удалены. " +
                    "Вам нужно будет вставить новую ссылку."
            )
            .setPositiveButton("Да, изменить") { _, _ -> performReonboard() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun performReonboard() {
        // Stop VPN, then clear stored configs and reset flag.
        try {
            // A failure here is ignored, so the stored data is still cleared.
            com.belvetec.ang.handler.V2RayServiceManager.stopVService(this)
        } catch (_: Throwable) {
        }
        clearAllProfilesAndSubscriptions()
        // The onboarded flag is set to false before the onboarding screen opens.
        MmkvManager.encodeSettings("vix_onboarded_v1", false)

        val intent = Intent(this, VixOnboardingActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
            // onboarding becomes the root and Back cannot return to the old screens.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * First, each subscription's servers are removed by its guid, and then the subscription
     * itself. Any servers still listed are then removed from a separate list made by toList, so
     * the loop does not walk a collection that is being changed. An exception ends the clearing
     * early and is ignored.
     */
    private fun clearAllProfilesAndSubscriptions() {
        try {
            val subs = MmkvManager.decodeSubscriptions()
            for (sub in subs) {
                MmkvManager.removeServerViaSubid(sub.guid)
                MmkvManager.removeSubscription(sub.guid)
            }
            val servers = MmkvManager.decodeAllServerList().toList()
            for (serverGuid in servers) {
                MmkvManager.removeServer(serverGuid)
            }
        } catch (_: Throwable) {
        }
    }
}
