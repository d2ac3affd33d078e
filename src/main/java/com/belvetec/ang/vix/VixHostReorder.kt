/*
 * For each subscription, finds the first server whose remarks contain any hint string and moves it
 * to the front of that subscription's list. It then makes that server the selected one and records
 * in a separate multi-process store whether anything changed.
 */
package com.belvetec.ang.vix

import android.content.Context
import android.util.Log
import com.tencent.mmkv.MMKV
import com.belvetec.ang.handler.MmkvManager

/**
 * Перемещает первый профиль MSK на первое место в списке профилей каждой
 * подписки и выбирает его как активный сервер.
 *
 * Выбранный пользователем сервер перезаписывается при каждом вызове apply().
 */
object VixHostReorder {
    private const val TAG = "VixHostReorder"
    private const val PREFS = "vix_host_reorder"
    private const val KEY_LAST_APPLIED = "last_applied"

    private val MSK_HINTS = listOf(
        "МСК",
        "Мобильный",
        "🇷🇺",
        "Moscow",
        "MSK",
    )

    private val prefs by lazy {
        MMKV.mmkvWithID(PREFS, MMKV.MULTI_PROCESS_MODE)
    }

    fun apply(context: Context) {
        reorderMskFirst()
    }

    private fun reorderMskFirst() {
        var changed = false
        for (subId in MmkvManager.decodeSubsList()) {
            val guids = MmkvManager.decodeServerList(subId)
            if (guids.isEmpty()) continue
            var mskGuid: String? = null
            for (g in guids) {
                val cfg = MmkvManager.decodeServerConfig(g) ?: continue
                // Matching ignores case and stops at the first hit in list order, so an earlier
                // entry wins over later ones.
                if (MSK_HINTS.any { cfg.remarks.contains(it, ignoreCase = true) }) {
                    mskGuid = g
                    break
                }
            }
            if (mskGuid == null) continue
            if (guids.first() != mskGuid) {
                guids.remove(mskGuid)
                guids.add(0, mskGuid)
                MmkvManager.encodeServerList(guids, subId)
                changed = true
                Log.i(TAG, "subId=$subId msk-reordered, guid=$mskGuid")
            }
            // Принудительно выставим MSK как активный сервер.
            if (MmkvManager.getSelectServer() != mskGuid) {
                MmkvManager.setSelectServer(mskGuid)
                Log.i(TAG, "subId=$subId selection -> first entry $mskGuid")
                changed = true
            }
        }
        // Records msk when any list or selection changed during this run, and none otherwise.
        prefs.encode(KEY_LAST_APPLIED, if (changed) "msk" else "none")
    }
}
