/*
 * Returns the English string only when language is exactly "en", otherwise Chinese.
 */
package com.brineza.desktop.ui

/** Tiny view-local text helper. */
internal data class UiText(val language: String) {
    fun tr(zh: String, en: String): String = if (language == "en") en else zh
}
