package com.zenvalin.aprsclient

/**
 * Each field is a colour Int whose top byte is alpha, as applyAlpha assumes; palettes with
 * identical values compare equal.
 */
data class AppColors(
    val background: Int, val surface: Int, val surfaceVariant: Int,
    val onBackground: Int, val onSurface: Int, val onSurfaceDim: Int,
    val accent: Int, val accentText: Int, val cyan: Int, val green: Int, val red: Int,
    val orange: Int, val divider: Int, val statusBarBg: Int, val navBarBg: Int,
    val inputBg: Int, val chipBg: Int, val chipActive: Int, val chipActiveText: Int,
    val msgSentBg: Int, val msgRecvBg: Int
)

// Currently active colour palette
var C = Themes.DARK

// The same palette under the name most screens use: reading or assigning c reads or assigns C.
@get:JvmName("getPalette") @set:JvmName("setPalette")
var c: AppColors
    get() = C
    set(value) { C = value }

// Replaces the alpha channel of color, capping alpha at 255
fun applyAlpha(color: Int, alpha: Int) = (color and 0x00FFFFFF) or (alpha.coerceAtMost(255) shl 24)
