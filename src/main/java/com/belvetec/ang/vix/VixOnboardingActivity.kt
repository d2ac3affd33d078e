package com.belvetec.ang.vix

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belvetec.ang.R
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First-launch onboarding screen — collects the user's subscription URL.
 *
 * The pasted subscription URL is handed to
 * [com.belvetec.ang.handler.AngConfigManager.importBatchConfig]. On success we
 * navigate to [VixMainActivity] and finish.
 *
 * **Failure isolation:** import failures are converted into a Russian-language
 * error shown inline, and the user can try again.
 */
class VixOnboardingActivity : AppCompatActivity() {

    companion object {
        /** Single MMKV key recording whether we have already onboarded. */
        private const val KEY_ONBOARDED = "vix_onboarded_v1"
        private const val TAG = "VixOnboarding"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fast-path: if onboarding was already completed on a previous launch,
        // skip every bit of UI / input wiring and jump straight to
        // VixMainActivity.
        if (MmkvManager.decodeSettingsBool(KEY_ONBOARDED, false)) {
            launchMainAndFinish()
            // Returning here skips setContentView and all listener wiring. This activity is
            // already finishing and never draws.
            return
        }
        setContentView(R.layout.activity_vix_onboarding)

        val root = findViewById<ViewGroup>(R.id.vix_onboarding_root)
        val inputLayout = findViewById<TextInputLayout>(R.id.vix_input_layout)
        val inputField = findViewById<TextInputEditText>(R.id.vix_input_url)
        val pasteBtn = findViewById<MaterialButton>(R.id.vix_paste)
        val continueBtn = findViewById<MaterialButton>(R.id.vix_continue)

        // Drop focus + collapse keyboard when user taps outside the input.
        root.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            currentFocus?.clearFocus()
        }

        val checkUpdateBtn = findViewById<MaterialButton>(R.id.vix_check_update)
        val openBotBtn = findViewById<MaterialButton>(R.id.vix_open_bot)

        // Manual update check.
        checkUpdateBtn.setOnClickListener {
            VixDebugLog.checkpoint(this, "Onb.checkUpdateTap")
            VixUpdateManager.checkAndPrompt(this)
        }

