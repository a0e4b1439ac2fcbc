/*
 * Groups a text role's integer size and line, its font weight, and tracking, which defaults to
 * Unspecified; @Immutable lets Compose treat instances as stable.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Immutable
data class TextRole(
    val size: Int,
    val line: Int,
    val weight: FontWeight,
    val tracking: TextUnit = TextUnit.Unspecified,
)
