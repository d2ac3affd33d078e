/*
 * Shows a message as a rounded dark card with a left accent stripe, a header, the body text and an
 * optional expiry line, and hides itself when there is nothing to show. render is the single entry
 * point. It compares the new message with the last one, then clears all children and either sets
 * the view to GONE or adds one card built by buildCard. dpToPx scales every size by the screen
 * density, and formatExpiry shortens the expiry timestamp before display.
 */
package com.belvetec.ang.vix

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class VixPersonalMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
        // The view stays hidden until render receives a message with a non-blank body.
        visibility = View.GONE
    }

    /**
     * Holds the last value passed to render, including null, so passing the same value again does
     * nothing.
     */
    private var lastRendered: VixPersonalMessageFetcher.Message? = null

    fun render(msg: VixPersonalMessageFetcher.Message?) {
        // Message is a data class, so equality is structural and an equal copy from a later fetch
        // skips the rebuild. A null after a null also returns here and leaves the view unchanged.
        if (msg == lastRendered) return
        lastRendered = msg
        // Children are cleared before both branches, so an earlier card never stays visible after
        // a null or blank message.
        removeAllViews()
        if (msg == null || msg.body.isBlank()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        addView(buildCard(msg))
    }

    private fun buildCard(msg: VixPersonalMessageFetcher.Message): View {
        val card = LinearLayout(context).apply {
            orientation = HORIZONTAL
            background = GradientDrawable().apply {
                setColor(0xFF1A1130.toInt())
                cornerRadius = dpToPx(12f)
            }
            elevation = dpToPx(2f)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
        }
        // Accent stripe on the left edge.
        card.addView(View(context).apply {
            background = GradientDrawable().apply {
                setColor(0xFFA78BFA.toInt())
                // The eight values are x/y radius pairs running clockwise from the top-left
                // corner. Only the two left corners are rounded, matching the card's 12dp corners.
                cornerRadii = floatArrayOf(
                    dpToPx(12f), dpToPx(12f),
                    0f, 0f,
                    0f, 0f,
                    dpToPx(12f), dpToPx(12f),
                )
            }
            layoutParams = LayoutParams(dpToPx(3f).toInt(), LayoutParams.MATCH_PARENT)
        })
        val textCol = LinearLayout(context).apply {
            orientation = VERTICAL
            val side = dpToPx(18f).toInt()
            val pad = dpToPx(16f).toInt()
            setPadding(side, pad, side, pad)
            // Zero width with weight 1 lets the text column take all the space left beside the 3dp
            // stripe.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        textCol.addView(TextView(context).apply {
            text = "Сообщение от админа"
            setTextColor(0xFFA78BFA.toInt())
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.05f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        textCol.addView(View(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(6f).toInt())
        })
        textCol.addView(TextView(context).apply {
            text = msg.body
            setTextColor(0xFFF0F0F2.toInt())
            textSize = 15f
            setLineSpacing(dpToPx(4f), 1f)
        })
        val expiresAt = msg.expiresAt
        // A null or blank expiry adds neither the spacer nor the expiry line.
        if (!expiresAt.isNullOrBlank()) {
            textCol.addView(View(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(8f).toInt())
            })
            textCol.addView(TextView(context).apply {
                text = "Исчезнет: ${formatExpiry(expiresAt)}"
                setTextColor(0xFF8888AA.toInt())
                textSize = 11f
                gravity = Gravity.END
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        card.addView(textCol)
        return card
    }

    /**
     * Takes the first 16 characters and replaces each 'T' with a space. The length check keeps
     * substring in range, and shorter strings are returned unchanged.
     */
    private fun formatExpiry(iso: String): String {
        return try {
            // Keep only date and time up to minutes.
            if (iso.length >= 16) iso.substring(0, 16).replace('T', ' ') else iso
        } catch (_: Throwable) {
            iso
        }
    }

    private fun dpToPx(dp: Float): Float {
        // For example, 12dp at density 2.0 gives 24px. Callers truncate the result with toInt
        // where a layout needs whole pixels.
        return dp * resources.displayMetrics.density
    }
}
