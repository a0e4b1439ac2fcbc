/*
 * The default key function, which returns null for every item.
 */
package com.brineza.desktop.ui

object DataTableDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
