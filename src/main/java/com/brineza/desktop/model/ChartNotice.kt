/*
 * Pairs a notice state string with its zh and en message text.
 */
package com.brineza.desktop.model

data class ChartNotice(val state: String, val zh: String, val en: String)
