/*
 * A parent-data modifier that stores a function mapping a Dp to a floor Dp on the child's FitData.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** 把 floor 写进父数据 FitData（没有则新建一个）。 */
private class FitFloor(val floor: (Dp) -> Dp) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any {
        // Reuses any FitData already in the chain, so the weight, fill and align values set by
        // other modifiers are kept.
        val data = parentData as? FitData ?: FitData()
        data.floor = floor
        return data
    }
}
