/*
 * Horizontal alignment stored into a child's FitData parent data.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

private class FitAlign(val alignment: Alignment.Horizontal) : ParentDataModifier {
    /**
     * Reuses FitData that an earlier modifier set, or else creates one, then overwrites its align.
     */
    override fun Density.modifyParentData(parentData: Any?): Any = ((parentData as? FitData) ?: FitData()).also { it.align = alignment }
}
