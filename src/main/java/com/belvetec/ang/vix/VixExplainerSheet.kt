package com.belvetec.ang.vix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** "How it works": a bottom sheet of plain text. */
class VixExplainerSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val pad = (24 * resources.displayMetrics.density).toInt()
        return TextView(requireContext()).apply {
            setPadding(pad, pad, pad, pad)
            textSize = 16f
            text = "Как работает Vix\n\n" +
                "Vix шифрует интернет-трафик телефона и направляет его через сервер вашей подписки. " +
                "Сайты и приложения видят адрес сервера, а не ваш.\n\n" +
                "Банки, госуслуги и другие российские приложения идут напрямую, мимо VPN, " +
                "чтобы они работали как обычно.\n\n" +
                "Если сервер перестаёт отвечать, Vix сам переключается на другой сервер подписки."
        }
    }

    companion object {
        const val TAG = "VixExplainerSheet"

        fun show(fragmentManager: FragmentManager) {
            VixExplainerSheet().show(fragmentManager, TAG)
        }
    }
}
