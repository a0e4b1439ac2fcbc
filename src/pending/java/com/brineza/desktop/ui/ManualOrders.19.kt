/*
 * Builds the product and contract columns of the contract picker, each wrapped in PickerList under
 * a heading picked by text.tr in Chinese and English. The caller owns every MutableState and
 * passes it down by reference, so both columns read and write the same selection and generation
 * values. The products column hands its state to ProductsContent. The contracts column hands the
 * instruments and the selected, choose and generation states to ContractsTable, which lets a row
 * be chosen only while resultGeneration equals generation.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ContractCatalog
import kotlinx.serialization.json.JsonObject

// The composables that build the product and contract columns of the contract picker dialog,
// and a helper that picks a column width.
// Members used here but declared elsewhere in the file:
//
// private fun PickerList(heading: String, modifier: Modifier, table: @Composable () -> Unit)
// private fun onInstrumentSelected(instruments: List<JsonObject>, selected: MutableState<JsonObject?>, key: String)
// private fun contractKeyOf(it: JsonObject): String
// private fun expiryOrType(text: UiText, it: JsonObject): String
// private fun descriptionOf(it: JsonObject): String
// private fun chooseContract(choose: MutableState<Long>, it: String)
// private fun ProductsContent(text: UiText, enabled: Boolean, products: MutableState<List<JsonObject>>, product: MutableState<Long>, generation: MutableState<Long>, resultGeneration: MutableState<Long>, selected: MutableState<JsonObject?>, result: MutableState<JsonObject?>, error: MutableState<String>, lookup: MutableState<ContractPickerDialogLookup>)

private fun tableWidthFor(width: Dp): Dp = if (width < 620.dp) 410.dp else 260.dp

/**
 * Until a response exists the heading is the bare label; afterwards it adds the list size, so 12
 * products read as "Products · 12". All state is forwarded unchanged.
 */
@Composable
private fun ContractPickerDialogProducts(
    response: JsonObject?,
    text: UiText,
    products: MutableState<List<JsonObject>>,
    enabled: Boolean,
    product: MutableState<Long>,
    generation: MutableState<Long>,
    resultGeneration: MutableState<Long>,
    selected: MutableState<JsonObject?>,
    result: MutableState<JsonObject?>,
    error: MutableState<String>,
    lookup: MutableState<ContractPickerDialogLookup>,
    modifier: Modifier,
) {
    // The heading reads products.value, so it recomposes whenever the product list state is
    // replaced.
    PickerList(
        if (response == null) text.tr("品种", "Products")
        else text.tr("品种 · ${products.value.size}", "Products · ${products.value.size}"),
        modifier,
    ) {
        // ProductsContent receives the same state objects, so its writes are seen by the contracts
        // column through selected, result and the generation counters.
        ProductsContent(text, enabled, products, product, generation, resultGeneration, selected, result, error, lookup)
    }
}

/**
 * The dated and continuous counts come from the caller as given and are not counted from
 * instruments here.
 */
@Composable
private fun ContractPickerDialogContracts(
    response: JsonObject?,
    text: UiText,
    datedCount: Int,
    continuousCount: Int,
    instruments: List<JsonObject>,
    enabled: Boolean,
    selected: MutableState<JsonObject?>,
    choose: MutableState<Long>,
    resultGeneration: MutableState<Long>,
    generation: MutableState<Long>,
    modifier: Modifier,
) {
    // While response is null the heading is a prompt to pick a product instead of the two counts.
    PickerList(
        if (response == null) text.tr("选择品种后查看合约与连续历史", "Choose a product to view contracts and continuous history")
        else text.tr(
            "到期合约 $datedCount · 连续历史 $continuousCount",
            "Dated contracts $datedCount · continuous $continuousCount",
        ),
        modifier,
    ) {
        ContractsTable(
            instruments = instruments,
            text = text,
            enabled = enabled,
            selected = selected,
            choose = choose,
            resultGeneration = resultGeneration,
            generation = generation,
        )
    }
}

@Composable
private fun ContractsTable(
    instruments: List<JsonObject>,
    text: UiText,
    enabled: Boolean,
    selected: MutableState<JsonObject?>,
    choose: MutableState<Long>,
    resultGeneration: MutableState<Long>,
    generation: MutableState<Long>,
) {
    // Remembering the key function gives DataTable the same reference on every recomposition
    // instead of a new one each time.
    val keyOf = remember { ContractCatalog::key }
    // Row selection uses ContractCatalog.key on both sides, so the highlighted row is the one
    // whose key equals the selected object's key.
    DataTable(
        rows = instruments,
        key = keyOf,
        selectedKey = selected.value?.let(ContractCatalog::key).orEmpty(),
        onSelect = { onInstrumentSelected(instruments, selected, it) },
        columns = listOf(
            TableColumn(text.tr("合约 / 连续历史", "Contract / continuous"), 160) { contractKeyOf(it) },
            TableColumn(text.tr("到期 / 类型", "Expiry / type"), 145) { expiryOrType(text, it) },
            TableColumn(text.tr("名称", "Description"), 0) { descriptionOf(it) },
        ),
        headline = "",
        keyPrefix = "picker-contracts",
        onChoose = { chooseContract(choose, it) },
        compact = false,
        // Choosing is only allowed while the shown result belongs to the current lookup.
        actionEnabled = enabled && resultGeneration.value == generation.value,
    )
}
