/*
 * Helpers that read and write the contract picker dialog's Compose state cells, plus begin, which
 * starts a new lookup. begin calls invalidate to bump the shared generation counter and wipe the
 * state tied to the old lookup, then stores a ContractPickerDialogLookup stamped with the
 * generation that invalidate returns, so the counter must change before the lookup is written.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// This file holds one part of the ManualOrders top-level code: the contract picker dialog's
// state helpers, which read and write its Compose state cells and reset the lookup.
// Members used here but declared in other parts:
//   fun generationValue(generationDelegate: MutableState<Long>): Long
//   private fun setGeneration(generationDelegate: MutableState<Long>, value: Long)
//   fun setLookup(lookupDelegate: MutableState<ContractPickerDialogLookup?>, value: ContractPickerDialogLookup?)
//   private fun setResult(resultDelegate: MutableState<JsonObject?>, value: JsonObject?)
//   private fun setResultGeneration(resultGenerationDelegate: MutableState<Long>, value: Long)
//   private fun setProduct(productDelegate: MutableState<Long?>, value: Long?)

private fun readSelected(selectedDelegate: MutableState<JsonObject?>) = selectedDelegate.value

private fun setSelected(selectedDelegate: MutableState<JsonObject?>, value: JsonObject?) {
    selectedDelegate.value = value
}

private fun readStatus(statusDelegate: MutableState<String?>) = statusDelegate.value

private fun setStatus(statusDelegate: MutableState<String?>, value: String?) {
    statusDelegate.value = value
}

private fun readError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

private fun readChoose(chooseDelegate: MutableState<Long>) = chooseDelegate.value

private fun setChoose(chooseDelegate: MutableState<Long>, value: Long) {
    chooseDelegate.value = value
}

// Starts a new lookup generation and clears the previous result, selection and error.
private fun invalidate(generationDelegate: MutableState<Long>, resultGenerationDelegate: MutableState<Long>, selectedDelegate: MutableState<JsonObject?>, resultDelegate: MutableState<JsonObject?>, errorDelegate: MutableState<String?>, productDelegate: MutableState<Long?>, clearProduct: Boolean): Long {
    // The generation is incremented, never reset, so each call yields a new number; for example, 4
    // becomes 5.
    setGeneration(generationDelegate, generationValue(generationDelegate) + 1)
    // The result generation is forced to -1 rather than left at the old generation, so it no
    // longer equals the generation that was just stored.
    setResultGeneration(resultGenerationDelegate, -1)
    setSelected(selectedDelegate, null)
    setResult(resultDelegate, null)
    // The error is cleared to an empty string, not null, so readers of this cell see a non-null
    // value after every invalidation.
    setError(errorDelegate, "")
    if (clearProduct) setProduct(productDelegate, null)
    // The value is read back after the increment, so the caller gets the new number (5 in the
    // example above).
    return generationValue(generationDelegate)
}

internal fun begin(
    generationDelegate: MutableState<Long>,
    resultGenerationDelegate: MutableState<Long>,
    selectedDelegate: MutableState<JsonObject?>,
    resultDelegate: MutableState<JsonObject?>,
    errorDelegate: MutableState<String?>,
    productDelegate: MutableState<Long?>,
    lookupDelegate: MutableState<ContractPickerDialogLookup?>,
    text: String,
    productId: Long?,
) {
    // A null productId clears the stored product, while a given productId leaves it as it is. For
    // example, begin("ES", null) with generation 4 clears the product and stores lookup (5, "ES",
    // null).
    val current = invalidate(generationDelegate, resultGenerationDelegate, selectedDelegate, resultDelegate, errorDelegate, productDelegate, clearProduct = productId == null)
    setLookup(lookupDelegate, ContractPickerDialogLookup(current, text, productId))
}
