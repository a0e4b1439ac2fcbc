/*
 * Drives a contract picker's product search field, product table and contract rows by writing into
 * shared MutableState holders that the composables read back. Typing a query or picking a product
 * both end by invalidating earlier picker state and publishing a new ContractPickerLookup. That
 * lookup is tagged with the generation value read after invalidation. Contract rows map back to
 * their instrument through ContractCatalog.key. Activating a row raises a counter that changes on
 * every activation, including repeats of the same row.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brineza.desktop.model.ContractCatalog
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
private fun contractPickerSearchField(
    uiText: UiText,
    enabled: Boolean,
    scope: CoroutineScope,
    queryState: MutableState<String>,
    generationState: MutableState<Long>,
    resultGenerationState: MutableState<Long>,
    selectedState: MutableState<JsonObject?>,
    resultState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    productState: MutableState<Long?>,
    statusState: MutableState<String?>,
    lookupState: MutableState<ContractPickerLookup>,
) {
    TextInput(
        label = uiText.tr("品种代码或名称", "Product code or name"),
        value = contractPickerQuery(queryState),
        enabled = enabled,
        testTag = "picker-search",
        maxCharacters = 64,
        onValueChange = remember(uiText, scope) {
            { value -> contractPickerQueryChanged(uiText, scope, queryState, generationState, resultGenerationState, selectedState, resultState, errorState, productState, statusState, lookupState, value) }
        },
    )
}

private fun productIdOf(item: JsonObject): String = item.text("id")

private fun productSelected(
    productState: MutableState<Long?>,
    generationState: MutableState<Long>,
    resultGenerationState: MutableState<Long>,
    selectedState: MutableState<JsonObject?>,
    resultState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    lookupState: MutableState<ContractPickerLookup>,
    value: String,
) {
    // Only positive numeric keys pass: "12" yields 12, while "0", "-3" or "abc" return without
    // touching any state.
    val product = value.toLongOrNull()?.takeIf { it > 0 } ?: return
    // Choosing the product that is already selected returns early, so the lookup is not restarted.
    if (product == contractPickerProduct(productState)) return
    setContractPickerProduct(productState, product)
    // Invalidation runs after the new product is stored and before the lookup is built, so the
    // lookup reads the generation value left by invalidation.
    contractPickerInvalidate(generationState, resultGenerationState, selectedState, resultState, errorState, productState, false)
    // The lookup carries an empty query with the chosen product, so a product pick does not reuse
    // any earlier typed text.
    setContractPickerLookup(lookupState, ContractPickerLookup(contractPickerGeneration(generationState), query = "", product = product))
}

private fun productNameOf(item: JsonObject): String = item.text("name")

private fun productDescriptionOf(item: JsonObject): String = item.text("description")

@Composable
private fun contractPickerProductsTable(
    uiText: UiText,
    enabled: Boolean,
    productsState: MutableState<List<JsonObject>>,
    productState: MutableState<Long?>,
    generationState: MutableState<Long>,
    resultGenerationState: MutableState<Long>,
    selectedState: MutableState<JsonObject?>,
    resultState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    lookupState: MutableState<ContractPickerLookup>,
) {
    val products = contractPickerProducts(productsState)
    DataTable(
        keyedRows = products,
        rowKey = remember { { item: JsonObject -> productIdOf(item) } },
        selectedKey = contractPickerProduct(productState)?.toString().orEmpty(),
        onSelect = remember { { value: String -> productSelected(productState, generationState, resultGenerationState, selectedState, resultState, errorState, lookupState, value) } },
        emptyText = "",
        testTag = "picker-products",
        columns = listOf(
            TableColumn(uiText.tr("品种", "Product"), 120) { item -> productNameOf(item) },
            TableColumn(uiText.tr("名称 / 说明", "Name / description"), 0) { item -> productDescriptionOf(item) },
        ),
        onSelectedRow = remember { { _: String -> } },
        compact = false,
        enabled = enabled,
    )
}

private fun contractSelected(
    instruments: List<JsonObject>,
    selectedState: MutableState<JsonObject?>,
    value: String,
) {
    // With no matching key the selection becomes null, and with duplicate keys the first match
    // wins.
    setContractPickerSelected(selectedState, instruments.firstOrNull { ContractCatalog.key(it) == value })
}

private fun contractSymbolOf(item: JsonObject): String = item.text("symbol")

private fun contractSubtitle(uiText: UiText, item: JsonObject): String =
    if (ContractCatalog.continuous(item)) uiText.tr("跨月份 · 主力映射", "Across months · mapped")
    else ContractCatalog.expiration(item.text("expirationDate"))

private fun contractDescriptionOf(item: JsonObject): String {
    val description = item.text("description")
    // An empty description falls back to the product name.
    return description.ifEmpty { item.text("productName") }
}

// Bumps the choose counter when a contract row is activated.
private fun contractChosen(chooseState: MutableState<Long>, value: String) {
    setContractPickerChoose(chooseState, contractPickerChoose(chooseState) + 1L)
}
