/*
 * Renders the body of a contract picker dialog: a source line naming the account and its
 * environment, a search row, status and error texts, and the product list. All state lives in
 * MutableState holders the caller passes in. Pressing Enter in the search box and pressing the
 * all-products button both start a lookup through contractPickerDialogBegin with the same
 * generation, selection, result, error, product and lookup holders, and the list below receives
 * those same holders. The only thing derived here is the split of instruments into dated and
 * continuous counts for the list.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ContractCatalog
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/*
 * Content of the contract picker dialog: the source line, the product search row with its
 * key handler and all-products button, the status and error texts, and the product list.
 */
@Composable
private fun ColumnScope.ContractPickerDialogContent(
    response: JsonObject?,
    uiText: UiText,
    accountLabel: String,
    account: String,
    instruments: List<JsonObject>,
    query: MutableState<String>,
    generation: MutableState<Long>,
    resultGeneration: MutableState<Long>,
    selected: MutableState<ProviderContractRef?>,
    result: MutableState<JsonObject?>,
    error: MutableState<String>,
    product: MutableState<String?>,
    lookup: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    status: MutableState<String>,
    products: MutableState<List<JsonObject>>,
    choose: MutableState<JsonObject?>,
    enabled: Boolean,
) {
    // The environment suffix is added only when response is non-null and yields an environment
    // text. An empty value adds nothing, "demo" and "live" are capitalized, and any other value
    // goes through displayText. For example, environment "live" gives a line ending in " · Live",
    // while a null response ends right after the bracketed account.
    WText(
        uiText.tr("来源", "Source") + ": Tradovate · " + accountLabel + " [" + account + "]" +
            response?.let { text(it, "environment") }?.let { environment ->
                if (environment.isEmpty()) ""
                else " · " + when (environment) {
                    "demo" -> "Demo"
                    "live" -> "Live"
                    else -> displayText(environment)
                }
            }.orEmpty(),
        12,
        "OnSurfaceVariant",
        modifier = Modifier.padding(bottom = 12.dp),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        // onPreviewKeyEvent sees each key before the search field does. Returning true on Enter or
        // NumPad Enter key-down consumes it, so the field never receives it; every other event
        // returns false and still reaches the field.
        Box(
            Modifier.weight(1f).onPreviewKeyEvent { event ->
                // Enter starts a lookup for the typed product
                if (
                    event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Enter || event.key == Key.NumPadEnter)
                ) {
                    // The query is trimmed first, so "  ES " starts a lookup for "ES", and a
                    // whitespace-only query passes an empty string, just as the all-products
                    // button does.
                    contractPickerDialogBegin(
                        generation, resultGeneration, selected, result, error, product, lookup,
                        query.value.trim(), null,
                    )
                    true
                } else {
                    false
                }
            },
        ) {
            PlatformTooltip(
                uiText.tr(
                    "输入品种代码或名称，例如 ES、GC；GC! 为跨月连续图表，下单前核实主力到期合约。留空浏览全部品种。",
                    "Enter a product code or name, such as ES or GC. GC! is a continuous chart; its main dated contract is verified before trading. Leave empty to browse all products.",
                ),
            ) {
                ContractPickerSearchField(
                    uiText, enabled, coroutineScope, query, generation, resultGeneration, selected,
                    result, error, product, status, lookup,
                )
            }
        }
        WButton(
            uiText.tr("全部品种", "All products"),
            {
                // Clearing the query first keeps the search field in step with the empty lookup
                // started next, so no old text stays visible while all products are listed.
                query.value = ""
                contractPickerDialogBegin(
                    generation, resultGeneration, selected, result, error, product, lookup, "", null,
                )
            },
            Modifier.padding(bottom = 12.dp),
            WStyle.Text,
            "refresh",
            enabled,
            "picker-all",
        )
    }
    WText(
        status.value,
        12,
        "OnSurfaceVariant",
        modifier = Modifier.padding(bottom = 10.dp).testTag("picker-status"),
    )
    // The error line is composed only while error holds text, so an empty string removes it from
    // the layout rather than leaving a blank row.
    if (error.value.isNotEmpty()) {
        WText(
            error.value,
            12,
            "Error",
            modifier = Modifier.padding(bottom = 10.dp).testTag("picker-error"),
        )
    }
    // Every instrument that ContractCatalog.continuous does not flag counts as dated, and the rest
    // as continuous. The two counts therefore always sum to instruments.size; for example, 5
    // instruments with 2 flagged give 3 dated and 2 continuous.
    val datedCount = instruments.count { item ->
        !ContractCatalog.continuous(item)
    }
    val continuousCount = instruments.size - datedCount
    // The list takes the remaining column height through weight, and fitFloor hands the measured
    // width to contractPickerListFloor.
    BoxWithConstraints(
        Modifier.fillMaxWidth().weight(1f).fitFloor { width ->
            contractPickerListFloor(width)
        },
    ) {
        ContractPickerList(
            response, uiText, products, enabled, product, generation, resultGeneration, selected,
            result, error, lookup, datedCount, continuousCount, instruments, choose,
        )
    }
}
