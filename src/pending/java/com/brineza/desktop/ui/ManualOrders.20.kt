/*
 * Provides state accessors and the top-level panel layout for a contract picker dialog. Each
 * accessor pair reads or writes one MutableState: the query text, generation counters, lookup
 * mode, result JSON, product list or selected product id. A write makes any composable that read
 * that value recompose. The layout function takes the same delegates and passes them on to a
 * product panel and a contract panel, so both panels work on one shared set of state. Both panels
 * get the generation and result-generation counters, so a change made in one shows in the other on
 * its next recomposition.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Reading value during composition subscribes the caller, so it recomposes when the query changes.
 */
fun contractPickerDialogLambda1(queryDelegate: MutableState<String>): String {
  return queryDelegate.value
}

private fun contractPickerDialogLambda2(queryDelegate: MutableState<String>, query: String) {
  queryDelegate.value = query
}

/**
 * Returns the current generation counter, which both panels receive.
 */
fun contractPickerDialogLambda4(generationDelegate: MutableState<Long>): Long {
  return generationDelegate.value
}

/**
 * Overwrites the counter and notifies every reader.
 */
private fun contractPickerDialogLambda5(generationDelegate: MutableState<Long>, generation: Long) {
  generationDelegate.value = generation
}

/**
 * Reads the current lookup mode held for the dialog.
 */
private fun contractPickerDialogLambda7(
  lookupDelegate: MutableState<ContractPickerDialog.Lookup>
): ContractPickerDialog.Lookup {
  return lookupDelegate.value
}

/**
 * Unlike most setters here this one is not private, so code elsewhere in the package can change
 * the lookup mode.
 */
fun contractPickerDialogLambda8(
  lookupDelegate: MutableState<ContractPickerDialog.Lookup>,
  lookup: ContractPickerDialog.Lookup
) {
  lookupDelegate.value = lookup
}

/**
 * Can return null, so callers must handle the case where no result is held.
 */
private fun contractPickerDialogLambda10(resultDelegate: MutableState<JsonObject?>): JsonObject? {
  return resultDelegate.value
}

/**
 * Passing null clears the held result.
 */
private fun contractPickerDialogLambda11(resultDelegate: MutableState<JsonObject?>, result: JsonObject?) {
  resultDelegate.value = result
}

/**
 * Reads the result-generation counter, kept separately from the main generation counter.
 */
private fun contractPickerDialogLambda13(resultGenerationDelegate: MutableState<Long>): Long {
  return resultGenerationDelegate.value
}

private fun contractPickerDialogLambda14(resultGenerationDelegate: MutableState<Long>, resultGeneration: Long) {
  resultGenerationDelegate.value = resultGeneration
}

/**
 * Returns the whole list; callers replace it through the setter rather than editing it in place.
 */
private fun contractPickerDialogLambda16(productsDelegate: MutableState<List<JsonObject>>): List<JsonObject> {
  return productsDelegate.value
}

private fun contractPickerDialogLambda17(productsDelegate: MutableState<List<JsonObject>>, products: List<JsonObject>) {
  productsDelegate.value = products
}

/**
 * A null id means no product is selected.
 */
private fun contractPickerDialogLambda19(productDelegate: MutableState<Long?>): Long? {
  return productDelegate.value
}

private fun contractPickerDialogLambda20(productDelegate: MutableState<Long?>, product: Long?) {
  productDelegate.value = product
}

// Stacks the product and contract panels on narrow windows and places them side by side otherwise.
@Composable
private fun contractPickerDialogLambda405(
  response: JsonObject,
  text: UiText,
  productsDelegate: MutableState<List<JsonObject>>,
  enabled: Boolean,
  productDelegate: MutableState<Long?>,
  generationDelegate: MutableState<Long>,
  resultGenerationDelegate: MutableState<Long>,
  selectedDelegate: MutableState<Long>,
  resultDelegate: MutableState<JsonObject?>,
  errorDelegate: MutableState<String?>,
  lookupDelegate: MutableState<ContractPickerDialog.Lookup>,
  datedCount: Int,
  continuousCount: Int,
  instruments: List<Map.Entry<String, List<JsonObject>>>,
  chooseDelegate: MutableState<Boolean>,
  boxWithConstraints: BoxWithConstraintsScope
) {
  // This is the width the enclosing BoxWithConstraints gives its content, not the full window
  // width.
  val maxWidth = boxWithConstraints.maxWidth
  // The comparison is strict: 600.dp gives the stacked Column, while exactly 620.dp gives the Row.
  if (maxWidth < 620.dp) {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Only the products panel gets the product, result, error and lookup delegates.
      contractPickerDialogLambda40Products(
        response = response,
        text = text,
        productsDelegate = productsDelegate,
        enabled = enabled,
        productDelegate = productDelegate,
        generationDelegate = generationDelegate,
        resultGenerationDelegate = resultGenerationDelegate,
        selectedDelegate = selectedDelegate,
        resultDelegate = resultDelegate,
        errorDelegate = errorDelegate,
        lookupDelegate = lookupDelegate,
        modifier = Modifier.weight(1f).padding(bottom = 12.dp),
      )
      // With equal weights the two panels split the column height evenly. For example, 800dp gives
      // each 400dp, and the products panel gives up 12dp of its share to bottom padding.
      contractPickerDialogLambda40Contracts(
        response = response,
        text = text,
        datedCount = datedCount,
        continuousCount = continuousCount,
        instruments = instruments,
        enabled = enabled,
        selectedDelegate = selectedDelegate,
        chooseDelegate = chooseDelegate,
        resultGenerationDelegate = resultGenerationDelegate,
        generationDelegate = generationDelegate,
        modifier = Modifier.weight(1f),
      )
    }
  } else {
    // Wide layout: the two panels sit side by side and fill the available space.
    Row(
      modifier = Modifier.fillMaxSize(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Weights 2 and 3 give this panel two fifths of the width: of 1000dp it gets 400dp, and its
      // 12dp end padding comes out of that share.
      contractPickerDialogLambda40Products(
        response = response,
        text = text,
        productsDelegate = productsDelegate,
        enabled = enabled,
        productDelegate = productDelegate,
        generationDelegate = generationDelegate,
        resultGenerationDelegate = resultGenerationDelegate,
        selectedDelegate = selectedDelegate,
        resultDelegate = resultDelegate,
        errorDelegate = errorDelegate,
        lookupDelegate = lookupDelegate,
        modifier = Modifier.weight(2f).padding(end = 12.dp),
      )
      // The contracts panel takes the remaining three fifths, 600dp in that example.
      contractPickerDialogLambda40Contracts(
        response = response,
        text = text,
        datedCount = datedCount,
        continuousCount = continuousCount,
        instruments = instruments,
        enabled = enabled,
        selectedDelegate = selectedDelegate,
        chooseDelegate = chooseDelegate,
        resultGenerationDelegate = resultGenerationDelegate,
        generationDelegate = generationDelegate,
        modifier = Modifier.weight(3f),
      )
    }
  }
}
