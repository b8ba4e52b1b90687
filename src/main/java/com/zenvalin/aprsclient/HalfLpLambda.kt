package com.zenvalin.aprsclient

import android.widget.LinearLayout

/**
 * Layout params for a half-width, equally weighted column.
 * The first argument becomes the right margin, the second the left margin.
 */
private val HalfLpLambda: (Int, Int) -> LinearLayout.LayoutParams = { left, right ->
    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        // Top and bottom margins are always zero; only the horizontal spacing comes from the
        // arguments.
        setMargins(right, 0, left, 0)
    }
}
