/*
 * Turns a per-item content-type function into a lookup by index in the items list.
 */
package com.brineza.desktop.ui

class DataTableItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
