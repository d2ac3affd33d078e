package com.belvetec.ang.vix

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.MmkvManager

/**
 * Vix: warning shown when MAX (`ru.oneme.app`) is installed, asking the
 * user to uninstall it.
 *
 * Sentinel `vix_max_warning_shown_v1` flips once the dialog has been
 * displayed; we do not re-prompt unless MAX is removed (which clears the
 * sentinel) and installed again.
 */
object VixMaxWarning {

    private const val TAG = "VixMaxWarning"
    private const val MAX_PACKAGE = "ru.oneme.app"
    private const val KEY_WARNING_SHOWN = "vix_max_warning_shown_v1"

    /**
     * Show the MAX uninstall warning if MAX is installed and we haven't
     * warned this user before. Resilient to exceptions.
     */
    fun showIfNeeded(activity: Activity) {
        // Any throw here, including from storage, is logged and swallowed so the caller continues.
        try {
            // This is checked on each call so the sentinel follows the install state across
            // launches.
            val maxInstalled = isMaxInstalled(activity)
            val shown = MmkvManager.decodeSettingsBool(KEY_WARNING_SHOWN, false)

            if (!maxInstalled) {
                // Reset sentinel if user uninstalled MAX so a later
                // re-install gets a fresh warning instead of being
                // silently suppressed.
                if (shown) {
                    MmkvManager.encodeSettings(KEY_WARNING_SHOWN, false)
                    android.util.Log.d(TAG, "MAX not installed, reset warning sentinel")
                }
                return
            }
            if (shown) {
                android.util.Log.d(TAG, "MAX installed but user already warned, skipping")
                return
            }
            // showDialog catches its own errors; the sentinel is set only when the dialog
            // actually appeared, so a failed show is retried on the next launch.
            if (showDialog(activity)) MmkvManager.encodeSettings(KEY_WARNING_SHOWN, true)
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "MAX warning check failed, continuing without warning", t)
        }
    }

    private fun isMaxInstalled(activity: Activity): Boolean {
        return try {
            // Flags 0 only probes that the package exists. NameNotFoundException means absent. Any
            // other exception reaches the catch in showIfNeeded.
            activity.packageManager.getPackageInfo(MAX_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun showDialog(activity: Activity): Boolean {
        return try {
            // Both buttons dismiss the dialog. Because the sentinel is set right after showing,
            // choosing «Позже» still suppresses further prompts until MAX is removed and
            // reinstalled.
            AlertDialog.Builder(activity)
                .setTitle("Удалите приложение MAX")
                .setMessage(
                    "На вашем устройстве установлен мессенджер MAX.\n\n" +
                    "Это приложение автоматически отправляет государству информацию о том, " +
                    "какие VPN-сервисы установлены на вашем телефоне. " +
                    "Vix не может его обойти — его нужно удалить.\n\n" +
                    "Нажмите «Открыть настройки» чтобы удалить MAX."
                )
                .setCancelable(false)
                .setPositiveButton("Открыть настройки") { dialog, _ ->
                    dialog.dismiss()
                    openSettingsForMax(activity)
                }
                .setNegativeButton("Позже") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
            android.util.Log.i(TAG, "Shown MAX uninstall warning dialog")
            true
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "Failed to show MAX warning dialog", t)
            false
        }
    }

    /**
     * Open Android system settings for the MAX package directly via
     * `APPLICATION_DETAILS_SETTINGS` + `package:` URI. Falls back to the
     * generic app-list intent if that fails.
     */
    private fun openSettingsForMax(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$MAX_PACKAGE")
                // NEW_TASK lets the settings screen start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "Failed to open settings for MAX, falling back to app list", t)
            try {
                // The fallback opens the general app list, where the user has to find MAX
                // manually.
                val fallback = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(fallback)
            } catch (_: Throwable) {
                // Nothing more we can do.
            }
        }
    }
}
