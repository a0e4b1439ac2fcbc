/*
 * Enter-key handler for the contract picker that starts a lookup of the current query at once,
 * with no delay, passing the picker's shared state holders to beginContractLookup.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.serialization.json.JsonObject

internal class ContractPickerEnterFilter(
  private val query: MutableState<String>,
  private val generation: MutableState<Long>,
  private val resultGeneration: MutableState<Long>,
  private val selected: MutableState<JsonObject?>,
  private val result: MutableState<JsonObject?>,
  private val error: MutableState<String?>,
  private val product: MutableState<Long?>,
  private val lookup: MutableState<ContractPickerLookup?>
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    if (event.type != KeyEventType.KeyDown || event.key != Key.Enter) return false
    // Whitespace around the query is trimmed before the lookup starts, and the last argument is
    // passed as null.
    beginContractLookup(generation, resultGeneration, selected, result, error, product, lookup, query.value.trim(), null)
    // Returning true consumes Enter so nothing else handles it.
    return true
  }
}
