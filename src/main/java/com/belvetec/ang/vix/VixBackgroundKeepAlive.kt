/*
 * Guides the user to lift background limits for the app. It checks battery-optimization exemption
 * and whether the maker or brand is in the Xiaomi family, then builds a dialog whose buttons open
 * system settings screens. maybePromptAfterConnect is the automatic entry and is gated by an
 * in-memory flag and a stored opt-out, while showGuideDialog can also be called straight from a
 * menu. Every settings launch goes through tryStart and falls back through a chain of intents that
 * ends at the app details page.
 */
package com.belvetec.ang.vix

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.MmkvManager

/**
 * Объясняет пользователю как отключить оптимизации батареи и прочие
 * ограничения фоновой работы, чтобы VPN продолжал работать когда экран
 * выключен или приложение свёрнуто.
 *
 * Для устройств Xiaomi / Redmi / POCO, кроме стандартного battery-exemption
 * диалога, дополнительно открываем страницу автозапуска MIUI.
 *
 * После connect срабатывает автоматически не больше одного раза за сессию.
 */
object VixBackgroundKeepAlive {
    private const val TAG = "VixBgKeepAlive"
    private const val KEY_SILENCED = "vix_bg_keepalive_silenced_v1"

    /**
     * This lives only in memory, so it resets when the process restarts. That process lifetime is
     * what counts as a session here.
     */
    @Volatile private var promptedThisSession = false

    private val XIAOMI_VENDORS = setOf("xiaomi", "redmi", "poco")

    fun isBatteryExempt(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (t: Throwable) {
            Log.w(TAG, "isIgnoringBatteryOptimizations failed", t)
            // On failure the app is treated as exempt. This suppresses the automatic prompt on
            // non-Xiaomi devices and replaces the Allow button with a plain acknowledgement.
            true
        }
    }

    fun isXiaomiFamily(): Boolean {
        val m = (Build.MANUFACTURER ?: "").lowercase()
        val b = (Build.BRAND ?: "").lowercase()
        // A match on either field is enough, and both are compared in lower case. A null value
        // becomes empty and matches nothing.
        return m in XIAOMI_VENDORS || b in XIAOMI_VENDORS
    }

    /** Auto-prompt called after a connect. Shows at most once per session. */
    fun maybePromptAfterConnect(activity: Activity) {
        if (promptedThisSession) return
        // The flag is set before the other checks, so a silenced or already exempt device also
        // uses up this session's single attempt.
        promptedThisSession = true
        if (MmkvManager.decodeSettingsBool(KEY_SILENCED)) return
        // Xiaomi-family devices still get the dialog when already exempt, because the dialog also
        // carries the separate autostart step.
        if (isBatteryExempt(activity) && !isXiaomiFamily()) return
        showGuideDialog(activity, fromMenu = false)
    }

    fun showGuideDialog(activity: Activity, fromMenu: Boolean) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the call returns
        // without doing anything.
        if (activity.isFinishing || activity.isDestroyed) return
        val isXiaomi = isXiaomiFamily()
        val battExempt = isBatteryExempt(activity)

        val msg = buildString {
            append("Чтобы Vix продолжал работать, когда экран выключен или приложение свёрнуто, ")
            append("система должна разрешить ему работать в фоне без ограничений.\n\n")
            if (isXiaomi) {
                append("На вашем телефоне (Xiaomi / Redmi / POCO) нужно два действия:\n")
                append(
                    if (battExempt) "1. Работа без ограничений — уже включена ✓\n"
                    else "1. «Разрешить» — работа без ограничений батареи.\n",
                )
                append("2. «Автозапуск» — включите Vix в списке автозапуска.")
                append("\n\nИ закрепите Vix в недавних приложениях: откройте список недавних, потяните карточку Vix вниз (или удержите) и нажмите замок.")
            } else {
                append("Нажмите «Разрешить» и подтвердите в системном окне.")
            }
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle("Работа в фоне")
            .setMessage(msg)

        // Only a non-exempt app gets the Allow action. After it runs, Xiaomi users get a toast
        // pointing them to the autostart button.
        if (!battExempt) {
            builder.setPositiveButton("Разрешить") { _, _ ->
                requestBatteryExempt(activity)
                if (isXiaomi) toastAutostartHint(activity)
            }
        } else {
            builder.setPositiveButton("Понятно", null)
        }

        if (isXiaomi) {
            builder.setNeutralButton("Автозапуск") { _, _ -> openXiaomiAutostart(activity) }
        }

        // The automatic prompt offers a never-show-again action, which sets the opt-out that
        // maybePromptAfterConnect checks. From the menu this button only closes the dialog.
        if (fromMenu) {
            builder.setNegativeButton("Закрыть", null)
        } else {
            builder.setNegativeButton("Больше не показывать") { _, _ ->
                MmkvManager.encodeSettings(KEY_SILENCED, true)
            }
        }

        try {
            builder.show()
        } catch (t: Throwable) {
            Log.w(TAG, "showGuideDialog failed", t)
        }
    }

    private fun requestBatteryExempt(activity: Activity) {
        // Direct system dialog (asks user yes/no).
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}"),
        )
        // Each later step runs only if the previous startActivity threw, for example when no
        // activity handles that intent.
        if (tryStart(activity, direct)) return
        // Fallback: opens Battery optimization settings list.
        if (tryStart(activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return
        // Last resort: App info page.
        openAppDetails(activity)
    }

    private fun openXiaomiAutostart(activity: Activity) {
        val intent = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        // The component is a fixed activity in the security center package. If it cannot start,
        // that package's launcher entry is tried next, and then a toast with manual steps is shown
        // along with the app details page.
        if (tryStart(activity, intent)) return
        // Fallback на launch activity Security Center.
        val fallback = activity.packageManager
            .getLaunchIntentForPackage("com.miui.securitycenter")
        if (fallback != null && tryStart(activity, fallback)) return
        Toast.makeText(
            activity,
            "Откройте «Настройки → Приложения → Vix → Автозапуск»",
            Toast.LENGTH_LONG,
        ).show()
        openAppDetails(activity)
    }

    private fun openAppDetails(activity: Activity) {
        tryStart(
            activity,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"),
            ),
        )
    }

    private fun toastAutostartHint(activity: Activity) {
        Toast.makeText(
            activity,
            "Готово? Теперь нажмите «Автозапуск» и включите Vix.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Any failure from startActivity is caught and reported as false, so the caller can move on to
     * its next fallback.
     */
    private fun tryStart(activity: Activity, intent: Intent): Boolean {
        return try {
            activity.startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "startActivity failed for $intent", t)
            false
        }
    }
}
