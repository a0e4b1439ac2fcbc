/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for the manual desk: contracts, charts, the desk's orders and the watchlist.
 * A small catalogue of futures products lists each product's next four quarterly contracts
 * (ROOT + month letter + 4-digit year) and one continuous ROOT! row. Prices are a plain function
 * of the symbol and the minute, so bars, quotes and fills agree and nothing is canned. Placing an
 * order adds it to state.desk.orders (a market order fills at once into the account's positions),
 * modifying changes it, cancelling cancels it, and every execution is recorded in desk.commands.
 * Chart subscriptions receive "chart" frames (status, history, overlays of the account's working
 * orders on the shown contract); watchlist subscriptions receive "watchlist" quote frames.
 */
package com.brineza.engine

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun StandInEngine.installManual() {
    val desk = ManualStandIn(this)
    handlers["contracts.browse"] = desk::browse
    handlers["chart.subscribe"] = desk::subscribe
    handlers["chart.unsubscribe"] = { p -> desk.charts.remove(p.str("id")); JsonObject(emptyMap()) }
    handlers["chart.view"] = desk::setView
    handlers["chart.trade_target"] = desk::resolveTarget
    handlers["desk.authorize"] = desk::authorize
    handlers["desk.stop"] = desk::stop
    handlers["desk.preview"] = { p -> desk.preview(p, null) }
    handlers["desk.execute"] = { p -> desk.execute(p, null) }
    handlers["chart.entry.preview"] = { p -> desk.preview(p, desk.entryChart(p)) }
    handlers["chart.entry.execute"] = { p -> desk.execute(p, desk.charts[p.str("id")] ?: refuse("CHART_CONTEXT_CHANGED", "The chart is closed")) }
    handlers["chart.modify.preview"] = desk::previewModify
    handlers["chart.modify.execute"] = desk::executeModify
    handlers["watchlist.subscribe"] = desk::subscribeWatch
    handlers["watchlist.unsubscribe"] = { p -> desk.watches.remove(p.str("id")); JsonObject(emptyMap()) }
}

private class Product(val id: Long, val root: String, val name: String, val tick: Double, val base: Double)

private val Catalogue = listOf(
    Product(1, "ES", "E-mini S&P 500", 0.25, 5000.0),
    Product(2, "NQ", "E-mini Nasdaq-100", 0.25, 18000.0),
    Product(3, "YM", "E-mini Dow", 1.0, 39000.0),
    Product(4, "RTY", "E-mini Russell 2000", 0.1, 2000.0),
    Product(5, "MES", "Micro E-mini S&P 500", 0.25, 5000.0),
    Product(6, "MNQ", "Micro E-mini Nasdaq-100", 0.25, 18000.0),
    Product(7, "CL", "Crude Oil", 0.01, 75.0),
    Product(8, "GC", "Gold", 0.1, 2300.0),
)
private val Quarterly = mapOf(3 to 'H', 6 to 'M', 9 to 'U', 12 to 'Z')
private val ExactSymbol = Regex("^([A-Z0-9]+)([FGHJKMNQUVXZ])([0-9]{4})$")
private val MonthLetters = "FGHJKMNQUVXZ"
private val Minutes = mapOf("1" to 1L, "5" to 5L, "15" to 15L, "60" to 60L, "1D" to 1440L)
private val OrderTypes = setOf("Market", "Limit", "Stop", "StopLimit", "TrailingStop", "TrailingStopLimit")
private val PriceKeys = setOf("price", "stopPrice", "pegDifference")
private val Finished = setOf("Canceled", "Filled", "Rejected", "Expired", "Completed")

private class Contract(val product: Product, val symbol: String, val id: Long, val expiry: LocalDate)

private class Chart(
    val id: String, val account: String, val groupId: String, val alias: String, val timeframe: String,
    var symbol: String, var view: String, var revision: Long = 1, var sequence: Long = 0, var mapping: JsonObject? = null,
)

private class Watch(val account: String, val symbols: List<String>, var sequence: Long = 0)

private class ManualStandIn(val engine: StandInEngine) {
    val charts = mutableMapOf<String, Chart>()
    val watches = mutableMapOf<String, Watch>()
    private val reviews = LinkedHashMap<String, JsonObject>()
    private val versions = mutableMapOf<Long, Long>()
    private var orderIds = 1000L
    private val feed = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "stand-in feed").apply { isDaemon = true } }

    // ---- contracts ----

    fun browse(p: JsonObject): JsonObject {
        val account = onlineAccount(p.str("account"))
        val query = p.str("query").trim().uppercase()
        val productId = p.long("productId")
        val products = when {
            productId != null -> Catalogue.filter { it.id == productId }
            query.isEmpty() -> Catalogue
            else -> Catalogue.filter { product ->
                product.root.contains(query.removeSuffix("!")) || product.name.uppercase().contains(query) ||
                    ExactSymbol.matchEntire(query)?.groupValues?.get(1) == product.root
            }
        }
        // Without a filter only the products are listed, as the picker asks for them first.
        val listing = productId != null || query.isNotEmpty()
        val contracts = if (listing) products.flatMap(::listed).filter {
            ExactSymbol.matches(query).not() || it.symbol == query
        } else emptyList()
        return buildJsonObject {
            put("account", account.str("key")); put("source", "Tradovate"); put("truncated", false)
            put("products", JsonArray(products.map { product ->
                buildJsonObject { put("id", product.id); put("name", product.name); put("symbol", product.root) }
            }))
            put("contracts", JsonArray(contracts.map { contract ->
                buildJsonObject {
                    put("id", contract.id); put("symbol", contract.symbol); put("name", contract.product.name)
                    put("description", describe(contract.symbol))
                    put("instrumentType", "exact"); put("analysisOnly", false); put("productId", contract.product.id)
                    put("expiry", contract.expiry.atStartOfDay().toInstant(ZoneOffset.UTC).toString())
                }
            }))
            put("continuous", JsonArray(if (listing) products.map { product ->
                buildJsonObject {
                    put("symbol", "${product.root}!"); put("instrumentType", "continuous"); put("analysisOnly", true)
                    put("productId", product.id); put("brokerSymbol", "@${product.root}"); put("name", product.name)
                    put("description", "Volume-led continuous history")
                }
            } else emptyList()))
            put("diagnostics", buildJsonObject {
                put("reason", if (listing && contracts.isEmpty()) "NO_CONTRACTS" else "")
                put("maturitiesReceived", contracts.size); put("contractsReceived", contracts.size)
            })
        }
    }

    // ---- charts ----

    fun subscribe(p: JsonObject): JsonObject {
        val id = p.str("id").ifEmpty { refuse("INVALID_INPUT", "A chart id is required") }
        val account = deskAccount(p.str("groupId"), p.str("account"))
        val timeframe = p.str("timeframe").takeIf { it in Minutes } ?: refuse("INVALID_INPUT", "Unknown timeframe")
        val symbol = p.str("symbol")
        product(symbol)
        val continuous = symbol.endsWith("!")
        val view = if (continuous) p.str("initialView").ifEmpty { "history" } else "trade"
        val chart = Chart(id, account.str("key"), p.str("groupId"), if (continuous) symbol else "", timeframe, symbol, view)
        charts[id] = chart
        stream(chart)
        return view(chart, account.str("environment"))
    }

    fun setView(p: JsonObject): JsonObject {
        val chart = chart(p)
        if (chart.alias.isEmpty()) refuse("INVALID_INPUT", "Only a continuous chart switches views")
        when (p.str("view")) {
            "history" -> chart.symbol = chart.alias
            "trade" -> chart.symbol = liveMapping(chart, p.str("mappingId")).str("targetSymbol")
            else -> refuse("INVALID_INPUT", "Unknown view")
        }
        chart.view = p.str("view")
        chart.revision++
        stream(chart)
        return view(chart, account(chart.account)?.str("environment").orEmpty())
    }

    fun resolveTarget(p: JsonObject): JsonObject {
        val chart = chart(p)
        if (chart.alias.isEmpty()) refuse("INVALID_INPUT", "Only a continuous chart has a trade target")
        onlineAccount(chart.account)
        val product = product(chart.alias)
        val candidates = listed(product)
        val today = LocalDate.now(ZoneOffset.UTC)
        // The front month leads until its last week, then the next one takes the volume.
        val leader = if (candidates[0].expiry.minusDays(8) <= today) candidates[1] else candidates[0]
        val tradeDate = generateSequence(today.minusDays(1)) { it.minusDays(1) }
            .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val mapping = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("chartId", chart.id); put("groupId", chart.groupId)
            put("account", chart.account); put("alias", chart.alias); put("source", "Tradovate")
            put("rule", "latest-completed-day-volume"); put("contractId", leader.id); put("productId", product.id)
            put("revision", engine.nextId("mapping")); put("targetSymbol", leader.symbol)
            put("volume", 50_000 + abs(leader.symbol.hashCode() % 150_000)); put("candidateCount", candidates.size)
            put("comparedCount", candidates.size); put("comparisonComplete", true); put("excluded", JsonArray(emptyList()))
            put("tradeDate", tradeDate.toString()); put("verifiedAt", now.toString())
            put("expiresAt", now.plus(15, ChronoUnit.MINUTES).toString())
        }
        chart.mapping = mapping
        return mapping
    }

    fun entryChart(p: JsonObject): Chart {
        val chart = chart(p)
        if (chart.alias.isEmpty() || chart.view != "trade") refuse("CHART_CONTEXT_CHANGED", "The chart shows no verified trade target")
        val mapping = liveMapping(chart, p.str("mappingId"))
        val order = p.section("order")
        if (order.str("symbol") != mapping.str("targetSymbol") || order.str("account") != chart.account) {
            refuse("ORDER_IDENTITY_MISMATCH", "The order is not for the verified contract and account")
        }
        return chart
    }

    // The chart's reply for its current view.
    private fun view(chart: Chart, environment: String): JsonObject {
        val continuous = chart.symbol.endsWith("!")
        return buildJsonObject {
            put("id", chart.id); put("symbol", chart.symbol); put("requestedSymbol", chart.alias.ifEmpty { chart.symbol })
            put("instrumentType", if (continuous) "continuous" else "exact"); put("tickSize", product(chart.symbol).tick)
            put("environment", environment); put("viewRevision", chart.revision)
            put("sourceSymbol", if (continuous) (if (chart.view == "trade") "" else "@${chart.symbol.dropLast(1)}") else chart.symbol)
            if (!continuous) { put("contractId", contractId(chart.symbol)); put("description", describe(chart.symbol)) }
        }
    }

    // Status, history and overlays for the chart's current view, sent after the reply as a feed
    // would; a continuous chart opened in trade view waits for its target instead.
    private fun stream(chart: Chart) = later(chart) {
        if (chart.symbol.endsWith("!") && chart.view == "trade") {
            frame(chart, "status") { put("state", "awaiting-target") }
            return@later
        }
        frame(chart, "status") { put("state", "subscribed"); put("mode", "RealTime") }
        frame(chart, "history") { put("bars", JsonArray(bars(chart.symbol, Minutes.getValue(chart.timeframe)))) }
        overlays(chart)
    }

    // Runs [frames] shortly after the current reply has gone out, if the chart still shows the
    // same view.
    private fun later(chart: Chart, frames: () -> Unit) {
        val revision = chart.revision
        feed.schedule({
            synchronized(engine) { if (charts[chart.id] === chart && chart.revision == revision) runCatching(frames) }
        }, 50, TimeUnit.MILLISECONDS)
    }

    private fun overlays(chart: Chart) {
        if (chart.symbol.endsWith("!")) return
        val orders = deskOrders().filter { it.str("account") == chart.account && it.str("symbol") == chart.symbol && it.working() }
        val positions = account(chart.account)?.rows("positions").orEmpty().filter { it.str("symbol") == chart.symbol && it.net() != 0.0 }
        frame(chart, "overlays") {
            put("truncated", false)
            put("orders", JsonArray(orders.map { order ->
                buildJsonObject {
                    put("id", order["id"] ?: JsonPrimitive(0)); put("side", order.str("action")); put("quantity", order["quantity"] ?: JsonPrimitive(0))
                    put("role", order.str("role")); put("baseline", baseline(order))
                    order["price"]?.let { put("price", it) }; order["stopPrice"]?.let { put("stopPrice", it) }
                    put("draggableFields", JsonArray(draggable(order).map(::JsonPrimitive)))
                }
            }))
            put("positions", JsonArray(positions.map { position ->
                buildJsonObject {
                    put("id", "${chart.account}-${chart.symbol}"); put("price", position["averagePrice"] ?: JsonPrimitive(0))
                    put("side", if (position.net() > 0) "Buy" else "Sell"); put("quantity", abs(position.net()).toLong())
                }
            }))
        }
    }

    private fun frame(chart: Chart, type: String, body: JsonObjectBuilder.() -> Unit) =
        engine.emit(buildJsonObject {
            put("event", "chart"); put("id", chart.id); put("sequence", ++chart.sequence)
            put("viewRevision", chart.revision); put("type", type); body()
        })

    private fun chart(p: JsonObject): Chart {
        val chart = charts[p.str("id")] ?: refuse("CHART_CONTEXT_CHANGED", "The chart is closed")
        if (chart.groupId != p.str("groupId")) refuse("CHART_CONTEXT_CHANGED", "The chart belongs to another group")
        return chart
    }

    private fun liveMapping(chart: Chart, mappingId: String): JsonObject {
        val mapping = chart.mapping ?: refuse("STALE_REVIEW", "Verify the main contract first")
        if (mapping.str("id") != mappingId) refuse("STALE_REVIEW", "The main-contract verification changed")
        if (Instant.parse(mapping.str("expiresAt")) <= Instant.now()) refuse("STALE_REVIEW", "The main-contract verification expired")
        return mapping
    }

    // ---- desk ----

    fun authorize(p: JsonObject): JsonObject {
        val group = group(p.str("groupId"))
        if (p["revision"] != group["revision"]) refuse("STALE_CONFIGURATION", "The group changed; review it again")
        if (p.str("mode") !in setOf("live", "dry-run")) refuse("INVALID_INPUT", "Unknown mode")
        if (p.str("confirmationName") != group.str("name")) refuse("CONFIRMATION_REQUIRED", "Type the group's name to confirm")
        val grant = buildJsonObject {
            put("source", "panel"); put("groupId", group.str("id")); put("mode", p.str("mode"))
            put("revision", group["revision"] ?: JsonPrimitive(0)); put("name", group.str("name"))
            put("accounts", JsonArray(participants(group).map(::JsonPrimitive)))
        }
        val desk = engine.section("desk")
        val kept = desk.rows("authorizations").filterNot { it.str("source") == "panel" && it.str("groupId") == group.str("id") }
        engine.update("desk", desk.with("authorizations" to JsonArray(kept + grant)))
        return grant
    }

    fun stop(p: JsonObject): JsonObject {
        val desk = engine.section("desk")
        val kept = desk.rows("authorizations").filterNot { it.str("source") == "panel" && it.str("groupId") == p.str("groupId") }
        engine.update("desk", desk.with("authorizations" to JsonArray(kept)))
        return buildJsonObject { put("groupId", p.str("groupId")) }
    }

    fun preview(p: JsonObject, chart: Chart?): JsonObject {
        val group = armedGroup(p.str("groupId"))
        val order = p.section("order")
        val account = deskAccount(group.str("id"), order.str("account")).str("key")
        val target = when (order.str("kind")) {
            "place" -> { checkEntry(order, order); null }
            "oso" -> {
                val parts = order.rows("parts")
                if (parts.isEmpty()) refuse("INVALID_INPUT", "An OSO order needs its entry")
                checkEntry(order, parts[0])
                parts.drop(1).forEach { exit ->
                    if (exit.str("action") !in setOf("Buy", "Sell") || exit.str("orderType") !in setOf("Limit", "Stop")) refuse("INVALID_INPUT", "Unknown exit")
                    checkPrices(order.str("symbol"), exit)
                }
                null
            }
            "modify" -> workingOrder(account, order).also { existing ->
                quantity(order)
                if (order.str("orderType") !in OrderTypes) refuse("INVALID_INPUT", "Unknown order type")
                checkPrices(existing.str("symbol"), order)
            }
            "cancel" -> workingOrder(account, order)
            else -> refuse("INVALID_INPUT", "Unknown order kind")
        }
        val review = buildJsonObject {
            put("id", engine.nextId("review")); put("groupId", group.str("id")); put("revision", group["revision"] ?: JsonPrimitive(0))
            put("account", account); put("kind", order.str("kind")); put("symbol", target?.str("symbol") ?: order.str("symbol"))
            put("body", order); chart?.let { put("chartId", it.id); put("mapping", it.mapping ?: JsonObject(emptyMap())) }
            // Changing a take-profit or stop-loss exit needs the protection confirmation.
            put("protection", order.str("kind") == "modify" && target?.str("role").orEmpty() !in setOf("", "entry"))
        }
        remember(review)
        return review
    }

    fun execute(p: JsonObject, chart: Chart?): JsonObject {
        val review = reviews[p.str("reviewId")] ?: refuse("STALE_REVIEW", "The review expired; preview again")
        if (review.str("chartId") != (chart?.id ?: "")) refuse("STALE_REVIEW", "The review belongs to another chart")
        val group = armedGroup(review.str("groupId"))
        if (group["revision"] != review["revision"]) refuse("STALE_CONFIGURATION", "The group changed; preview again")
        if (review.flag("protection") && !p.flag("protectionConfirmed")) refuse("PROTECTION_CONFIRMATION_REQUIRED", "Confirm the protection change")
        reviews.remove(review.str("id"))
        val order = review.section("body")
        val account = review.str("account")
        when (review.str("kind")) {
            "place" -> place(account, review.str("groupId"), order, order, "entry")
            "oso" -> order.rows("parts").forEachIndexed { index, part ->
                val role = if (index == 0) "entry" else if (part.str("orderType") == "Limit") "takeProfit" else "stopLoss"
                place(account, review.str("groupId"), order, part, role)
            }
            // A modify carries every price its order type uses, so those replace the old ones.
            "modify" -> changeOrder(order.long("orderId")) { existing ->
                JsonObject(existing.filterKeys { it !in PriceKeys } + order.filterKeys { it in PriceKeys } +
                    ("quantity" to JsonPrimitive(quantity(order))) + ("orderType" to JsonPrimitive(order.str("orderType"))))
            }
            "cancel" -> changeOrder(order.long("orderId")) { it.with("status" to JsonPrimitive("Canceled")) }
        }
        return command(review, review.str("kind"), "")
    }

    fun previewModify(p: JsonObject): JsonObject {
        val chart = chart(p)
        armedGroup(chart.groupId)
        val order = deskOrders().firstOrNull { it.long("id") == p.long("orderId") && it.working() }
            ?: refuse("ORDER_IDENTITY_MISMATCH", "The order is no longer working")
        if (order.str("account") != chart.account || order.str("symbol") != chart.symbol) refuse("ORDER_IDENTITY_MISMATCH", "The order is not on this chart")
        if (baseline(order) != p.str("baseline")) refuse("STALE_REVIEW", "The order changed; drag it again")
        val field = p.str("field")
        if (field !in draggable(order)) refuse("INVALID_INPUT", "This price cannot be dragged")
        val price = p.number("price") ?: refuse("INVALID_INPUT", "A price is required")
        onTick(order.str("symbol"), price)
        val review = buildJsonObject {
            put("id", engine.nextId("review")); put("chartId", chart.id); put("groupId", chart.groupId)
            put("account", order.str("account")); put("symbol", order.str("symbol")); put("orderId", order["id"] ?: JsonPrimitive(0))
            put("field", field); put("price", price); put("baseline", baseline(order)); put("kind", "chart.modify")
            put("chart", buildJsonObject { put("from", order[field] ?: JsonPrimitive(0)); put("to", price); put("role", order.str("role")) })
            put("confirmationRequired", false)
        }
        remember(review)
        return review
    }

    fun executeModify(p: JsonObject): JsonObject {
        val review = reviews[p.str("reviewId")]?.takeIf { it.str("chartId") == p.str("id") }
            ?: refuse("STALE_REVIEW", "The review expired; drag the order again")
        val group = armedGroup(review.str("groupId"))
        if (group.section("policy").flag("confirmProtectionChanges") && !p.flag("protectionConfirmed")) {
            refuse("PROTECTION_CONFIRMATION_REQUIRED", "Confirm the order change")
        }
        reviews.remove(review.str("id"))
        val order = deskOrders().firstOrNull { it.long("id") == review.long("orderId") && it.working() }
        if (order == null || baseline(order) != review.str("baseline")) refuse("STALE_REVIEW", "The order changed; drag it again")
        changeOrder(review.long("orderId")) { it.with(review.str("field") to review.getValue("price")) }
        return command(review, "chart.modify", review.str("id"))
    }

    // Adds one order; a market order fills at the current price into the account's position.
    private fun place(account: String, groupId: String, outer: JsonObject, part: JsonObject, role: String) {
        val id = ++orderIds
        val quantity = quantity(outer)
        val market = part.str("orderType") == "Market"
        val symbol = outer.str("symbol")
        val row = buildJsonObject {
            put("id", id); put("account", account); put("groupId", groupId); put("symbol", symbol)
            put("action", part.str("action")); put("orderType", part.str("orderType")); put("quantity", quantity)
            put("filled", if (market) quantity else 0); put("status", if (market) "Filled" else "Working"); put("role", role)
            PriceKeys.forEach { key -> part[key]?.let { put(key, it) } }
            put("createdAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
        }
        engine.update("desk", engine.section("desk").with("orders" to JsonArray((deskOrders() + row).takeLast(200))))
        if (market) fill(account, symbol, if (part.str("action") == "Buy") quantity else -quantity)
        refreshCharts(account, symbol)
    }

    private fun fill(account: String, symbol: String, signed: Long) {
        val tick = product(symbol).tick
        val price = last(symbol) + if (signed > 0) tick else 0.0
        engine.update("accounts", JsonArray(engine.stateRows("accounts").map { row ->
            if (row.str("key") != account) return@map row
            val others = row.rows("positions").filter { it.str("symbol") != symbol }
            val old = row.rows("positions").firstOrNull { it.str("symbol") == symbol }
            val net = (old?.net() ?: 0.0) + signed
            val average = when {
                old == null || old.net() == 0.0 || (old.net() > 0) != (net > 0) -> price
                abs(net) > abs(old.net()) -> ((old.number("averagePrice") ?: price) * abs(old.net()) + price * abs(signed)) / abs(net)
                else -> old.number("averagePrice") ?: price
            }
            val position = buildJsonObject { put("symbol", symbol); put("net", net.toLong()); put("averagePrice", snap(average, tick)) }
            row.with("positions" to JsonArray(if (net == 0.0) others else others + position))
        }))
    }

    private fun changeOrder(id: Long?, change: (JsonObject) -> JsonObject) {
        var changed: JsonObject? = null
        engine.update("desk", engine.section("desk").with("orders" to JsonArray(deskOrders().map { order ->
            if (order.long("id") == id) change(order).also { changed = it } else order
        })))
        changed?.let { order ->
            versions[id!!] = (versions[id] ?: 0) + 1
            refreshCharts(order.str("account"), order.str("symbol"))
        }
    }

    private fun command(review: JsonObject, kind: String, chartReviewId: String): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        val row = buildJsonObject {
            put("id", engine.nextId("command")); put("groupId", review.str("groupId")); put("state", "confirmed")
            put("createdAt", now); put("updatedAt", now); put("account", review.str("account")); put("symbol", review.str("symbol"))
            // The broker request each kind of order change makes, as the desk's history names it.
            val request = when (kind) { "place" -> "placeOrder"; "oso" -> "placeOSO"; "cancel" -> "cancelOrder"; else -> "modifyOrder" }
            put("source", "panel"); put("method", request); put("error", ""); put("chartReviewId", chartReviewId)
        }
        val desk = engine.section("desk")
        engine.update("desk", desk.with("commands" to JsonArray((desk.rows("commands") + row).takeLast(100))))
        return row
    }

    private fun refreshCharts(account: String, symbol: String) =
        charts.values.filter { it.account == account && it.symbol == symbol }.forEach { chart -> later(chart) { overlays(chart) } }

    private fun remember(review: JsonObject) {
        reviews[review.str("id")] = review
        if (reviews.size > 100) reviews.remove(reviews.keys.first())
    }

    private fun checkEntry(outer: JsonObject, entry: JsonObject) {
        product(outer.str("symbol"))
        if (!ExactSymbol.matches(outer.str("symbol"))) refuse("INVALID_INPUT", "Orders need a dated contract")
        if (entry.str("action") !in setOf("Buy", "Sell")) refuse("INVALID_INPUT", "Unknown side")
        if (entry.str("orderType") !in OrderTypes) refuse("INVALID_INPUT", "Unknown order type")
        quantity(outer)
        checkPrices(outer.str("symbol"), entry)
    }

    // Each price the order type uses must be present and on the contract's tick.
    private fun checkPrices(symbol: String, order: JsonObject) {
        val type = order.str("orderType")
        val needs = mapOf(
            "price" to (type in setOf("Limit", "StopLimit", "TrailingStopLimit")),
            "stopPrice" to (type in setOf("Stop", "StopLimit")),
            "pegDifference" to (type in setOf("TrailingStop", "TrailingStopLimit")),
        )
        needs.forEach { (key, needed) ->
            val value = order.number(key)
            if (needed && value == null) refuse("INVALID_INPUT", "$type orders need $key")
            if (needed && value != null) onTick(symbol, value)
        }
    }

    private fun onTick(symbol: String, price: Double) {
        val tick = product(symbol).tick
        if (abs(price / tick - Math.round(price / tick)) > 1e-6) refuse("INVALID_PRICE_TICK", "The price is not on the contract's tick of $tick")
    }

    private fun quantity(order: JsonObject): Long {
        val quantity = order.long("orderQty") ?: refuse("INVALID_INPUT", "A quantity is required")
        val limit = engine.section("settings").long("maxOrderQuantity") ?: Long.MAX_VALUE
        if (quantity < 1) refuse("INVALID_INPUT", "The quantity must be positive")
        if (quantity > limit) refuse("QUANTITY_LIMIT", "The quantity exceeds the limit of $limit")
        return quantity
    }

    private fun workingOrder(account: String, order: JsonObject): JsonObject =
        deskOrders().firstOrNull { it.long("id") == order.long("orderId") && it.str("account") == account && it.working() }
            ?: refuse("ORDER_IDENTITY_MISMATCH", "The order is not working on this account")

    // ---- watchlist ----

    fun subscribeWatch(p: JsonObject): JsonObject {
        val id = p.str("id").ifEmpty { refuse("INVALID_INPUT", "A watchlist id is required") }
        val account = onlineAccount(p.str("account")).str("key")
        val symbols = (p["symbols"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        if (symbols.size !in 1..20 || symbols.any { !ExactSymbol.matches(it) }) refuse("INVALID_INPUT", "Watch 1–20 dated contracts")
        symbols.forEach(::product)
        val watch = Watch(account, symbols)
        watches[id] = watch
        feed.schedule({ synchronized(engine) { if (watches[id] === watch) runCatching { quotes(id, watch) } } }, 50, TimeUnit.MILLISECONDS)
        return buildJsonObject { put("id", id); put("symbols", JsonArray(symbols.map(::JsonPrimitive))) }
    }

    private fun quotes(id: String, watch: Watch) {
        val timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        engine.emit(buildJsonObject {
            put("event", "watchlist"); put("id", id); put("sequence", ++watch.sequence); put("type", "status"); put("state", "streaming")
        })
        engine.emit(buildJsonObject {
            put("event", "watchlist"); put("id", id); put("sequence", ++watch.sequence); put("type", "quotes")
            put("quotes", JsonArray(watch.symbols.map { symbol ->
                val last = last(symbol)
                buildJsonObject {
                    put("symbol", symbol); put("source", "Tradovate"); put("state", "ready"); put("mode", "RealTime")
                    put("bid", last); put("offer", snap(last + product(symbol).tick, product(symbol).tick)); put("last", last)
                    put("timestamp", timestamp)
                }
            }))
        })
    }

    // ---- prices ----

    // The price of a symbol at one minute: a few slow waves around the product's base, plus a
    // small per-minute jitter, on the tick.
    private fun price(symbol: String, minute: Long): Double {
        val product = product(symbol)
        val phase = (symbol.hashCode() and 0xffff) / 65536.0 * 6.283
        val x = minute.toDouble()
        val jitter = (mix(symbol.hashCode().toLong() * 31 + minute) % 1000) / 1000.0 - 0.5
        val wave = 0.012 * sin(x / 977 + phase) + 0.006 * sin(x / 233 + 2 * phase) + 0.002 * sin(x / 41 + 3 * phase)
        return snap(product.base * (1 + wave + 0.0008 * jitter), product.tick)
    }

    private fun last(symbol: String) = price(symbol, Instant.now().epochSecond / 60)

    private fun bars(symbol: String, minutes: Long): List<JsonObject> {
        val now = Instant.now().epochSecond / 60
        val current = now - now % minutes
        return (199 downTo 0).map { back ->
            val start = current - back * minutes
            val samples = (start until minOf(start + minutes, now + 1)).map { price(symbol, it) }
            // A bar opens at the previous minute's price, so even a one-minute bar has a body.
            val open = price(symbol, start - 1)
            buildJsonObject {
                put("timestamp", start * 60_000); put("open", open); put("high", maxOf(open, samples.max()))
                put("low", minOf(open, samples.min())); put("close", samples.last())
                put("volume", samples.indices.sumOf { 20 + mix(symbol.hashCode().toLong() + start + it) % 400 })
            }
        }
    }

    private fun describe(symbol: String): String {
        val match = ExactSymbol.matchEntire(symbol) ?: return ""
        val month = java.time.Month.of(MonthLetters.indexOf(match.groupValues[2]) + 1).name.lowercase().replaceFirstChar { it.uppercase() }
        return "${product(symbol).name} $month ${match.groupValues[3]}"
    }

    private fun contractId(symbol: String): Long {
        val match = ExactSymbol.matchEntire(symbol) ?: return 0
        return product(symbol).id * 1_000_000 + match.groupValues[3].toLong() * 100 + MonthLetters.indexOf(match.groupValues[2]) + 1
    }

    // Every product, Crude Oil and Gold included, gets the next four March, June, September and
    // December contracts, each expiring on the third Friday. Real crude oil futures list a
    // contract for every month, and gold's active months are February, April, June, August,
    // October and December. Neither expires on the third Friday, so their symbols and expiries
    // here do not match the real listings.
    private fun listed(product: Product): List<Contract> {
        val today = LocalDate.now(ZoneOffset.UTC)
        return generateSequence(today.withDayOfMonth(1)) { it.plusMonths(1) }
            .filter { it.monthValue in Quarterly }
            .map { month -> month.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY)) }
            .filter { it >= today }
            .take(4)
            .map { expiry ->
                val symbol = "${product.root}${Quarterly.getValue(expiry.monthValue)}${expiry.year}"
                Contract(product, symbol, contractId(symbol), expiry)
            }.toList()
    }

    private fun product(symbol: String): Product {
        val root = symbol.removeSuffix("!").takeIf { symbol.endsWith("!") } ?: ExactSymbol.matchEntire(symbol)?.groupValues?.get(1)
        return Catalogue.firstOrNull { it.root == root } ?: refuse("CHART_DATA_UNAVAILABLE", "No data for $symbol")
    }

    private fun baseline(order: JsonObject): String {
        val content = listOf("id", "price", "stopPrice", "quantity", "orderType").joinToString("|") { order.str(it) } +
            "|" + (versions[order.long("id")] ?: 0)
        return MessageDigest.getInstance("SHA-256").digest(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun draggable(order: JsonObject): List<String> = when (order.str("orderType")) {
        "Limit" -> listOf("price")
        "Stop" -> listOf("stopPrice")
        "StopLimit" -> listOf("price", "stopPrice")
        else -> emptyList()
    }

    // ---- state ----

    private fun deskOrders() = engine.section("desk").rows("orders")
    private fun account(key: String) = engine.stateRows("accounts").firstOrNull { it.str("key") == key }

    private fun onlineAccount(key: String): JsonObject {
        val account = account(key) ?: refuse("INVALID_INPUT", "Unknown account")
        if (!account.flag("online")) refuse("NOT_SYNCED", "The account is not connected")
        return account
    }

    private fun group(id: String) = engine.stateRows("groups").firstOrNull { it.str("id") == id } ?: refuse("STALE_CONFIGURATION", "The group no longer exists")

    // The leader and the enabled followers.
    private fun participants(group: JsonObject) =
        (listOf(group.str("leader")) + group.rows("followers").filter { it["enabled"] != JsonPrimitive(false) }.map { it.str("account") })
            .filter { it.isNotEmpty() }.distinct()

    private fun deskAccount(groupId: String, key: String): JsonObject {
        if (key !in participants(group(groupId))) refuse("ACCOUNT_NOT_ALLOWED", "The account is not in this group")
        return onlineAccount(key)
    }

    // A group whose panel authorization matches its current revision.
    private fun armedGroup(id: String): JsonObject {
        val group = group(id)
        val granted = engine.section("desk").rows("authorizations").any {
            it.str("source") == "panel" && it.str("groupId") == id && it["revision"] == group["revision"]
        }
        if (!granted) refuse("DESK_NOT_ARMED", "Enable the manual panel for this group first")
        return group
    }
}

private fun refuse(code: String, message: String): Nothing = throw StandInError(code, message)
private fun snap(value: Double, tick: Double): Double =
    BigDecimal.valueOf(Math.round(value / tick)).multiply(BigDecimal.valueOf(tick)).toDouble()
private fun mix(seed: Long): Long {
    var z = seed + -0x61c8864680b583ebL
    z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
    z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
    return abs((z xor (z ushr 31)) % 1_000_000)
}

private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.takeIf { d -> d == floor(d) }?.toLong() }
private fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
private fun JsonObject.section(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
private fun JsonObject.with(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(this + pairs)
private fun JsonObject.net(): Double = number("net") ?: 0.0
private fun JsonObject.working() = str("status") !in Finished
