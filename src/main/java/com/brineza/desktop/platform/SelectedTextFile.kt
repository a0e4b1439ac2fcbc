/*
 * Pairs a selected file's name with its text content.
 */
package com.brineza.desktop.platform

data class SelectedTextFile(val name: String, val text: String)
