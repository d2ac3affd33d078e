/*
 * Checks for a newer release through VixVersionFetcher off the main thread, then on the main
 * thread either reports the outcome in a toast or offers an update dialog. Accepting the dialog
 * opens a non-cancelable progress dialog while an IO coroutine streams the APK into the cache
 * directory, hashing it with SHA-256 and enforcing a size cap. Progress callbacks hop back to Main
 * to update the bar, and a shared local flag stops those updates once the dialog is dismissed.
 * After the digest matches the expected value, the file is exposed through FileProvider and handed
 * to the system package installer. Any failure along the way ends in a log entry and a toast.
 */
package com.belvetec.ang.vix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.belvetec.ang.R
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prompt the user about an available update, download + verify the
 * APK (SHA-256), and launch the system install intent.
 *
 * We use FileProvider so the APK on cacheDir is reachable from outside
 * our process.
 */
object VixUpdateManager {

    private const val TAG = "VixUpdateManager"
    private const val APK_FILENAME = "vix-update.apk"
    /**
     * The cap is checked against bytes actually written, not the declared content length, so it
     * also applies when the server sends no length; 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private const val MAX_APK_BYTES = 200L * 1024 * 1024  // 200 MB safety limit

    fun checkAndPrompt(activity: Activity) {
        Toast.makeText(activity, "Проверяем обновления…", Toast.LENGTH_SHORT).show()

        // The fetch runs in a fresh IO scope that is not tied to the activity lifecycle; the
        // result is switched to Main because handleFetchResult shows toasts and dialogs.
        CoroutineScope(Dispatchers.IO).launch {
            val result = VixVersionFetcher.fetch()
            withContext(Dispatchers.Main) {
                handleFetchResult(activity, result)
            }
        }
    }

    private fun handleFetchResult(activity: Activity, result: VixVersionFetcher.Result) {
        when (result) {
            is VixVersionFetcher.Result.Ok -> {
                val info = result.info
                // The running version is compared as the literal "0.2.17". Only a latestVersion
                // that isNewer accepts leads to the dialog; otherwise an "up to date" toast ends
                // the flow.
                if (!VixVersionFetcher.isNewer(info.latestVersion, "0.2.17")) {
                    Toast.makeText(
                        activity,
                        "У вас последняя версия Vix 0.2.17",
                        Toast.LENGTH_LONG,
                    ).show()
                    return
                }
                showUpdateDialog(activity, info)
            }
            VixVersionFetcher.Result.NetworkError -> {
                Toast.makeText(activity, "Нет соединения с сервером обновлений", Toast.LENGTH_LONG).show()
            }
            VixVersionFetcher.Result.HttpError -> {
                Toast.makeText(activity, "Сервер обновлений вернул ошибку", Toast.LENGTH_LONG).show()
            }
            VixVersionFetcher.Result.Malformed -> {
                Toast.makeText(activity, "Ответ сервера повреждён", Toast.LENGTH_LONG).show()
            }
            VixVersionFetcher.Result.BadSignature -> {
                Toast.makeText(activity, "Подпись обновления не прошла проверку", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, info: VixVersionFetcher.VersionInfo) {
        // An empty release date or empty notes are left out, so the message never shows empty
        // parentheses or a trailing blank section.
        val body = buildString {
            append("Текущая версия: 0.2.17\n")
            append("Новая версия: ${info.latestVersion}")
            if (info.releaseDate.isNotEmpty()) {
                append(" (${info.releaseDate})")
            }
            if (info.releaseNotesRu.isNotEmpty()) {
                append("\n\n")
                append(info.releaseNotesRu)
            }
        }

        AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage(body)
            .setCancelable(true)
            .setPositiveButton("Скачать") { _, _ ->
                startDownloadWithProgress(activity, info)
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    /**
     * Show a modal "Скачиваем Vix …" dialog with a live progress bar
     * + percentage + MB count. The dialog is non-cancelable.
     * On completion, dismiss dialog → launch install intent.
     *
     * Threading:
     *   - dialog construction + `.show()` on main
     *   - download + SHA verify on IO dispatcher (off main)
     *   - progress listener launches a coroutine on Main to update
     *     the bar with bytes-read-so-far
     *   - dialog dismiss + install intent launch back on main
     */
    private fun startDownloadWithProgress(activity: Activity, info: VixVersionFetcher.VersionInfo) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_vix_download, null, false)
        val title = view.findViewById<TextView>(R.id.vix_download_title)
        val progressText = view.findViewById<TextView>(R.id.vix_download_progress_text)
        val progressBar = view.findViewById<LinearProgressIndicator>(R.id.vix_download_progress_bar)
        title.text = "Скачиваем Vix ${info.latestVersion}"

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.show()

        // The flag is shared between dismiss on Main and the progress callback running on IO. Once
        // it is set, queued and later progress updates are skipped, so nothing writes to a
        // dismissed dialog's views.
        var cancelled = false
        fun dismiss() {
            cancelled = true
            // Errors from dismiss are swallowed, so the install intent or the error toast still
            // follows.
            try { dialog.dismiss() } catch (_: Throwable) {}
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The callback runs on the IO thread inside the download loop. It checks the flag
                // first and then posts the UI update to Main, because views may only be touched
                // there.
                val apkFile = downloadAndVerify(activity, info) { read, total ->
                    if (cancelled) return@downloadAndVerify
                    CoroutineScope(Dispatchers.Main).launch {
                        if (cancelled) return@launch
                        // A total of -1 means the response had no Content-Length; that takes the
                        // else branch, which leaves the bar's mode untouched and shows only the
                        // megabytes read.
                        if (total > 0) {
                            // For example, 5,242,880 read of 20,971,520 total gives 5,242,880 ×
                            // 100 / 20,971,520 = 25. coerceIn keeps the value within 0..100 if
                            // more bytes arrive than the server announced.
                            val pct = ((read * 100.0) / total).toInt().coerceIn(0, 100)
                            progressBar.isIndeterminate = false
                            progressBar.setProgressCompat(pct, true)
                            val mbRead = read / (1024.0 * 1024.0)
                            val mbTotal = total / (1024.0 * 1024.0)
                            progressText.text = "%.1f / %.1f MB · %d%%".format(mbRead, mbTotal, pct)
                        } else {
                            // Unknown total — show bytes downloaded so the
                            // user knows the process isn't stuck.
                            val mbRead = read / (1024.0 * 1024.0)
                            progressText.text = "Скачано %.1f MB".format(mbRead)
                        }
                    }
                }

                // This point is reached only after downloadAndVerify returned, which means the
                // digest already matched. dismiss sets the flag before the installer starts, so
                // any progress coroutine still queued on Main does nothing.
                withContext(Dispatchers.Main) {
                    if (!cancelled) {
                        progressText.text = "Проверяем подпись…"
                        progressBar.isIndeterminate = true
                    }
                    dismiss()
                    launchInstallIntent(activity, apkFile)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Download/verify failed", t)
                withContext(Dispatchers.Main) {
                    dismiss()
                    Toast.makeText(
                        activity,
                        "Ошибка загрузки: ${t.message ?: "неизвестно"}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Stream the APK to `cacheDir/vix-update.apk` while computing the
     * SHA-256 digest on the fly. The digest is compared with
     * `info.apkSha256`; mismatch deletes the file and throws.
     *
     * [onProgress] fires with `(bytesReadSoFar, totalBytesOrMinus1)`
     * periodically during the download; the caller is responsible for
     * thread-bouncing to main if it touches UI.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun downloadAndVerify(
        activity: Activity,
        info: VixVersionFetcher.VersionInfo,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // The file name is fixed, so each download replaces the previous one in cacheDir.
        val apkFile = File(activity.cacheDir, APK_FILENAME)
        if (apkFile.exists()) apkFile.delete()

        val req = VixHttpClient.newGet(info.apkUrl, "0.2.17")
        // use closes the response, and with it the body stream, on success and on exception.
        VixHttpClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw RuntimeException("HTTP ${resp.code} при скачивании APK")
            }
            val total = resp.body.contentLength()  // -1 if server didn't say
            val digest = MessageDigest.getInstance("SHA-256")
            resp.body.byteStream().use { input ->
                apkFile.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var written: Long = 0
                    // Fire one initial progress event.
                    runCatching { onProgress(0, total) }
                    var nextReport = 0L
                    // read returns -1 at end of stream, which ends the loop. Each chunk is written
                    // to disk and fed to the digest in the same pass, so the hash covers exactly
                    // the bytes saved.
                    while (input.read(buf).also { read = it } > 0) {
                        out.write(buf, 0, read)
                        digest.update(buf, 0, read)
                        written += read
                        // The check runs after the write, so up to one 64 KB buffer beyond the
                        // limit can reach the file before the throw.
                        if (written > MAX_APK_BYTES) {
                            throw RuntimeException("APK больше лимита 200MB")
                        }
                        // Throttle UI updates to one every ~256KB so
                        // we don't dispatch a coroutine per chunk on
                        // a great connection.
                        if (written >= nextReport) {
                            runCatching { onProgress(written, total) }
                            // The next report is scheduled 256 KB past the current count. With
                            // full 64 KB reads, the first chunk reports (65,536 ≥ 0), the next
                            // report comes at 327,680 bytes, and after that about every fourth
                            // chunk reports.
                            nextReport = written + 256 * 1024
                        }
                    }
                    // A final report after the loop makes the bar show the full count even when
                    // the last chunks fell between throttle points.
                    runCatching { onProgress(written, total) }
                }
            }
            // A 32-byte digest becomes 64 lowercase hex characters. The comparison ignores case,
            // so an uppercase expected value also matches.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (!hex.equals(info.apkSha256, ignoreCase = true)) {
                // The mismatched file is deleted before the throw, so no unverified APK remains in
                // the cache.
                apkFile.delete()
                throw RuntimeException(
                    "SHA-256 не совпал (ожидался ${info.apkSha256}, получен $hex)",
                )
            }
            Log.i(TAG, "Downloaded and verified APK ${info.latestVersion} (${apkFile.length()} bytes)")
        }
        return apkFile
    }

    private fun launchInstallIntent(activity: Activity, apkFile: File) {
        try {
            // getUriForFile throws IllegalArgumentException unless this authority matches a
            // FileProvider declared for the app; that exception is caught below.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "ru.vixapp.mobile.cache",
                apkFile,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK starts the
                // installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to launch install intent", t)
            Toast.makeText(activity, "Не удалось запустить установщик: ${t.message ?: "неизвестно"}", Toast.LENGTH_LONG).show()
        }
    }
}
