/*
 * Runs a manual trading desk: it builds bilingual order confirmation prompts, sends authorize and
 * stop commands through the injected engine call, and keeps a watchlist capped at 20 symbols. The
 * watchlist loads from the store once. Every change to the list removes alias bindings for symbols
 * that are gone, saves the list and refreshes the watch context. A failed save becomes a warning
 * notice instead of an exception, so editing can continue.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * aliasTargets is a map shared with the caller that links continuous alias symbols to their
 * execution targets; its keys are kept to symbols still in the watchlist.
 */
class ManualDesk(
    private val call: suspend (EngineCommand, JsonObject?) -> JsonElement?,
    private val store: WatchSymbolStore,
    private val watch: WatchlistModel,
    private var language: String,
    private var groupId: String,
    private var account: String,
    private var watchScope: String,
    private val aliasTargets: MutableMap<String, String>,
) {
    private var notice: DeskNotice? = null

    /**
     * Set before loading, so the store is read at most once even if mapping the symbols later
     * fails.
     */
    private var symbolsLoaded = false
    /**
     * Builds a confirmation prompt only when a warning exists and the comparison's second part is
     * non-empty; otherwise it throws so the user previews again.
     */
    private fun comparisonPrompt(review: JsonObject): DeskPrompt {
        val mapping = review.obj("mapping")
        val body = review.obj("body")
        val warn = MainContracts.warning(mapping)
        if (warn == null || MainContracts.comparison(mapping)?.second.isNullOrEmpty())
            throw InputProblem(
                "订单的主力比较范围无效，请重新预览。",
                "The order's comparison scope is invalid. Preview it again.",
            )
        // Buy and Sell get Chinese wording; any other action shows its display text in both
        // languages.
        val side = body.text("action").let {
            when (it) {
                "Buy" -> "买" to "Buy"
                "Sell" -> "卖" to "Sell"
                else -> it.displayText() to it.displayText()
            }
        }
        var zh = "账户：${accountName(mapping.text("account"))}\n实际下单合约：${mapping.text("targetSymbol")}\n" +
            "方向 / 数量：${side.first} / ${body.text("orderQty")} 手\n" +
            "类型：${body.text("orderType")}\n比较交易日：${mapping.text("tradeDate")}"
        var en = "Account: ${accountName(mapping.text("account"))}\nExecution contract: ${mapping.text("targetSymbol")}\n" +
            "Side / quantity: ${side.second} / ${body.text("orderQty")} contracts\nType: ${body.text("orderType")}\n" +
            "Compared trading day: ${mapping.text("tradeDate")}"
        // Price lines are added only when present, so a market order shows neither limit nor
        // trigger.
        body.number("price")?.also { zh += "\n限价: ${plainDecimal(it)}"; en += "\nLimit price: ${plainDecimal(it)}" }
        body.number("stopPrice")?.also { zh += "\n触发价: ${plainDecimal(it)}"; en += "\nTrigger price: ${plainDecimal(it)}" }
        return DeskPrompt(
            "order", Bilingual("确认主力比较范围", "Confirm comparison scope"), Bilingual(zh.displayText(), en.displayText()),
            Bilingual("确认按此范围下单", "Confirm order with this scope"), warn,
        )
    }

    /**
     * Needs a selected group; its revision is sent as JSON null when missing, and the mode is
     * always live.
     */
    suspend fun authorize(confirmationName: String) {
        val group = this.group ?: throw InputProblem("请先选择跟单组。", "Select a copy group first.")
        call(EngineCommand.DeskAuthorize, buildJsonObject {
            put("groupId", group.text("id")); put("mode", "live")
            put("revision", group["revision"] ?: JsonNull)
            put("confirmationName", confirmationName)
        })
    }

    suspend fun stopPanel() {
        call(EngineCommand.DeskStop, buildJsonObject { put("groupId", groupId) })
    }

    private fun loadSymbolsOnce() {
        if (!symbolsLoaded) {
            symbolsLoaded = true
            // Normalizing before distinct merges spellings that normalize to the same symbol; 25
            // stored entries that reduce to 22 unique watchable ones keep the first 20.
            watch.symbols = store.load().map(TradingSymbols::normalize).filter(TradingSymbols::watchable).distinct().take(20)
        }
    }

    private fun symbolsChanged() {
        aliasTargets.keys.retainAll(watch.symbols.toSet())
        try {
            store.save(watch.symbols)
        } catch (error: Exception) {
            notice = DeskNotice(
                Bilingual("自选品种未能保存：", "Could not save the watchlist: "),
                detail = error.message ?: "",
                tone = "warning",
            )
        }
        // Runs even when saving failed, so the visible context still matches the list in memory.
        refreshWatchContext()
    }

    fun removeWatchSelected() {
        if (watch.removeSelected()) {
            symbolsChanged()
            publish()
        }
    }

    fun filterWatch(value: String) {
        watch.filter(value)
    }

    suspend fun refreshWatch() {
        watchScope = ""
        refreshWatchContext()
        publish()
        val symbol = watch.state.value.selected
        // After publishing, a selected continuous symbol with no bound target gets a contract
        // chosen for it.
        if (TradingSymbols.continuous(symbol) && !aliasTargets.containsKey(symbol))
            selectWatchContract(symbol)
    }

    private fun rememberWatchContract(contract: JsonObject) {
        val symbol = TradingSymbols.normalize(contract.text("symbol"))
        if (!TradingSymbols.watchable(symbol)) return
        // New symbols are added only while fewer than 20 are watched, but selection happens
        // anyway.
        if (symbol !in watch.symbols && watch.symbols.size < 20 && watch.addContract(contract)) symbolsChanged()
        watch.select(symbol)
    }

    /**
     * Ignores non-continuous aliases, an offline account and targets that aliasTarget rejects; an
     * empty target removes the binding.
     */
    private fun bindAlias(rawAlias: String, rawTarget: String) {
        val alias = TradingSymbols.normalize(rawAlias)
        val target = TradingSymbols.normalize(rawTarget)
        if (!TradingSymbols.continuous(alias)) return
        refreshWatchContext()
        if (!account(account).flag("online")) return
        if (target.isEmpty()) aliasTargets.remove(alias)
        else {
            if (!TradingSymbols.aliasTarget(alias, target)) return
            if (alias !in watch.symbols && watch.symbols.size < 20)
                if (watch.addContract(buildJsonObject { put("symbol", alias)
                        put("description", if (language == "en") "Volume-led continuous contract" else "成交量主力连续合约") })) symbolsChanged()
            // If the list was full and the alias was absent, no binding is stored.
            if (alias in watch.symbols) aliasTargets[alias] = target
        }
        watchScope = ""
        refreshWatchContext()
    }

}
