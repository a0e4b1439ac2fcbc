/*
 * Checks a raw main-contract mapping JSON and turns it into a MainContractBinding or a user-facing
 * warning. comparison checks that the candidate counts and the excluded rows agree with each
 * other, and both warning and bind rely on it. bind also matches the mapping against a
 * MainContractScope and a time window around now. On any mismatch it throws InputProblem with a
 * bilingual message. warning reports either a comparison that cannot be verified or the symbols
 * that were excluded.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object MainContracts {
    /**
     * Returns the compared count and the excluded symbols, or null when a field is missing or the
     * fields disagree. For example, candidateCount 5 with comparedCount 3 needs exactly 2 excluded
     * rows and comparisonComplete set to false.
     */
    fun comparison(mapping: JsonObject): Pair<Int, List<String>>? {
        val alias = text(mapping, "alias")
        val excluded = mapping["excluded"] as? JsonArray ?: return null
        val candidates = long(mapping, "candidateCount")?.toInt() ?: return null
        val compared = long(mapping, "comparedCount")?.toInt() ?: return null
        // comparisonComplete must be a JSON boolean. A string such as "true" is rejected, not
        // parsed.
        val complete = (mapping["comparisonComplete"] as? JsonPrimitive)?.let {
            if (it.isString) null else it.booleanOrNull
        } ?: return null
        if (
            !TradingSymbols.continuous(alias) ||
            candidates !in 1..12 ||
            compared !in 1..candidates ||
            excluded.size != candidates - compared ||
            complete != excluded.isEmpty() ||
            !calendarDate(text(mapping, "tradeDate"))
        ) return null
        val contracts = mutableSetOf<Long>()
        val symbols = mutableListOf<String>()
        // Each excluded row must name a distinct contract and symbol other than the chosen target.
        // It must share the mapping's trade date, have reason empty-history and carry no volume
        // key, so an empty history is never counted as zero volume.
        excluded.forEach { row ->
            val item = row as? JsonObject ?: return null
            val symbol = text(item, "symbol")
            val contractId = long(item, "contractId") ?: return null
            if (
                !TradingSymbols.aliasTarget(alias, symbol) ||
                symbol == text(mapping, "targetSymbol") ||
                contractId <= 0L ||
                contractId == long(mapping, "contractId") ||
                !contracts.add(contractId) ||
                symbol in symbols ||
                text(item, "reason") != "empty-history" ||
                text(item, "tradeDate") != text(mapping, "tradeDate") ||
                item.containsKey("volume")
            ) return null
            symbols += symbol
        }
        return compared to symbols
    }

    /**
     * Returns null when the comparison is complete and a bilingual notice otherwise. A comparison
     * that cannot be verified gets a generic notice instead of null.
     */
    fun warning(mapping: JsonObject): Bilingual? {
        val comparison = comparison(mapping) ?: return Bilingual(
            "主力比较范围无法核实。",
            "The main-contract comparison scope cannot be verified.",
        )
        val (compared, excluded) = comparison
        if (excluded.isEmpty()) return null
        val names = excluded.joinToString(", ")
        val candidates = text(mapping, "candidateCount")
        return Bilingual(
            "比较范围不完整：比较 $compared/$candidates 个候选。排除当日空日线：$names；空结果未计为零成交量。",
            "Incomplete comparison: $compared/$candidates candidates compared. Empty daily history excluded: $names; empty results are not treated as zero volume.",
        )
    }

    fun bind(
        mapping: JsonObject,
        scope: MainContractScope,
        now: Long,
    ): MainContractBinding {
        val mappingId = text(mapping, "id").ifEmpty { text(mapping, "mappingId") }
        val volume = number(mapping, "volume")
        val candidates = long(mapping, "candidateCount")
        val comparison = comparison(mapping)
        val verifiedAt = zonedTime(text(mapping, "verifiedAt"))
        val expiresAt = zonedTime(text(mapping, "expiresAt"))
        // This check runs before the general one so that a valid but lapsed window gets the
        // expired message. The later check would also reject it, but with the generic message.
        if (
            expiresAt != null &&
            verifiedAt != null &&
            expiresAt > verifiedAt &&
            expiresAt <= now
        ) throw InputProblem(
            "主力合约核实已过期，请刷新。",
            "The main-contract verification expired. Refresh it.",
        )
        // If both "id" and "mappingId" are present they must agree. candidateCount is checked
        // again here because its own value feeds the binding.
        if (
            !guidPattern.matches(mappingId) ||
            text(mapping, "mappingId").let { it.isNotEmpty() && it != mappingId } ||
            text(mapping, "chartId") != scope.chartId ||
            text(mapping, "groupId") != scope.groupId ||
            text(mapping, "account") != scope.account ||
            text(mapping, "alias") != scope.alias ||
            text(mapping, "source") != "Tradovate" ||
            text(mapping, "rule") != "latest-completed-day-volume" ||
            (long(mapping, "contractId") ?: 0L) <= 0L ||
            (long(mapping, "productId") ?: 0L) <= 0L ||
            text(mapping, "revision").isEmpty() ||
            !TradingSymbols.aliasTarget(scope.alias, text(mapping, "targetSymbol")) ||
            volume == null ||
            volume <= 0 ||
            candidates == null ||
            candidates !in 1L..12L ||
            comparison == null ||
            !calendarDate(text(mapping, "tradeDate")) ||
            verifiedAt == null ||
            expiresAt == null ||
            verifiedAt > now ||
            expiresAt <= now ||
            expiresAt <= verifiedAt ||
            // a verification may reach at most one day ahead
            expiresAt - now > 86_400_000L
        ) throw InputProblem(
            "主力合约核实结果不完整，请刷新。",
            "The main-contract verification result is incomplete. Refresh it.",
        )
        // The volume and counts stored here are the ones already checked above, and the excluded
        // list holds the symbols returned by comparison.
        return MainContractBinding(
            mapping,
            scope,
            verifiedAt,
            expiresAt,
            volume,
            candidates.toInt(),
            comparison.first,
            comparison.second,
            text(mapping, "tradeDate"),
        )
    }
}
