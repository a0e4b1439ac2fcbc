/*
 * A parent-data modifier that writes weight and fill onto the child's FitData.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

private class FitWeight(
    val weight: Float,
    val fill: Boolean,
) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any {
        // Only weight and fill are replaced. Any floor or align already set on the same FitData
        // stays as it was.
        val data = parentData as? FitData ?: FitData()
        data.weight = weight
        data.fill = fill
        return data
    }
}
