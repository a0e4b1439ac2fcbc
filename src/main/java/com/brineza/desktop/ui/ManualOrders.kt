/*
 * Turns desk and order data into display strings for the manual orders screen. Known state, source
 * and broker request codes map to bilingual labels through UiText.tr, and any other value falls
 * back to displayText. Order prices and desk notices are assembled from JSON row fields and
 * DeskNotice fields, and a private helper adds thousands separators to numbers.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DeskNotice
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

val ManualStackWidth = 760.dp
val ManualWideMinimum = 660.dp

/**
 * Several codes share one label: "processing" and "sending" both show as processing, and "failed"
 * and "incomplete" both show as incomplete.
 */
fun deskState(value: String, text: UiText): String = when (value)
{
    "processing", "sending" -> text.tr("处理中", "Processing")
    "running" -> text.tr("执行中", "Running")
    "interrupted" -> text.tr("已中断，请核对", "Interrupted; review")
    "dry-run" -> text.tr("演练未发送", "Dry run; not sent")
    "confirmed" -> text.tr("已核实", "Confirmed")
    "held" -> text.tr("券商暂挂，入场激活后生效", "Held by the broker until the entry activates")
    "failed", "incomplete" -> text.tr("未完成，请核对", "Incomplete; review")
    "completed" -> text.tr("已确认全平", "Flat confirmed")
    "late-evidence" -> text.tr("已解除的请求出现后续回报", "Later evidence for a released request")
    "released" -> text.tr("已解除，未重发", "Released; not resent")
    "unknown" -> text.tr("结果未知", "Unknown outcome")
    "pending" -> text.tr("等待核实", "Awaiting evidence")
    "queued" -> text.tr("排队中", "Queued")
    "rejected" -> text.tr("已拒绝", "Rejected")
    "superseded" -> text.tr("已失效", "Superseded")
    "cancelled" -> text.tr("后续操作已停止", "Further work stopped")
    else -> displayText(value)
}

fun deskSource(value: String, text: UiText): String =
    when (value)
    {
        "panel" -> text.tr("手动", "Panel")
        "schedule" -> text.tr("定时", "Schedule")
        "pine" -> text.tr("Pine 策略", "Pine strategy")
        "relay" -> text.tr("组内复制", "Group copy")
        "relay-cleanup" -> text.tr("复制保护清理", "Copy-protection cleanup")
        "flatten" -> text.tr("组内全平", "Group flatten")
        "webhook" -> "Webhook"
        else -> displayText(value)
    }

/// Translate a known broker request name; any other value goes through displayText.
fun requestName(value: String, text: UiText): String =
    when (value)
    {
        "placeOrder" -> text.tr("下单", "Place order")
        "modifyOrder" -> text.tr("改单", "Modify")
        "cancelOrder" -> text.tr("撤单", "Cancel")
        "liquidatePosition" -> text.tr("平仓", "Flatten")
        "placeOSO" -> text.tr("入场及关联保护", "Entry with linked protection")
        "placeOCO" -> text.tr("二选一关联订单", "Linked OCO orders")
        else -> displayText(value)
    }

/**
 * Both prices present gives the limit, a slash, the translated stop word and the stop. With one
 * present only that one shows. Missing or non-numeric fields fall through to a dash.
 */
fun orderPrices(row: JsonObject, text: UiText): String
{
    val limit = (row["price"] as? JsonPrimitive)?.doubleOrNull
    val stop = (row["stopPrice"] as? JsonPrimitive)?.doubleOrNull
    return if (limit != null && stop != null) "${limit.plainDecimal()} / ${text.tr("触发", "stop")} ${stop.plainDecimal()}"
    else (limit ?: stop)?.plainDecimal() ?: "—"
}

fun deskNoticeText(notice: DeskNotice, text: UiText): String
{
    // The first non-empty field wins, in this order: outcome, translated text, code, then raw
    // detail. Detail joins differently in each branch: after " · " through reasonText, appended
    // raw, or passed into engineMessage.
    val message = when
    {
        notice.outcome.isNotEmpty() -> deskState(notice.outcome, text) +
            if (notice.detail.isNotEmpty()) " · ${reasonText(notice.detail, text)}" else ""
        notice.text != null -> text.tr(notice.text.zh, notice.text.en) + notice.detail
        notice.code.isNotEmpty() -> engineMessage(notice.code, notice.detail, text.language)
        else -> notice.detail
    }
    // The prefix is prepended even when the message is empty.
    return notice.prefix + message
}

/**
 * A position's signed net size as a side and a grouped count ("Long 2", "Short 1,200"), or with
 * signed set as a signed count ("+2", "-1,200"); a flat or missing size reads as flat.
 */
fun positionQuantity(position: JsonObject, text: UiText, signed: Boolean = false): String
{
    val net = (position["net"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
    return when
    {
        net == 0.0 -> text.tr("无持仓", "Flat")
        signed -> (if (net > 0) "+" else "") + grouped(net)
        else -> (if (net > 0) text.tr("多 ", "Long ") else text.tr("空 ", "Short ")) + grouped(abs(net))
    }
}

/** The display name of an account key in the engine state, or the key itself when it is unknown. */
fun accountName(state: JsonObject, key: String): String =
    state.rows("accounts").firstOrNull { it.text("key") == key }?.let(::accountDisplay) ?: key

/** An order's action as a side label; any other value goes through displayText. */
fun orderSide(value: String, text: UiText): String = when (value)
{
    "Buy" -> text.tr("买入", "Buy")
    "Sell" -> text.tr("卖出", "Sell")
    else -> displayText(value)
}

@JvmName("orderSideOf") fun String.orderSide(text: UiText): String = orderSide(this, text)

/** A ticket or order type as its label; any other value goes through displayText. */
fun orderType(value: String, text: UiText): String = when (value)
{
    "Market" -> text.tr("市价", "Market")
    "Limit" -> text.tr("限价", "Limit")
    "Stop" -> text.tr("止损", "Stop")
    "StopLimit" -> text.tr("止损限价", "Stop limit")
    "TrailingStop" -> text.tr("追踪止损", "Trailing stop")
    "TrailingStopLimit" -> text.tr("追踪止损限价", "Trailing stop limit")
    else -> displayText(value)
}

/** A broker order status as its label; any other value goes through displayText. */
fun orderStatus(value: String, text: UiText): String = when (value)
{
    "Working" -> text.tr("工作中", "Working")
    "Filled" -> text.tr("已成交", "Filled")
    "Canceled" -> text.tr("已撤销", "Canceled")
    "Rejected" -> text.tr("已拒绝", "Rejected")
    "Expired" -> text.tr("已过期", "Expired")
    "Completed" -> text.tr("已完成", "Completed")
    else -> displayText(value)
}

// Formats the whole part with comma thousands separators, keeping sign and fraction.
private fun grouped(value: Double): String
{
    // The sign is split off first so the minus never lands inside a digit group.
    val plain = value.plainDecimal(); val negative = plain.startsWith('-')
    val body = plain.removePrefix("-"); val whole = body.substringBefore('.'); val fraction = body.substringAfter('.', "")
    // Reversing lets chunked(3) group from the units end. For "-1234567.5", "7654321" becomes
    // "765,432,1", which reverses to "1,234,567" and yields "-1,234,567.5".
    return (if (negative) "-" else "") + whole.reversed().chunked(3).joinToString(",").reversed() + if (fraction.isNotEmpty()) ".$fraction" else ""
}
