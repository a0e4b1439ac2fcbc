/*
 * Sets the accessibility selected flag on a row from whether its key equals the current selection.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

private class RowSelectedSemantics(
    private val selectedKey: String?,
    private val rowKey: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // A null selectedKey never equals a row key, so no row is marked.
        semantics.selected = selectedKey == rowKey
    }
}
