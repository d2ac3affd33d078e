/*
 * When the stored kill flag is set, stops the VPN service and shows a dialog that cannot be
 * dismissed by back or outside taps, naming the stored required version and a download link; it
 * relies on VixKillSwitch.refresh having stored the flag earlier.
 */
package com.belvetec.ang.vix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.handler.V2RayServiceManager

object VixKillSwitchDialog {

    private const val DOWNLOAD_URL = "https://downloads.vpn-service.example"

    fun showIfKilled(activity: Activity) {
        if (!VixKillSwitch.isKilled()) return

        // Errors from stopping are swallowed so the blocking dialog still appears.
        try {
            V2RayServiceManager.stopVService(activity)
        } catch (_: Throwable) {
        }

        // A dash is shown when no required version was ever stored.
        val required = VixKillSwitch.requiredVersion() ?: "—"
        val msg = "Установлена устаревшая версия Vix 0.2.17.\n\n" +
            "Требуется минимум $required. VPN отключен.\n\n" +
            "Скачайте новую версию с $DOWNLOAD_URL"

        AlertDialog.Builder(activity)
            .setTitle("Требуется обновление")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Скачать") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (_: Throwable) {
                }
            }
            .show()
    }
}
