/*
 * Gives each table row style a comfortable and a compact size; Dock uses 36 for both.
 */
package com.brineza.desktop.ui

enum class TableRows(val comfortable: Int, val compact: Int) {
    Standard(46, 36),
    Board(72, 60),
    Dock(36, 36),
}
