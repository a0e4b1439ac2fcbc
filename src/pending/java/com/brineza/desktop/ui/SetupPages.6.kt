/*
 * Turns a broker account's funds JSON into display strings: money with currency placement and
 * thousands grouping, a freshness line built from quote and snapshot times, and drawdown room,
 * rule kind, danger percentage and source badge. Figures are read only through the private number
 * helper, which rejects string-encoded and non-finite values, so a missing figure shows as "—" or
 * an explicit unknown. The drawdown helpers first copy the balance's currency into the drawdown
 * object, so money() formats both the same way. Every label picks Chinese or English through
 * UiText.tr.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.round

internal fun FundsHint(text: UiText): String =
    text.tr(
        "浮盈浮亏随行情逐秒更新 · 净值与保证金每 30 秒刷新 · 双击查看详情",
        "Open P&L follows quotes every second · equity and margins refresh every 30s · double-click for details",
    )

internal fun money(
    balance: JsonObject,
    field: String,
    signed: Boolean = false,
): String {
    // A missing, string-typed or non-finite amount renders as an em dash, never as zero.
    val amount = balance.number(field)?.takeIf { it.isFinite() } ?: return "—"
    val currency = balance.text("currency")
    // Only US dollars take a leading symbol; other codes are appended, so -1234.5 in UsDollar
    // gives "-$1,234.50" and signed 1234.5 in Euro gives "+1,234.50 EUR".
    val suffix = when (currency) {
        "" -> ""
        "UsDollar" -> "$"
        "Euro" -> " EUR"
        "BritishPound" -> " GBP"
        else -> " ${currency.displayText()}"
    }
    // Reversing the digits lets chunks of three start from the units side: 1234567 becomes
    // "7654321", then "765,432,1", then "1,234,567".
    fun group(value: Long) = value.toString().reversed().chunked(3).joinToString(",").reversed()
    val sign = when {
        amount < 0.0 -> "-"
        // Zero never gets a sign, even when signed is true.
        signed && amount > 0.0 -> "+"
        else -> ""
    }
    // Rounding to whole cents before splitting keeps whole and fractional parts consistent: 1234.5
    // gives 123450 cents, "1,234" and "50". Five cents pads to "05".
    val cents = round(abs(amount) * 100).toLong()
    val formatted = "${group(cents / 100)}.${(cents % 100).toString().padStart(2, '0')}"
    return if (currency == "UsDollar") {
        "$sign$suffix$formatted"
    } else {
        "$sign$formatted$suffix"
    }
}

internal fun fundsLabel(
    balance: JsonObject,
    connected: Boolean,
    text: UiText,
    services: DesktopServices,
): String {
    // A quote timestamp appears only for quote-driven P&L while connected. Otherwise the quotes
    // state becomes a word, or is left empty.
    val quote = if (
        balance.text("unrealizedSource") == "quotes" && connected
    ) {
        "${text.tr("行情 ", "Quotes ")}${services.localTime(
            balance.text("unrealizedUpdatedAt"),
        )}"
    } else {
        when (balance.text("quotesState")) {
            "pending" -> text.tr("等待行情", "Awaiting quotes")
            "stale" -> text.tr("行情中断", "Quotes lost")
            "unavailable" -> text.tr("行情不可用", "Quotes unavailable")
            else -> ""
        }
    }
    val snapshot = if (balance.text("fundsUpdatedAt").isEmpty()) {
        text.tr("快照尚未取得", "No snapshot yet")
    } else {
        // A snapshot counts as cached when the broker marks it stale or the link is down.
        val label = if (
            balance.text("fundsState") == "stale" ||
            !connected
        ) {
            text.tr("缓存快照 ", "Cached snapshot ")
        } else {
            text.tr("券商快照 ", "Broker snapshot ")
        }
        "$label${services.localTime(balance.text("fundsUpdatedAt"))}"
    }
    // With no quote part and no snapshot time, one combined message replaces both halves.
    if (quote.isEmpty() && balance.text("fundsUpdatedAt").isEmpty()) {
        return text.tr("资金数据尚未取得", "Funds data not available yet")
    }
    return if (quote.isEmpty()) {
        snapshot
    } else {
        "$quote · $snapshot"
    }
}

/** Broker 的数字可能是字符串——只返回真正的数，不冒充缺失数值。 */
private fun JsonObject.number(key: String): Double? {
    val element = this[key] as? JsonPrimitive
    // A missing key or non-primitive gives a null element, and `isString != false` is then true.
    // JSON null and string primitives also return null.
    if (element is JsonNull || element?.isString != false) return null
    return element.doubleOrNull?.takeIf { it.isFinite() }
}

