/*
 * Holds two constant palettes and picks one for an AppTheme value.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AppTheme

object Themes {

    /**
     * Twenty-one values are passed by position, so their order must match the AppColors
     * constructor. Each literal exceeds the Int range and is a Long; toInt keeps its low 32 bits,
     * so, for example, 0xFFFFFFFF becomes -1.
     */
    val DARK = AppColors(
        0xFF0D0F14.toInt(),
        0xFF141720.toInt(),
        0xFF1C2030.toInt(),
        0xFFE2E6F0.toInt(),
        0xFFE2E6F0.toInt(),
        0xFF8A90A0.toInt(),
        0xFFFFCA28.toInt(),
        0xFF201A00.toInt(),
        0xFF26C6DA.toInt(),
        0xFF66BB6A.toInt(),
        0xFFEF5350.toInt(),
        0xFFFFA726.toInt(),
        0xFF252A3A.toInt(),
        0xFF141720.toInt(),
        0xFF141720.toInt(),
        0xFF1C2030.toInt(),
        0xFF1C2030.toInt(),
        0xFFFFCA28.toInt(),
        0xFF201A00.toInt(),
        0xFF0D1520.toInt(),
        0xFF120D0D.toInt()
    )

    /**
     * Same order and count as DARK, so each position corresponds across the two palettes.
     */
    val LIGHT = AppColors(
        0xFFF4F5F7.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFE8EAED.toInt(),
        0xFF1A1C22.toInt(),
        0xFF1A1C22.toInt(),
        0xFF6B7280.toInt(),
        0xFF1565C0.toInt(),
        0xFFFFFFFF.toInt(),
        0xFF0077AA.toInt(),
        0xFF2E7D32.toInt(),
        0xFFC62828.toInt(),
        0xFFE65100.toInt(),
        0xFFD1D5DB.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFEEF0F3.toInt(),
        0xFFE8EAED.toInt(),
        0xFF1565C0.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFE3F2FD.toInt(),
        0xFFE8F5E9.toInt()
    )

    /**
     * Only AppTheme.LIGHT selects LIGHT; every other value falls back to DARK.
     */
    fun get(theme: AppTheme): AppColors =
        if (theme == AppTheme.LIGHT) LIGHT else DARK
}
