/*
 * Debounces contract-picker edits before publishing a lookup.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Publishes the lookup only if no newer edit arrived during the pause.
internal suspend fun debounceContractLookup(current: Long, value: String, generation: MutableState<Long>, lookup: MutableState<ContractPickerLookup?>) {
  delay(300)
  if (current != generation.value) return
  // The published lookup carries this call's generation and the trimmed text, with no product id.
  lookup.value = ContractPickerLookup(current, value.trim(), null)
}
