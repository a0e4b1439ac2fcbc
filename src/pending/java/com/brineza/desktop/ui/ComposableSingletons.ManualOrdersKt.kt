/*
 * Holds two row-scope composable slots that render a minus or plus text glyph in the colour passed
 * in.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$ManualOrdersKt` {
    /**
     * Uses the Unicode minus sign (U+2212), not an ASCII hyphen.
     */
    internal val `lambda$-93410082`: @Composable RowScope.(Color) -> Unit = { it: Color ->
        Text("\u2212", color = it)
    }
    internal val `lambda$737238933`: @Composable RowScope.(Color) -> Unit = { it: Color ->
        Text("+", color = it)
    }
}
