package com.zenvalin.aprsclient

import android.widget.LinearLayout

/**
 * Layout params for a half-width, equally weighted column.
 * The first argument becomes the right margin, the second the left margin.
 */
private val halfWidthParams: (Int, Int) -> LinearLayout.LayoutParams = { right, left ->
    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        // Top and bottom margins are always zero; only the horizontal spacing comes from the
        // arguments.
        setMargins(left, 0, right, 0)
    }
}
