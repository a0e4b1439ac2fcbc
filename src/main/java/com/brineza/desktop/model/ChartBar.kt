/*
 * One price bar with timestamp, open, high, low, close and volume.
 */
package com.brineza.desktop.model

data class ChartBar(val time: Long, val open: Double, val high: Double, val low: Double, val close: Double, val volume: Double)
