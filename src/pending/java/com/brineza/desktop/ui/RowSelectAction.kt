/*
 * Binds one row key to a selection callback, so that calling it selects that row.
 */
package com.brineza.desktop.ui

private class RowSelectAction(
    private val onSelect: (String) -> Unit,
    private val rowKey: String
) : () -> Unit {
    override fun invoke() {
        onSelect(rowKey)
    }
}
