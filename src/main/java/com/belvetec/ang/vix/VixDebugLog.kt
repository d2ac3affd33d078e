package com.belvetec.ang.vix

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Timestamped checkpoints in a file in the app's files dir, for "report a problem". */
object VixDebugLog {

    private const val FILE_NAME = "vix_debug.log"

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)

    @Synchronized
    fun checkpoint(context: Context, event: String, detail: String = "") {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        try {
            file(context).appendText("$time $event $detail".trimEnd() + "\n")
        } catch (e: Exception) {
            Log.w("VixDebugLog", "checkpoint not written", e)
        }
    }

    @Synchronized
    fun readForClipboard(context: Context): String = file(context).let { if (it.exists()) it.readText() else "" }
}
