/*
 * Pairs a key string with a label string, and data-class equality compares both fields.
 */
package com.brineza.desktop.ui

data class Choice(val key: String, val label: String)
