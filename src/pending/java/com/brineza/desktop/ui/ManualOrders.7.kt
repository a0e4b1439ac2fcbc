/*
 * Shows a dialog where the user browses an account's contracts through the engine's
 * ContractsBrowse command and picks one instrument, which is passed to chosen. User actions such
 * as typing, Search, Show all products or a product button bump a generation counter and set a
 * Lookup. A LaunchedEffect keyed on that Lookup runs one browse at a time under a mutex, and it
 * keeps the response only if its generation is still current. The left column lists products, and
 * the right column lists continuous instruments first, then dated contracts, from the current
 * response. Confirming is enabled only while the selected row is still present in those results.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.ContractCatalog
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Composable
fun ContractPickerDialog(account: String, accountLabel: String, forWatchlist: Boolean, invoke: suspend (EngineCommand, JsonObject) -> JsonElement, text: UiText, connected: Boolean, stopAll: suspend () -> Unit, dismiss: () -> Unit, chosen: suspend (JsonObject) -> Unit) {
    // One browse request; its generation ties the response to the dialog state that asked for it.
    data class Lookup(val generation: Long, val query: String, val productId: Long?)

    var query by remember { mutableStateOf("") }
    // Counter bumped by every user action that makes earlier results obsolete. A response or
    // failure whose Lookup carries a different generation is discarded.
    var generation by remember { mutableStateOf(0L) }
    // Starts as an empty lookup with generation 0, which matches the initial counter, so opening
    // the dialog immediately loads the product list.
    var lookup by remember { mutableStateOf<Lookup?>(Lookup(0L, "", null)) }
    var browseResponse by remember { mutableStateOf<JsonObject?>(null) }
    // Generation of the response held in browseResponse. Starting at -1 means no response counts
    // as current before the first load.
    var responseGeneration by remember { mutableStateOf(-1L) }
    // Product list for the left column. Browsing a single product keeps it, so the list stays
    // visible while contract months load.
    var products by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Product whose months were last loaded. It drives the highlight in the product column.
    var selectedProductId by remember { mutableStateOf<Long?>(null) }
    // Row the user clicked. It is cleared by new searches and product choices, and rechecked
    // against the current results before confirming.
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var status by remember { mutableStateOf(text.tr("正在加载品种…", "Loading products…")) }
    var error by remember { mutableStateOf("") }
    // Ensures only one ContractsBrowse call runs at a time, so a newer lookup waits for an older
    // request to finish before it checks its generation.
    val browseMutex = remember { Mutex() }
    val scope = rememberCoroutineScope()
    var choose by remember { mutableStateOf(0L) }

    // Restarts whenever lookup changes, because Lookup is a data class compared by value.
    // Restarting cancels the previous run, which then stops at its await or at the lock.
    LaunchedEffect(lookup) {
        val request = lookup ?: return@LaunchedEffect
        // Rejects a request before calling the engine. For example, a 65-character query or a
        // product id of 0 (from an id that failed to parse) only sets an explanatory status.
        if (request.query.length > 64 || request.productId?.let { it <= 0 } == true) {
            status = if (request.query.length > 64) text.tr("搜索内容最多 64 个字符。", "Search text is limited to 64 characters.") else text.tr("所选品种无效，请重新选择。", "The selected product is invalid. Choose it again.")
            return@LaunchedEffect
        }
        // Chooses the progress text by request kind: a product id means months are loading, a
        // query means a search, and neither means the product list.
        status = when {
            request.productId != null -> text.tr("正在加载到期合约…", "Loading contract months…")
            request.query.isNotEmpty() -> text.tr("正在搜索合约…", "Searching contracts…")
            else -> text.tr("正在加载品种…", "Loading products…")
        }
        browseMutex.withLock {
            try {
                // Skip requests superseded while waiting for the lock.
                if (request.generation != generation) return@withLock
                // Sends the account with at most one filter. productId takes precedence over
                // query, and an empty query sends neither, which asks for products.
                val response = invoke(EngineCommand.ContractsBrowse, buildJsonObject {
                    put("account", account)
                    if (request.productId != null) put("productId", request.productId) else if (request.query.isNotEmpty()) put("query", request.query)
                }).jsonObject
                // Checked again after the await, because the user may have started another action
                // while the engine was answering.
                if (request.generation != generation) return@withLock
                // Refuses a response that ContractCatalog says belongs to another account. The
                // thrown InputProblem is reported by the catch below.
                if (!ContractCatalog.accepts(response, account)) throw InputProblem("合约列表与所选账户不一致，请重新加载。", "The contract list does not match the selected account. Load it again.")
                // Keeps product rows whose id is a positive integer and whose name is not empty,
                // then keeps the first row per id text. For example, rows with ids 7, 7 and -1
                // (all named) leave one product with id 7.
                val fetchedProducts = rows(response, "products").filter { (it["id"] as? JsonPrimitive)?.longOrNull.let { id -> id != null && id > 0 && text(it, "name").isNotEmpty() } }.distinctBy { text(it, "id") }
                // A product-month request replaces the list only when it is still empty. A search
                // or full product load always replaces it.
                if (request.productId == null || products.isEmpty()) products = fetchedProducts
                selectedProductId = request.productId
                browseResponse = response
                // Recording the generation together with the response lets results and
                // validSelection ignore it once the counter moves on.
                responseGeneration = request.generation
                // These lists repeat the filtering used for results, so the status counts describe
                // exactly what the right column shows.
                val continuous = rows(response, "continuous").filter(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key)
                val contracts = rows(response, "contracts").filterNot(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key)
                // Status cases in order: the plain product list, then no dated contracts
                // (ContractCatalog.unavailableDated decides the text, given whether continuous
                // rows exist), then continuous rows present, and otherwise a count of dated
                // contracts. The truncated flag appends a hint either way.
                status = when {
                    request.productId == null && request.query.isEmpty() -> if (fetchedProducts.isEmpty()) text.tr("该账户暂无可浏览品种。", "No products are available for this account.") else text.tr("选择品种查看到期月份与连续历史，也可搜索代码或名称。", "Choose a product to view expiry months and continuous history, or search by code or name.")
                    contracts.isEmpty() -> { val unavailable = ContractCatalog.unavailableDated(response, continuous.isNotEmpty()); text.tr(unavailable.zh, unavailable.en) }
                    continuous.isNotEmpty() -> text.tr("连续图表保留跨月历史；订单面板将核实成交量主力，并显示实际下单的到期合约。", "Continuous charts retain cross-month history. The order ticket verifies the volume leader and shows the exact contract to trade.")
                    else -> text.tr("找到 ${contracts.size} 个到期合约；请选择所需月份。", "Found ${contracts.size} dated contracts. Select the required month.")
                } + if (flag(response, "truncated")) text.tr(" 当前只显示部分结果，请缩小搜索范围。", " Only part of the results is shown. Refine the search.") else ""
            } catch (failure: CancellationException) {
                // Rethrown so a run cancelled by a newer lookup ends quietly instead of reporting
                // a load failure.
                throw failure
            } catch (failure: Exception) {
                // A failure from a request the user has already moved past is not shown.
                if (request.generation != generation) return@withLock
                // InputProblem already carries both languages. Other failures go through
                // engineMessage with the EngineException code, or an empty code for any other
                // exception.
                error = if (failure is InputProblem) text.tr(failure.zh, failure.en) else engineMessage((failure as? EngineException)?.code.orEmpty(), failure.message.orEmpty(), text.language)
                status = text.tr("加载失败。可调整搜索内容，或重新选择品种。", "Loading failed. Change the search or choose a product again.")
            }
        }
    }
    // Empty unless the stored response belongs to the current generation, so typing or starting a
    // new lookup clears the right column at once. Continuous rows come before dated ones, and each
    // group is deduplicated by key.
    val results = browseResponse?.takeIf { responseGeneration == generation }?.let { response ->
        (rows(response, "continuous").filter(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key) +
            rows(response, "contracts").filterNot(ContractCatalog::continuous).filter(ContractCatalog::validInstrument).distinctBy(ContractCatalog::key))
    }.orEmpty()
    val selectedRow = selected
    // True only when a selection exists, the response is current, the row passes validInstrument,
    // and a row with the same key is among the current results.
    val validSelection = selectedRow?.takeIf { responseGeneration == generation && ContractCatalog.validInstrument(it) }?.let { row -> results.any { ContractCatalog.key(it) == ContractCatalog.key(row) } } == true
    // onConfirm repeats the selection check and throws InputProblem rather than calling chosen
    // with a stale or invalid row.
    FormDialog(title = if (forWatchlist) text.tr("添加到品种表", "Add to watchlist") else text.tr("选择合约", "Choose a contract"), text = text, confirm = if (forWatchlist) text.tr("添加到品种表", "Add to watchlist") else text.tr("选择合约", "Choose contract"), enabled = validSelection, liveAccount = connected, onDismiss = dismiss, onConfirm = { val instrument = selected; if (instrument == null || !validSelection) throw InputProblem("请先选择一个到期合约或连续历史标的。", "Select a dated contract or continuous-history instrument first."); chosen(instrument) }, stopAll = stopAll, focusKey = "search", width = 900.dp, height = 620.dp, confirmRequest = choose) {
        StatusLine(text.tr("账户：$accountLabel", "Account: $accountLabel"))
        Key(ManualDraft("instrument", "search", query))
        LabeledField(text.tr("搜索代码 / 名称", "Search code / name"), query, {
            // Editing the text invalidates everything shown without starting a request. The reset
            // lookup has generation 0, so if the effect restarts it stops at the generation check.
            // A search waits for the Search button.
            query = it; generation++; lookup = Lookup(0, "", null)
            selected = null; browseResponse = null; responseGeneration = -1
            status = ""; error = ""
        }, leading = Icons.Outlined.Search, hint = text.tr("可输入部分名称或代码，如 ES、NQ、GC", "Type part of a name or code, such as ES, NQ, or GC"))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Captures the current text into a fresh lookup. An empty query means the button asks
            // for the product list.
            Button({ val nextQuery = query; generation++; lookup = Lookup(generation, nextQuery, null); selected = null }) { Text(if (query.isEmpty()) text.tr("显示品种", "Products") else text.tr("搜索", "Search")) }
            // Clears the text and reloads all products under a new generation.
            if (query.isNotEmpty()) OutlinedButton({ query = ""; generation++; lookup = Lookup(generation, "", null) }) { Text(text.tr("显示全部品种", "Show all products")) }
        }
        if (status.isNotEmpty()) StatusLine(status)
        if (error.isNotEmpty()) ErrorLine(error)
        Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(16.dp)) {
            if (products.isNotEmpty()) Column(Modifier.weight(.36f).fillMaxHeight().verticalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp)) {
                Text(if (query.isEmpty()) text.tr("全部品种", "All products") else text.tr("搜索结果品种", "Matching products"), style = MaterialTheme.typography.titleSmall)
                products.forEach { product ->
                    val active = selectedProductId == text(product, "id").toLongOrNull()
                    Surface(shape = RoundedCornerShape(7.dp), color = if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent) {
                        // Clears the search and requests this product's months. An id that does
                        // not parse becomes 0, which the effect rejects with the invalid-product
                        // status.
                        OutlinedButton({ generation++; query = ""; lookup = Lookup(generation, "", text(product, "id").toLongOrNull() ?: 0); selected = null }, Modifier.fillMaxWidth()) { Text(text(product, "name"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Text for the empty state depends on whether products have loaded. Without them
                // the user is told to wait or change the search, and with them to pick a product.
                if (results.isEmpty()) EmptyState(text.tr("暂无可选标的", "No selectable instruments"), if (products.isEmpty()) text.tr("稍等或更换搜索词。", "Wait a moment or change the search.") else text.tr("选择左侧品种查看到期合约；也可搜索代码。", "Choose a product on the left to view contracts, or search by code."))
                else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by ContractCatalog.key, the same key used for deduplication
                    // and for matching the selection.
                    items(results, key = ContractCatalog::key) { instrument ->
                        Surface(shape = RoundedCornerShape(8.dp), color = if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)) {
                            // Clicking a row selects it and clears any earlier error so the
                            // confirm state is not shadowed.
                            Row(Modifier.fillMaxWidth().clickable { selected = instrument; error = "" }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (selected?.let { ContractCatalog.key(it) } == ContractCatalog.key(instrument)) { Icon(Icons.Outlined.CheckCircle, null); Spacer(Modifier.width(8.dp)) }
                                // Title joins the symbol with the contract id prefixed by #,
                                // dropping empty parts; symbol ES with contractId 42 gives "ES
                                // #42". The second line joins name and description with a dot,
                                // omitting an empty description.
                                Column(Modifier.weight(1f)) { Text(listOf(text(instrument, "symbol"), (instrument["contractId"] as? JsonPrimitive)?.content?.let { "#$it" }.orEmpty()).filter(String::isNotEmpty).joinToString(" "), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(listOfNotNull(text(instrument, "name"), text(instrument, "description").ifEmpty { null }).joinToString(" · "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                // Shows entryTime and expiry joined by an arrow, leaving out
                                // whichever is empty.
                                Text(listOf(text(instrument, "entryTime").ifEmpty { null }, text(instrument, "expiry").ifEmpty { null }).filterNotNull().joinToString(" → "), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 260.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
