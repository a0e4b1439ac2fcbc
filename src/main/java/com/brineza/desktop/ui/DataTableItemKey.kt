/*
 * Turns a per-item key function into a lookup by index in items.
 */
package com.brineza.desktop.ui

class DataTableItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
