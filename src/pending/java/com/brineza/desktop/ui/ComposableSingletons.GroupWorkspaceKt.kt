/*
 * Holds a row-scope composable slot that draws small dots on a Canvas in whatever colour the
 * caller passes in.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$GroupWorkspaceKt` {
    // Three evenly spaced dots drawn across a small strip
    internal val `lambda$-1130368177`: @Composable RowScope.(Color) -> Unit = { it: Color ->
        Canvas(Modifier.size(width = 14.dp, height = 4.dp)) {
            // Each fraction scales the 14dp width, so the centres fall at about 1.96dp, 7dp and
            // 12.04dp. Each radius is 2dp, half the 4dp height.
            val dots = listOf(0.14f, 0.5f, 0.86f)
            dots.forEach { xFrac ->
                drawCircle(color = it, radius = size.height / 2f, center = Offset(size.width * xFrac, size.height / 2f))
            }
        }
    }
}
