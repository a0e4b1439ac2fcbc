/*
 * Immutable pair of two text strings, compared by value.
 */
package com.brineza.desktop.model

data class Bilingual(val zh: String, val en: String)
