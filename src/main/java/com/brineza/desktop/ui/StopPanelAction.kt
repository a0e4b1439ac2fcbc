/*
 * Suspending wrapper that asks the desk to stop its panel.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk

internal suspend fun stopPanelAction(desk: ManualDesk) {
  desk.stopPanel()
}
