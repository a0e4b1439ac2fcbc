/*
 * Builds the chart's visible text and colours: time-axis labels from UTC milliseconds, labels and
 * colours for order, position and preview price lines, and the status and empty-chart messages.
 * Every user-facing string goes through UiText.tr, which receives a Chinese and an English form.
 * The status and empty messages are derived from a ChartViewState, mainly its awaitingTarget,
 * continuous, loaded and feedState fields. Feed-supplied strings are cut to a fixed length and
 * passed through displayText before display.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.graphics.Color
import com.brineza.desktop.model.ChartLine
import com.brineza.desktop.model.ChartViewState
import com.brineza.desktop.protocol.displayText

private val Up = Color(0xFF159B80)
private val Down = Color(0xFFD84B54)
private val PreviewEntry = Color(0xFF6088C7)

// Formats UTC millis as HH:mm, or as yyyy-MM-dd when daily (e.g. 1444867200000 -> 2015-10-15).
// Floor division and remainder keep negative times correct.
fun utcLabel(millis: Long, daily: Boolean): String {
    val days = millis.floorDiv(86_400_000L)
    // Minutes into the UTC day, 0 to 1439; for example, -60000 ms gives day -1 and minute 1439,
    // printed as 23:59.
    val minutes = millis.mod(86_400_000L) / 60_000
    if (!daily) {
        return "${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
    }
    // Civil date from days since the epoch, counted in 400-year eras starting in March.
    val z = days + 719_468
    // For the 2015-10-15 example: days 16723, z 736191, era 5, doe 5706, yoe 15, doy 228, mp 7,
    // giving day 15, month 10 and year 2015.
    val era = z.floorDiv(146_097L)
    val doe = z - era * 146_097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    // mp counts months from March, so mp 10 and 11 are January and February, which fall in the
    // following year; that is why a year is added below.
    val month = if (mp < 10) mp + 3 else mp - 9
    val year = yoe + era * 400 + if (month <= 2) 1 else 0
    return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}

/**
 * Any field other than entryPrice or takeProfit is labelled as the stop, including unrecognized
 * names.
 */
private fun ticketLabel(field: String, text: UiText) = when (field) {
    "entryPrice" -> text.tr("预览 · 入场", "Preview · Entry")
    "takeProfit" -> text.tr("预览 · 止盈", "Preview · Target")
    else -> text.tr("预览 · 止损", "Preview · Stop")
}

/**
 * Position lines show side and quantity, while order lines show the order id instead. Only a
 * stopPrice line gets the trigger suffix.
 */
fun chartLineLabel(line: ChartLine, text: UiText): String =
    if (line.position) "${text.tr("持仓", "Position")} ${line.side.orderSide(text)} ${line.quantity}"
    else "#${line.orderId} ${line.side.orderSide(text)} ${line.quantity}" +
        if (line.field == "stopPrice") text.tr(" 触发", " trigger") else ""

/**
 * Uses the same fallback as ticketLabel, so a field labelled as the stop is always drawn in Down.
 */
private fun ticketColor(field: String) = when (field) {
    "entryPrice" -> PreviewEntry
    "takeProfit" -> Up
    else -> Down
}

fun chartStatusText(view: ChartViewState, text: UiText): String {
    // While the main contract awaits verification, the feed labels are skipped. A supplied
    // targetMessage wins; otherwise a failed feed picks the unverified text and every other state
    // picks the verifying text.
    if (view.awaitingTarget) {
        return view.targetMessage?.let { text.tr(it.zh, it.en) }
            ?: if (view.feedState == "failed") text.tr(
                "主力合约未核实；交易图尚未载入",
                "Main contract unverified; trading chart not loaded")
            else text.tr(
                "正在核实主力合约，完成后载入交易图",
                "Verifying the main contract before loading its trading chart")
    }
    val labels = mapOf(
        "idle" to text.tr("等待载入图表", "Awaiting chart selection"),
        "connecting" to text.tr("正在连接账户行情", "Connecting to account market data"),
        "authorizing" to text.tr("正在验证行情权限", "Checking market data access"),
        "subscribing" to text.tr("正在订阅行情", "Subscribing to market data"),
        "subscribed" to text.tr("已订阅账户行情", "Subscribed to account market data"),
        "streaming" to text.tr("正在接收账户行情", "Receiving account market data"),
        "ready" to text.tr("行情已载入", "Market data loaded"),
        "reconnecting" to text.tr(
            "行情中断，正在重连；图表价格选择已停用",
            "Market data interrupted; reconnecting. Price selection is disabled"),
        "failed" to text.tr(
            "行情不可用；图表价格选择已停用",
            "Market data unavailable. Price selection is disabled"),
        "stopped" to text.tr(
            "行情已停止；图表价格选择已停用",
            "Market data stopped. Price selection is disabled"))
    // The symbol is capped at 128 characters before displayText, and it is shown only for
    // continuous charts.
    val source = if (view.sourceSymbol.isNotEmpty()) "Tradovate ${displayText(view.sourceSymbol.take(128))}"
    else text.tr("Tradovate · 未提供行情代码", "Tradovate · Data symbol not provided")
    val status = buildString {
        if (view.continuous) append(source).append(" · ")
        // An unrecognized feedState is shown as its own text, capped at 60 characters.
        append(labels[view.feedState] ?: displayText(view.feedState.take(60)))
        // The data mode is appended once bars are loaded or the subscription is live; an
        // unrecognized mode reads as unconfirmed.
        if (view.loaded || view.feedState in setOf("subscribed", "streaming", "ready")) {
            append(" · ").append(when (view.feedMode) {
                "EndOfDay" -> text.tr("日终行情", "End-of-day data")
                "RealTime" -> text.tr("实时", "Real-time")
                "Delayed" -> text.tr("延迟行情", "Delayed data")
                "None" -> text.tr("无行情权限", "No market data access")
                else -> text.tr("行情类型未确认", "Data mode unconfirmed")
            })
        }
    }
    // statusDetail is appended unchanged, with a separator only when it is nonempty.
    return status + view.statusDetail.takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
}

/**
 * Branch order matters: awaitingTarget overrides everything. For a continuous, loaded chart whose
 * feed has stopped, the unavailable message wins over the no-bars one.
 */
private fun emptyText(view: ChartViewState, text: UiText) = when {
    view.awaitingTarget -> text.tr(
        "主力合约核实后显示交易图；也可切换到连续历史查看。",
        "The trading chart loads after main-contract verification. You can also select Continuous history.")
    view.continuous && view.feedState in setOf("failed", "stopped", "reconnecting") -> text.tr(
        "连续历史尚未取得，请查看行情状态。",
        "Continuous history is unavailable. Check the market data status.")
    view.continuous && view.loaded -> text.tr(
        "该连续合约暂无历史 K 线。",
        "No historical bars are available for this continuous contract.")
    view.continuous -> text.tr(
        "正在等待连续历史数据。",
        "Awaiting continuous history data.")
    view.loaded -> text.tr(
        "该合约暂无 K 线数据。",
        "No bars are available for this contract.")
    else ->
        text.tr("选择账户及合约，然后载入图表。", "Choose an account and contract, then load the chart.")
}
