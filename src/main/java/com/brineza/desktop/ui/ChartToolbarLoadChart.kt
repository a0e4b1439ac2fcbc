/*
 * Suspending wrapper that has the desk load its chart.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

internal suspend fun loadChartAction(desk: ManualDesk) {
  desk.loadChart()
}
