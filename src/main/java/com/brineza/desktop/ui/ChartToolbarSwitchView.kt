/*
 * Suspending wrapper that asks the desk to switch to the named view.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

internal suspend fun switchChartView(desk: ManualDesk, view: String) {
  desk.switchView(view)
}
