/*
 * Desk notice value whose fields default to no text, empty strings and an info tone.
 */
package com.brineza.desktop.model

data class DeskNotice(
    val text: Bilingual? = null,
    val code: String = "",
    val detail: String = "",
    val outcome: String = "",
    val prefix: String = "",
    val tone: String = "info",
)
