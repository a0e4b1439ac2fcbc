/*
 * Turns ticket drafts into JSON order requests for the desk, along with the number handling those
 * requests need, none of which depends on the platform locale. Prices are parsed through
 * decimalOrNull and ticketNumber, snapped by snapToTick and rendered by plainDecimal and
 * fixedDecimal, which do their rounding on the shortest decimal text of a double rather than in
 * binary arithmetic. deskOrder checks a place, modify or cancel draft against the selected order
 * row. For new entries it passes the body to withTicketProtection, which may wrap it as an OSO
 * with exits on the opposite side. Bad input raises InputProblem with two messages, and
 * deskAccounts and panelAuthorized read group and desk state to decide which accounts a submission
 * reaches and whether it is covered.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

private val decimalPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

/** Order types the ticket offers. */
internal val ticketTypes = listOf("Market", "Limit", "Stop", "StopLimit", "TrailingStop", "TrailingStopLimit")

internal fun decimalOrNull(text: String): Double? {
    val clean = text.trim()
    // The text is trimmed first, and a literal that overflows, such as "1e400", yields null rather
    // than infinity.
    return if (clean.matches(decimalPattern)) clean.toDoubleOrNull()?.takeIf { it.isFinite() } else null
}

/**
 * Render a decimal from its shortest-round-trip representation without ever using grouping or the
 * platform locale.
 */
internal fun plainDecimal(value: Double): String {
    // fixedDecimal passes this dash through unchanged.
    if (!value.isFinite()) return "—"
    val shortest = value.toString() // "265.5", "265.0", "0.001", "1.0E-4", "2.5E7", …
    val exponentMark = shortest.indexOfFirst { it == 'E' || it == 'e' }
    val mantissa = if (exponentMark < 0) shortest else shortest.substring(0, exponentMark)
    val exponent = if (exponentMark < 0) 0 else shortest.substring(exponentMark + 1).toInt()
    val negative = mantissa.startsWith('-')
    val unsigned = mantissa.removePrefix("-")
    val pointAt = unsigned.indexOf('.').let { if (it < 0) unsigned.length else it }
    val digits = unsigned.replace(".", "")
    // Move the decimal point pointAt+exponent places to the right within `digits`.
    val shifted = pointAt + exponent
    val body = when {
        shifted <= 0 -> "0." + "0".repeat(-shifted) + digits
        shifted >= digits.length -> digits + "0".repeat(shifted - digits.length)
        else -> digits.substring(0, shifted) + "." + digits.substring(shifted)
    }
    // Zeros are trimmed only when a point exists, so the integer "25000000" keeps its trailing
    // zeros.
    val trimmed = if (body.contains('.')) body.trimEnd('0').trimEnd('.') else body
    // Strips leading zeros and restores a single zero before a bare point: "0.0001" becomes
    // ".0001" and then "0.0001" again, while an all-zero body becomes "0".
    val canonical = trimmed.trimStart('0').ifEmpty { "0" }.let { if (it.startsWith(".")) "0$it" else it }
    // Negative zero prints as "0", not "-0".
    return if (negative && canonical != "0") "-$canonical" else canonical
}

@JvmName("plainDecimalOf") internal fun Double.plainDecimal(): String = plainDecimal(this)

