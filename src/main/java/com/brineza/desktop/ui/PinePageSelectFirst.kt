/*
 * Keeps the selected id pointing at an item in the list, and replaces a stale selection with the
 * first item's id.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

internal suspend fun pinePageSelectFirst(
    items: List<JsonObject>,
    selected: MutableState<String>,
) {
    if (items.none { item -> item.text("id") == selected.value }) {
        // An empty list leaves the selection as an empty string.
        selected.value = items.firstOrNull()?.text("id").orEmpty()
    }
}
