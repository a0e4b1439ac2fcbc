/*
 * Immutable bundle of theme colors and gradient brushes: success and warning roles with container
 * colors, plus fills and foregrounds for cards, sidebar, active navigation, window, danger, tonal
 * and primary buttons.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class AppColors(
    val success: Color, val successContainer: Color, val onSuccessContainer: Color,
    val warning: Color, val warningContainer: Color, val onWarningContainer: Color,
    val card: Brush, val cardBorder: Color, val sidebar: Brush, val navActive: Brush, val navActiveForeground: Color,
    val window: Color, val danger: Brush, val dangerForeground: Color,
    val tonal: Brush, val tonalForeground: Color, val primaryButton: Brush, val primaryButtonForeground: Color
)
