/*
 * Sets dockExpanded from roomy, with dockTouched gating the update.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Follows the window size only until the user has toggled the dock.
internal suspend fun CoroutineScope.expandDockIfUntouched(roomy: Boolean, dockTouched: MutableState<Boolean>, dockExpanded: MutableState<Boolean>) {
  // For example, an untouched dock with roomy false collapses, while a touched dock keeps its
  // value.
  if (!dockTouched.value) dockExpanded.value = roomy
}