/** A decimal rendered with exactly [digits] fractional places, half-up, without any platform rounding. */
internal fun fixedDecimal(value: Double, digits: Int): String {
    val plain = plainDecimal(value)
    if (plain == "—") return plain
    val negative = plain.startsWith('-')
    val unsigned = plain.removePrefix("-")
    val dot = unsigned.indexOf('.')
    val integral = if (dot < 0) unsigned else unsigned.substring(0, dot)
    val fraction = if (dot < 0) "" else unsigned.substring(dot + 1)
    // Short fractions are padded: 2.5 with 2 digits gives "2.50". With 0 digits the point is
    // dropped.
    if (fraction.length <= digits) {
        return (if (negative) "-" else "") + integral + if (digits > 0) "." + fraction.padEnd(digits, '0') else ""
    }
    // Half-up on the decimal text. For example, 1.995 to 2 places keeps "199", sees '5' and
    // carries 9→0, 9→0, 1→2, giving "2.00", even though the binary value lies just below 1.995.
    val kept = (integral + fraction.substring(0, digits)).toCharArray()
    var carry = fraction[digits] >= '5'
    var position = kept.lastIndex
    while (carry && position >= 0) {
        if (kept[position] == '9') { kept[position] = '0'; position-- } else { kept[position]++; carry = false }
    }
    // A carry out of the first digit prepends a 1: 9.96 to 1 place becomes "100", which is cut to
    // "10.0".
    var rounded = (if (carry) "1" else "") + kept.concatToString()
    val cut = rounded.length - digits
    rounded = rounded.substring(0, cut) + if (digits > 0) "." + rounded.substring(cut) else ""
    // The sign is kept only if a nonzero digit survives, so -0.001 to 2 places gives "0.00".
    return (if (negative && rounded.any { it in '1'..'9' }) "-" else "") + rounded
}

/** Decimal places in an instrument's tick size, or 10 when it cannot be derived reliably. */
internal fun tickPrecision(step: Double): Int {
    // Tries each place count until the scaled step is whole within a relative tolerance. For 0.25,
    // the scaled values 0.25 and 2.5 fail and 25 passes, giving 2.
    for (places in 0..10) {
        val scaled = step * 10.0.pow(places)
        if (abs(scaled - round(scaled)) <= 2.220446049250313e-16 * max(1.0, scaled) * 8) return places
    }
    return 10
}

/** Snap a draft price to the nearest valid tick. Null when the price or tick is unusable. */
internal fun snapToTick(price: Double, tick: Double): Double? {
    if (!price.isFinite() || !tick.isFinite() || tick <= 0) return null
    // Rounds the tick count half away from zero on both sides: 10.13 with tick 0.25 gives 40.52,
    // so 41 units and 10.25, and -10.13 gives -41 units. The product is then re-rendered at tick
    // precision and parsed back, which removes binary noise such as trailing 0.0000000001 digits.
    val units = if (price / tick < 0) -floor(-(price / tick) + 0.5) else floor(price / tick + 0.5)
    // Normalize the binary float product to tick precision through our own rounding; bail if the
    // normalized value is unparsable, non-finite or beyond 1e12.
    return fixedDecimal(units * tick, tickPrecision(tick))
        .toDoubleOrNull()?.takeIf { it.isFinite() && abs(it) <= 1e12 }
}

@JvmName("snapToTickOf") internal fun Double.snapToTick(tick: Double): Double? = snapToTick(this, tick)

/** Composite key for an order: its account and its id. */
internal fun orderKey(row: JsonObject): String = "${text(row, "account")}|${text(row, "id")}"

@JvmName("orderKeyOf") internal fun JsonObject.orderKey(): String = orderKey(this)

/** True only while the order's status is not a finished one. */
internal fun workingOrder(row: JsonObject?): Boolean {
    // A missing row never counts as working.
    if (row == null) return false
    // Any status outside the finished set counts as working, including one this set does not name.
    return text(row, "status") !in finishedOrderStates
}

private val finishedOrderStates = setOf("Canceled", "Filled", "Rejected", "Expired", "Completed")

/**
 * Parse one draft price for submission: null when blank, an [InputProblem] when it is not a valid
 * number, so a price that failed to parse is never silently dropped.
 */
internal fun ticketNumber(text: String): Double? = when {
    // A blank field yields null, so the caller omits it. Any other text must parse or it throws.
    text.isBlank() -> null
    else -> decimalOrNull(text) ?: throw InputProblem("价格必须是有效数字", "Price must be a valid number")
}

