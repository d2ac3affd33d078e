package com.belvetec.ang.vix

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the latest announcement once per id. */
object VixAnnounceDialog {

    fun checkAndShow(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            val ann = withContext(Dispatchers.IO) { VixAnnouncementFetcher.fetch() } ?: return@launch
            if (!VixAnnouncementFetcher.shouldShow(ann) || activity.isFinishing) return@launch
            AlertDialog.Builder(activity)
                .setTitle(ann.title.ifEmpty { "Vix" })
                .setMessage(ann.body)
                .setPositiveButton("Понятно", null)
                .show()
            VixAnnouncementFetcher.markShown(ann)
        }
    }
}
