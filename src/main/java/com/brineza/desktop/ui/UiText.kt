/*
 * Returns the English string only when language is exactly "en", otherwise Chinese; isZh tells
 * which of the two tr picks.
 */
package com.brineza.desktop.ui

/** Tiny view-local text helper. */
data class UiText(val language: String) {
    fun tr(zh: String, en: String): String = if (language == "en") en else zh

    val isZh: Boolean get() = language != "en"
}