/**
 * kind is checked with require, so an unknown kind throws IllegalArgumentException rather than
 * InputProblem.
 */
internal fun deskOrder(kind: String, draft: TicketDraft, selected: JsonObject?): JsonObject {
    require(kind in setOf("place", "modify", "cancel"))
    // linkedMapOf keeps insertion order, so account stays in second place even after it is
    // overwritten below.
    val body = linkedMapOf<String, JsonElement>("kind" to JsonPrimitive(kind), "account" to JsonPrimitive(draft.account))
    if (kind != "place") {
        if (selected == null) throw InputProblem("请选择订单", "Select an order")
        // A modify requires the exact selected order to have been loaded into the ticket first.
        if (kind == "modify" && draft.loadedOrder != orderKey(selected)) {
            throw InputProblem("请先载入该订单再修改。", "Load this order before modifying it.")
        }
        // A missing id, or one that is not a whole number, is reported as no selection.
        body["orderId"] = JsonPrimitive(selected["id"]?.let { it as? JsonPrimitive }?.longOrNull ?: throw InputProblem("请选择订单", "Select an order"))
        // Always the selected row's own account.
        body["account"] = JsonPrimitive(text(selected, "account"))
    }
    // A cancel carries only kind, account and orderId.
    if (kind == "cancel") return JsonObject(body)
    // Trimmed text such as " 3 " gives 3. "0", "-1" and "2.5" are all rejected.
    val quantity = draft.quantity.trim().toIntOrNull()
    require(quantity != null && quantity > 0) { throw InputProblem("数量须为正整数", "Quantity must be a positive integer") }
    body["orderQty"] = JsonPrimitive(quantity)
    body["orderType"] = JsonPrimitive(draft.type)
    // Symbol and side are sent only for new orders. A modify leaves them to the existing order.
    if (kind == "place") {
        body["symbol"] = JsonPrimitive(draft.symbol.trim().uppercase())
        body["action"] = JsonPrimitive(draft.side)
    }
    // Send only the numeric fields the ticket shows — each visible only while the selected order
    // type uses it.
    for ((key, value, visible) in listOf(
        Triple("price", draft.price, draft.limitVisible),
        Triple("stopPrice", draft.stopPrice, draft.stopVisible),
        Triple("pegDifference", draft.trail, draft.trailVisible),
    )) {
        // A hidden field is dropped even when it holds text, a visible blank one is omitted, and
        // visible invalid text throws.
        if (visible) ticketNumber(value)?.let { body[key] = JsonPrimitive(it) }
    }
    // A new entry may carry protective exits as one OSO order.
    return if (kind == "place") withTicketProtection(JsonObject(body), draft) else JsonObject(body)
}

/**
 * Shape a new entry with its take-profit and/or stop-loss as OSO parts: the entry is part 1 and the
 * protective exits on the opposite side follow it. The body is returned unchanged when a loaded
 * order is being edited or neither protection is switched on.
 */