        // Open the Telegram bot in the native client via tg:// deeplink.
        // Falls back to the https://t.me link when that fails.
        openBotBtn.setOnClickListener {
            VixDebugLog.checkpoint(this, "Onb.openBotTap")
            // Try tg:// scheme first, then the web link; if both fail, ask the
            // user to open the bot manually.
            val triedTg = runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_helper"))
                )
            }
            if (triedTg.isFailure) {
                val triedWeb = runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_helper"))
                    )
                }
                if (triedWeb.isFailure) {
                    Log.w(TAG, "Failed to open bot link", triedWeb.exceptionOrNull())
                    Toast.makeText(
                        this,
                        "Откройте @example_helper в Telegram вручную.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        pasteBtn.setOnClickListener {
            val clip = clipboardText()
            if (clip.isNullOrBlank()) {
                Toast.makeText(this, "Буфер пуст", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Paste replaces the field content, it does not append.
            val trimmed = clip.trim()
            // The previous content is discarded, and the field error is cleared because the text
            // changed.
            inputField.setText(trimmed)
            inputLayout.error = null
            // Move cursor to end.
            inputField.setSelection(inputField.text?.length ?: 0)
        }

        // Autofill clipboard URL when input gains focus AND the field is
        // currently empty. Only prefill if the clipboard content starts with
        // `https://` or `http://`; anything else is silently ignored.
        var hasPrefilledFromClipboard = false
        // This is a one-shot per activity instance. After the first focus that finds text, or that
        // fills from the clipboard, later focus changes never touch the field.
        inputField.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus || hasPrefilledFromClipboard) return@setOnFocusChangeListener
            // Only fill an empty field — never clobber something the user already typed.
            val current = inputField.text
            if (!current.isNullOrEmpty()) {
                // Text already present, whether typed or from the intent prefill, permanently
                // disables the clipboard autofill, even if the user clears the field later.
                hasPrefilledFromClipboard = true
                return@setOnFocusChangeListener
            }
            val raw = clipboardText()?.trim().orEmpty()
            val eligible = raw.startsWith("https://") || raw.startsWith("http://")
            if (!eligible) return@setOnFocusChangeListener
            inputField.setText(raw)
            inputField.setSelection(raw.length)
            hasPrefilledFromClipboard = true
        }

        // Prefill the URL passed in by the launching intent, if present.
        intent?.getStringExtra("vix_prefill_url")?.let { prefill ->
            if (prefill.isNotBlank()) {
                // setText does not change focus, so this prefill happens before the first focus
                // event. That makes the focus listener find the field non-empty.
                inputField.setText(prefill)
                inputField.setSelection(prefill.length)
                // Only the length is logged, never the URL itself.
                VixDebugLog.checkpoint(this, "Onb.prefillFromIntent", "len=${prefill.length}")
            }
        }

        continueBtn.setOnClickListener {
            val text = inputField.text?.toString()?.trim().orEmpty()
            inputLayout.error = null

            // Validation happens here, once, on Continue. Returns a Russian-language
            // reason on failure that we paint under the field.
            VixDebugLog.checkpoint(this, "Onb.continueTap", "len=${text.length}")
            // Only Invalid stops the flow. A Success here means the text merely passed the local
            // checks, and the network import can still reject it.
            when (val quick = preValidate(text)) {
                is ImportResult.Invalid -> {
                    inputLayout.error = quick.reason
                    VixDebugLog.checkpoint(this, "Onb.preValidate.fail", quick.reason)
                    return@setOnClickListener
                }
                else -> { /* fall through to network import */ }
            }

            // Button-level spinner — disable + swap text.
            continueBtn.isEnabled = false
            continueBtn.text = "Подключаем…"

            // lifecycleScope runs this on the main thread, so the UI updates after the import need
            // no thread switch. The job is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                val result = importSubscriptionIO(text)
                VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.importResult", result.javaClass.simpleName)
                when (result) {
                    is ImportResult.Success -> {
                        // Persist before navigating so the fast path in onCreate applies from the
                        // very next launch.
                        MmkvManager.encodeSettings(KEY_ONBOARDED, true)
                        // Open the main screen with the auto-connect flag set.
                        launchMainAndFinish(autoConnect = true)
                    }
                    is ImportResult.Invalid -> {
                        continueBtn.isEnabled = true
                        // Restores the label that was replaced by the progress text while
                        // importing.
                        continueBtn.text = "Продолжить"
                        inputLayout.error = result.reason
                    }
                }
            }
        }
    }

    /** Outcome of an import attempt — surfaced verbatim to the user on failure. */
    private sealed class ImportResult {
        object Success : ImportResult()
        data class Invalid(val reason: String) : ImportResult()
    }

    /**
     * Cheap synchronous pre-validation. Catches every input problem we can detect
     * without a network call. Returns a Russian error reason on failure or
     * [ImportResult.Success] when the URL looks vaguely like a real subscription
     * link (the actual provider may still reject it once we hit the network —
     * that's covered by [importSubscriptionIO]).
     */
    private fun preValidate(raw: String): ImportResult {
        if (raw.isEmpty()) {
            return ImportResult.Invalid("Поле пустое. Вставьте ссылку из @example_helper.")
        }
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) {
            return ImportResult.Invalid("Ссылка должна начинаться с https://")
        }
        // Leading and trailing whitespace was already trimmed on Continue, so this only catches
        // whitespace inside the link.
        if (raw.contains(' ') || raw.contains('\n') || raw.contains('\t')) {
            return ImportResult.Invalid("В ссылке есть пробел. Скопируйте её ещё раз.")
        }
        // Require at least one dot somewhere after the scheme.
        val afterScheme = raw.substringAfter("://")
        if (!afterScheme.contains('.')) {
            return ImportResult.Invalid("Ссылка выглядит неполной.")
        }
        return ImportResult.Success
    }

    /**
     * Actually fetches and imports the subscription. Wrapped so any exception
     * is converted into [ImportResult.Invalid] with a Russian-language reason —
     * the UI never sees a crash.
     */
    private suspend fun importSubscriptionIO(url: String): ImportResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so the network fetch inside importBatchConfig stays off the
        // main thread.
        try {
            VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.import.start")
            val (serversAdded, subsAdded) = AngConfigManager.importBatchConfig(url, "", false)
            Log.i(TAG, "Onboarding import result: servers=$serversAdded subs=$subsAdded")
            VixDebugLog.checkpoint(
                this@VixOnboardingActivity,
                "Onb.import.counts",
                "servers=$serversAdded subs=$subsAdded",
            )
            // A reachable link that yields neither servers nor subscriptions counts as a failure.
            // For example, 0 servers and 0 subs is Invalid, while 0 servers and 1 sub is Success.
            if (serversAdded <= 0 && subsAdded <= 0) {
                ImportResult.Invalid("Подписка пустая или истекла. Получите новую ссылку в @example_helper.")
            } else {
                ImportResult.Success
            }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "Onboarding import UnknownHost", e)
            VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.import.unknownHost", e.message ?: "")
            ImportResult.Invalid("Сервер не отвечает. Проверьте интернет.")
        } catch (e: SocketTimeoutException) {
            Log.w(TAG, "Onboarding import Timeout", e)
            VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.import.timeout", e.message ?: "")
            ImportResult.Invalid("Сервер долго не отвечает. Попробуйте ещё раз.")
        } catch (e: IOException) {
            Log.w(TAG, "Onboarding import IOException", e)
            VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.import.io", e.message ?: "")
            ImportResult.Invalid("Ошибка сети. Попробуйте ещё раз.")
        } catch (e: Throwable) {
            Log.w(TAG, "Onboarding import threw", e)
            VixDebugLog.checkpoint(this@VixOnboardingActivity, "Onb.import.error", "${e.javaClass.simpleName}: ${e.message}")
            ImportResult.Invalid("Не удалось обработать ссылку. Скопируйте её ещё раз.")
        }
    }

    /** Reads the clipboard and returns the first text part, or null when empty. */
    private fun clipboardText(): String? {
        // Any failure while reading the clipboard returns null instead of
        // crashing the onboarding flow.
        return runCatching {
            val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return@runCatching null
            val clip = cm.primaryClip ?: return@runCatching null
            if (clip.itemCount == 0) return@runCatching null
            // Only the first clip item is used. coerceToText also turns non-text items, such as
            // URIs, into text.
            clip.getItemAt(0).coerceToText(this)?.toString()
        }.getOrElse { e ->
            Log.w(TAG, "clipboardText failed", e)
            null
        }
    }

    /**
     * Transition to [VixMainActivity] and tear ourselves down. Uses
     * `FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK` so the back stack is
     * reset cleanly.
     *
     * When [autoConnect] is true, the `vix_auto_connect` extra is passed to the
     * main activity.
     */
    private fun launchMainAndFinish(autoConnect: Boolean = false) {
        val intent = Intent(this, VixMainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK clears the whole task, this activity included.
            // Back from the main screen therefore cannot return to onboarding.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (autoConnect) {
                putExtra(VixMainActivity.EXTRA_AUTO_CONNECT, true)
            }
        }
        startActivity(intent)
        finish()
    }

    /**
     * Tap-to-dismiss-keyboard support. When a touch-down lands outside the
     * currently focused EditText, collapse the IME and clear focus. The event
     * is still dispatched normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a touch-down is checked, so drags and lifts do not dismiss the keyboard
        // mid-gesture. Raw screen coordinates are compared with the field's global visible rect.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused is EditText) {
                val rect = Rect()
                focused.getGlobalVisibleRect(rect)
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(focused.windowToken, 0)
                    focused.clearFocus()
                }
            }
        }
        // Always delegates, so a tap that dismisses the keyboard still reaches the button under
        // it.
        return super.dispatchTouchEvent(ev)
    }
}