/** 给可复用回撤视图补上资金浮点快照自己的币种。 */
private fun drawdownFigures(balance: JsonObject): JsonObject? {
    val drawdown = balance["drawdown"] as? JsonObject ?: return null
    // The balance's currency overrides any currency key inside drawdown. JsonNull stands in when
    // the balance has none.
    return JsonObject(
        drawdown + ("currency" to (balance["currency"] ?: JsonNull)),
    )
}

private fun drawdownKind(drawdown: JsonObject, text: UiText) = when (
    drawdown.text("mode")
) {
    "Static" -> text.tr("固定", "Fixed")
    "MaxDrawdown" -> text.tr("最大回撤", "Max drawdown")
    "RealTime" -> "TDD"
    "EOD" -> "EOD"
    "Other" -> text.tr("其他规则", "Other rule")
    "DailyLoss" -> text.tr("当日亏损", "Daily loss")
    "SteppedRealTime" -> text.tr("阶梯 TDD", "Stepped TDD")
    "SteppedEOD" -> text.tr("阶梯 EOD", "Stepped EOD")
    else -> text.tr("追踪回撤", "Trailing")
}.let {
    if (flag(drawdown, "held")) {
        "$it${text.tr(" 已锁定", " held")}"
    } else {
        it
    }
}

internal fun drawdownRoomLabel(balance: JsonObject, text: UiText): String {
    val drawdown = drawdownFigures(balance) ?: return "—"
    val level = drawdown.number("level")
    val line = if (level == null) {
        text.tr(" · 券商未上报爆号线", " · no line reported")
    } else {
        "${text.tr(" · 线 ", " · line ")}${money(drawdown, "level")}"
    }
    // Two lines result: for room 500 and level 49500 in UsDollar with mode RealTime, "$500.00"
    // then "TDD · line $49,500.00".
    return "${money(drawdown, "room")}\n${drawdownKind(drawdown, text)}$line"
}

/** 角标只透传权威来源——无法标注来源时为空，绝不冒充其一。 */
private fun drawdownSource(
    balance: JsonObject,
    connected: Boolean,
    text: UiText,
) = when (obj(balance, "drawdown").text("source")) {
    "broker" -> if (connected) {
        text.tr("券商实时", "Live from broker")
    } else {
        text.tr("缓存快照", "Cached snapshot")
    }
    "quotes" -> if (connected) {
        text.tr("行情实时", "Live quotes")
    } else {
        text.tr("行情中断", "Quotes lost")
    }
    "cash" -> if (connected) {
        text.tr("空仓 · 现金余额", "Flat · cash balance")
    } else {
        text.tr("缓存快照", "Cached snapshot")
    }
    "snapshot" -> if (connected && balance.text("fundsState") == "ready") {
        text.tr("券商快照", "Broker snapshot")
    } else {
        text.tr("缓存快照", "Cached snapshot")
    }
    else -> ""
}

private fun dangerPercent(danger: Double) = "${round(danger * 100).toInt()}%"

internal fun drawdownDangerLabel(
    balance: JsonObject,
    connected: Boolean,
    text: UiText,
): String {
    // Danger is a fraction: 0.734 shows as "73%".
    val danger = obj(balance, "drawdown").number("danger") ?: return "—"
    return "${dangerPercent(danger)} · ${drawdownSource(balance, connected, text)}"
}

/**
 * 0.80 and above is Error, 0.50 to below 0.80 is Warning, and anything lower is Success.
 */
internal fun dangerTone(danger: Double) = when {
    danger >= 0.80 -> "Error"
    danger >= 0.50 -> "Warning"
    else -> "Success"
}

/** 爆号线缺席时，规则必须诚实解释额度和危险度为什么是未知。 */
private fun ruleWithoutLine(drawdown: JsonObject, text: UiText) = buildString {
    append(text.tr("券商规则 ", "Broker rule "))
    append(drawdown.text("criteria").displayText())
    // Entries that come back null are dropped. lossPercent is printed as a raw Double, so 5 shows
    // as "5.0%".
    val figures = listOfNotNull(
        ruleWithoutLineFigure(drawdown, "threshold", text.tr("阈值", "threshold")),
        ruleWithoutLineFigure(
            drawdown,
            "balanceCap",
            text.tr("上限余额", "balance cap"),
        ),
        ruleWithoutLineFigure(drawdown, "lossLimit", text.tr("亏损上限", "loss limit")),
        ruleWithoutLineFigure(drawdown, "minBalance", text.tr("最低余额", "minimum balance")),
        drawdown.number("lossPercent")?.let {
            text.tr(
                "最大允许亏损 $it%",
                "maximum allowable loss $it%",
            )
        },
    )
    // The colon and list appear only when at least one figure exists.
    if (figures.isNotEmpty()) {
        append(text.tr("：", ": "))
        append(figures.joinToString(text.tr("，", ", ")))
    }
    append(
        text.tr(
            "。券商没有上报当前爆号线，可回撤额度和危险度未知",
            ". The broker reports no current line, so room and danger are unknown",
        ),
    )
}