internal fun withTicketProtection(body: JsonObject, draft: TicketDraft): JsonObject {
    // When a protection is switched on, a blank price is also rejected, not skipped.
    fun required(text: String, zh: String, en: String): Double =
        ticketNumber(text) ?: throw InputProblem("请填写${zh}的绝对价格。", "Enter an absolute $en price.")

    // Editing a loaded order, even through kind "place", bypasses OSO wrapping.
    if (draft.loadedOrder.isNotEmpty() || (!draft.takeProfitEnabled && !draft.stopLossEnabled)) return body
    val takeProfit = if (draft.takeProfitEnabled) required(draft.takeProfit, "止盈", "take-profit") else null
    val stopLoss = if (draft.stopLossEnabled) required(draft.stopLoss, "止损", "stop-loss") else null
    // Any action other than "Buy" is checked as a sell.
    val buy = text(body, "action") == "Buy"
    // Direction sense: the exits must sit on the profitable side of the entry and must not cross
    // each other, so both are blocked before send.
    val number = { key: String -> (body[key] as? JsonPrimitive)?.doubleOrNull }
    // Market and trailing types give no entry price, so only take-profit against stop-loss is
    // checked.
    val entry = when (text(body, "orderType")) {
        "Limit" -> number("price")
        "Stop" -> number("stopPrice")
        "StopLimit" -> number("price")
        else -> null // no known entry price for the other order types
    }
    // Example for a Buy Limit at 100: take-profit 105 with stop-loss 95 passes, while a
    // take-profit of 100 or 99 fails because equality also counts as crossed. For a sell every
    // comparison is mirrored.
    val crossed = (takeProfit != null && stopLoss != null && if (buy) takeProfit <= stopLoss else takeProfit >= stopLoss) ||
        (entry != null &&
            ((takeProfit != null && if (buy) takeProfit <= entry else takeProfit >= entry) ||
                (stopLoss != null && if (buy) stopLoss >= entry else stopLoss <= entry)))
    if (crossed) throw InputProblem(
        "止盈、止损与入场方向不匹配，请核对价格。",
        "Take-profit, stop-loss and entry prices do not match the order direction. Review them.",
    )
    val closeSide = if (buy) "Sell" else "Buy"
    // The entry part keeps only its side, type and price fields. Account, symbol and quantity move
    // to the outer object and apply to every part.
    val parts = mutableListOf<JsonElement>(JsonObject(body.filterKeys {
        it in setOf("action", "orderType", "price", "stopPrice", "pegDifference")
    }))
    // Take-profit is a Limit exit on the closing side.
    takeProfit?.let {
        parts.add(buildJsonObject {
            put("action", closeSide)
            put("orderType", "Limit")
            put("price", it)
        })
    }
    // Stop-loss is a Stop exit on the closing side, priced through stopPrice.
    stopLoss?.let {
        parts.add(buildJsonObject {
            put("action", closeSide)
            put("orderType", "Stop")
            put("stopPrice", it)
        })
    }
    // Absent outer fields are written as JSON null rather than left out.
    return buildJsonObject {
        put("kind", "oso")
        put("account", body["account"] ?: JsonNull)
        put("symbol", body["symbol"] ?: JsonNull)
        put("orderQty", body["orderQty"] ?: JsonNull)
        put("parts", JsonArray(parts))
    }
}

/** The accounts one submission reaches: the leader plus the enabled followers, non-empty and
 *  deduplicated. */
internal fun deskAccounts(group: JsonObject?): List<String> {
    // A missing group reaches no accounts.
    if (group == null) return emptyList()
    val leader = listOf(text(group, "leader"))
    // A follower counts as enabled unless its flag is literally false, so a row with no flag is
    // included.
    val followers = rows(group, "followers").filter { it["enabled"] != JsonPrimitive(false) }.map { text(it, "account") }
    // The leader comes first, empty names are dropped, and distinct keeps first occurrences, so a
    // follower that repeats the leader appears once, at the front.
    return (leader + followers).filter { it.isNotEmpty() }.distinct()
}

@JvmName("deskAccountsOf") internal fun JsonObject?.deskAccounts(): List<String> = deskAccounts(this)

/**
 * True only when the desk holds a `"source":"panel"` authorization bound to this group's id and
 * revision; a record for another group does not cover this one.
 */
internal fun panelAuthorized(state: JsonObject, group: JsonObject?): Boolean {
    if (group != null) {
        // Revisions are compared as raw JSON elements, so a record stops matching as soon as the
        // group's revision changes.
        val bound = rows(obj(state, "desk"), "authorizations").any { record ->
            text(record, "source") == "panel" &&
                text(record, "groupId") == text(group, "id") &&
                record["revision"] == group["revision"]
        }
        if (bound) return true
    }
    // A null group is never authorized.
    return false
}
