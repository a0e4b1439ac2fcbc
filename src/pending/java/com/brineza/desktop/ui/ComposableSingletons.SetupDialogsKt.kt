/*
 * Holds one row-scope composable slot that renders a text glyph in the colour passed in.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object `ComposableSingletons$SetupDialogsKt` {
    /**
     * The glyph is U+00D7, the multiplication sign, set at 20sp.
     */
    internal val `lambda$-1643624394`: @Composable RowScope.(Color) -> Unit = { it: Color ->
        Text("\u00d7", color = it, fontSize = 20.sp)
    }
}
