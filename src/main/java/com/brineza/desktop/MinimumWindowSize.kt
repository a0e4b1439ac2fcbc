/*
 * Sets the window's minimum size to 520 by 380 pixels.
 */
package com.brineza.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

suspend fun FrameWindowScope.setMinimumWindowSize() {
    val minimumWidth = 520
    val minimumHeight = 380
    window.minimumSize = Dimension(minimumWidth, minimumHeight)
}
