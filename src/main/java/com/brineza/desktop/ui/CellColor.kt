/*
 * Three cell coloring modes: Plain, Profit and Status.
 */
package com.brineza.desktop.ui

enum class CellColor { Plain, Profit, Status }
