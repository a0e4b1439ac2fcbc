/*
 * Bundles seven Compose colors for a chart: background, text, grid, body, accent, error and
 * button.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.graphics.Color

/**
 * Seven theme colours, chosen once per composition and shared by the header, canvas, overlays and
 * ChartButton.
 */
internal data class ChartPalette(
    val background: Color,
    val text: Color,
    val grid: Color,
    val body: Color,
    val accent: Color,
    val error: Color,
    val button: Color,
)
