/*
 * Validates and labels instrument catalog rows and whole catalog responses held as JSON objects. A
 * row is either continuous or exact, and continuous decides which key format and validation rules
 * apply to it. accepts gates a whole response by account, source and row-count limits.
 * unavailableDated turns the response's diagnostics into a Chinese/English message explaining why
 * no dated contract can be selected.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal object ContractCatalog {
    fun continuous(row: JsonObject) = text(row, "instrumentType") == "continuous"

    /**
     * Continuous rows are keyed by product and symbol because they must carry no id. For example,
     * productId 7 with symbol ES! gives c:7:ES!, while an exact row with id 42 gives e:42.
     */
    fun key(row: JsonObject) =
        if (continuous(row)) "c:${text(row, "productId")}:${text(row, "symbol")}"
        else "e:${text(row, "id")}"

    fun validInstrument(row: JsonObject): Boolean {
        val symbol = text(row, "symbol")
        if (continuous(row)) {
            // Valid only when analysis-only, with a positive productId and a symbol of 1–32
            // uppercase letters or digits ending in '!'. brokerSymbol must be '@' plus that symbol
            // without the '!' (ES! needs @ES), and id and contractId must be absent or JSON null.
            return flag(row, "analysisOnly") &&
                (long(row, "productId") ?: 0L) > 0L &&
                symbol.matches(Regex("^[A-Z0-9]{1,32}!$")) &&
                text(row, "brokerSymbol") == "@${symbol.dropLast(1)}" &&
                (row["id"] == null || row["id"] is JsonNull) &&
                (row["contractId"] == null || row["contractId"] is JsonNull)
        }
        // A blank or 'exact' type is accepted. The row must not be analysis-only, and a missing id
        // counts as 0 and fails the positive-id check.
        return text(row, "instrumentType") in setOf("", "exact") &&
            !flag(row, "analysisOnly") &&
            (long(row, "id") ?: 0L) > 0L &&
            TradingSymbols.exact(symbol)
    }

    /**
     * Parseable instants keep their normalized yyyy-MM-dd prefix. Unparseable text is returned
     * unchanged, and empty text becomes a dash.
     */
    fun expiration(value: String): String =
        runCatching { Instant.parse(value).toString().take(10) }
            .getOrDefault(value.ifEmpty { "—" })

    /**
     * Responses fail for another account or source, or for more than 500 products or more than 50
     * contracts or continuous rows.
     */
    fun accepts(result: JsonObject, account: String) =
        text(result, "account") == account &&
            text(result, "source") == "Tradovate" &&
            rows(result, "products").size <= 500 &&
            rows(result, "contracts").size <= 50 &&
            rows(result, "continuous").size <= 50

    fun unavailableDated(result: JsonObject, hasContinuous: Boolean): Bilingual {
        val diagnostics = obj(result, "diagnostics")
        // An unknown or missing reason falls back to the generic message.
        val (zh, en) = when (text(diagnostics, "reason")) {
            "NO_CONTRACTS" ->
                "本次目录没有返回对应的到期合约。" to
                    "This catalog response contained no corresponding dated contracts."
            "NO_MATURITIES" ->
                "本次目录没有返回到期月份。" to
                    "This catalog response contained no maturity records."
            "ALL_EXPIRED" ->
                "本次返回且可核实的月份按当前系统时间均已到期。" to
                    "The verified months in this response have all expired according to the current system time."
            "INVALID_EXPIRY" ->
                "本次返回的到期资料无法核实，未列为可选到期合约。" to
                    "Expiry information in this response could not be verified, so no dated contracts are selectable."
            "AMBIGUOUS" ->
                "本次目录返回了冲突的合约资料，未列为可选到期合约。" to
                    "This catalog response contained conflicting contract information, so no dated contracts are selectable."
            "INVALID_SYMBOL" ->
                "本次返回的合约名称与到期月份无法核实，未列为可选到期合约。" to
                    "Contract names and maturity months in this response could not be verified, so no dated contracts are selectable."
            "IDENTITY_MISMATCH" ->
                "本次返回的合约与品种、月份资料不一致，未列为可选到期合约。" to
                    "The returned contracts do not match the product and maturity information, so no dated contracts are selectable."
            else ->
                "本次目录中没有可核实的未到期合约。" to
                    "This catalog response contains no verified unexpired contracts."
        }
        var chinese = zh
        var english = en
        val invalidDates = long(diagnostics, "invalidExpiryDate")
        val invalidMonths = long(diagnostics, "invalidExpiryMonth")
        // Counts are appended only for INVALID_EXPIRY, and only when both are present and
        // non-negative.
        if (text(diagnostics, "reason") == "INVALID_EXPIRY" &&
            invalidDates != null && invalidDates >= 0 && invalidMonths != null && invalidMonths >= 0
        ) {
            chinese += " 日期无法核实 $invalidDates 条 · 月份无法核实 $invalidMonths 条。"
            english += " Unverified dates: $invalidDates · unverified months: $invalidMonths."
        }
        val maturities = long(diagnostics, "maturitiesReceived")
        val contracts = long(diagnostics, "contractsReceived")
        // Record counts are appended for any reason, but only when both are present and
        // non-negative.
        if (maturities != null && maturities >= 0 && contracts != null && contracts >= 0) {
            chinese += " 到期信息 $maturities 条 · 合约信息 $contracts 条。"
            english += " Maturity records: $maturities · contract records: $contracts."
        }
        if (hasContinuous) {
            chinese += " 可选择连续历史，仅供分析；交易需选择已核实的具体到期合约。"
            english += " Continuous history remains available for analysis only; trading requires a verified dated contract."
        }
        return Bilingual(chinese, english)
    }
}
