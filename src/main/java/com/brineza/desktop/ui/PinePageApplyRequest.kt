/*
 * Applies a navigation request to the Pine page's selection, selecting the requested strategy when
 * its id is among the items.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

internal suspend fun pinePageApplyRequest(
    request: NavigationRequest?,
    items: List<JsonObject>,
    selected: MutableState<String>,
) {
    val target = request?.target ?: return
    // A request for another page, or one with no strategy id, leaves the current selection
    // untouched.
    if (target.page != "Pine" || target.strategyId.isEmpty()) return
    val strategyId = target.strategyId
    // Select the requested strategy only if it exists in the list; otherwise clear the selection.
    selected.value = strategyId.takeIf { id -> items.any { item -> item.text("id") == id } }.orEmpty()
}
