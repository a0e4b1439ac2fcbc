/*
 * Mutable layout data kept for each child, which the parent-data modifiers create or update in
 * place.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

private class FitData(
    var weight: Float = 0f,
    var fill: Boolean = true,
    var align: Alignment.Horizontal? = null,
    var floor: ((Dp) -> Dp)? = null,
)
