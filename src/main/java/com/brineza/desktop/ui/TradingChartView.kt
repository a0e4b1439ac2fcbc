/*
 * Builds the chart's visible text and colours: time-axis labels from UTC milliseconds, labels and
 * colours for order, position and preview price lines, and the status and empty-chart messages.
 * Every user-facing string goes through UiText.tr, which receives a Chinese and an English form.
 * The status and empty messages are derived from a ChartViewState, mainly its awaitingTarget,
 * continuous, loaded and feedState fields. Feed-supplied strings are cut to a fixed length and
 * passed through displayText before display.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.ChartBar
import com.brineza.desktop.model.ChartGesture
import com.brineza.desktop.model.ChartLine
import com.brineza.desktop.model.ChartSession
import com.brineza.desktop.model.ChartViewState
import com.brineza.desktop.model.fixedDecimal
import com.brineza.desktop.protocol.displayText
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Up colours bullish candles, Buy lines and a rising last close, and Down colours the opposite
 * cases; it is also the handle colour for order lines whose side is "Buy", and every other side
 * uses Down.
 */
private val Up = Color(0xFF159B80)
private val Down = Color(0xFFD84B54)
/**
 * PreviewEntry marks prices that are not yet orders: the selected price and the drag preview.
 */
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

/*
 * Draws a candlestick chart from the session's state flow, with a header, an OHLC legend, a canvas
 * that zooms and pans, drag handles over the plot, and status text below. The viewport is held in
 * two values: barWidth, the pixels per bar, and rightIndex, the fractional bar index at the plot's
 * right edge. The visible slice, the price range and the geometry are all derived from these.
 * During a drag the price range is frozen in axisRange. Every drag runs through the session's
 * start, update and end or cancel calls, and both end and cancel clear axisRange.
 */
/**
 * Reads its state from the session and reports drag results through onGesture when a drag ends.
 * Ctrl+Shift+X calls onStopAll after cancelling any drag.
 */
@Composable
fun TradingChartView(
    session: ChartSession,
    text: UiText,
    dark: Boolean,
    onGesture: (ChartGesture) -> Unit,
    onStopAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Each new state emitted by the session recomposes the whole view.
     */
    val viewState = session.state.collectAsState()
    val view by viewState
    val wpf = LocalWpf.current
    /**
     * With md3 the colours are looked up by name from LocalWpf. Otherwise a fixed dark or light
     * set is used. The arguments follow ChartPalette's field order.
     */
    val palette = if (wpf.md3) ChartPalette(
        wpf.c("Surface"), wpf.c("OnSurfaceVariant"),
        wpf.c("OutlineVariant"), wpf.c("OnSurface"),
        wpf.c("Primary"), wpf.c("Error"),
        wpf.c("SurfaceHigh"),
    ) else if (dark) ChartPalette(
        Color(0xFF182126), Color(0xFFB4C0C8), Color(0xFF334149),
        Color(0xFFE4EAED), Color(0xFFA8C7FA), Color(0xFFFFB4AB),
        Color(0xFF263943),
    ) else ChartPalette(
        Color.White, Color(0xFF52616B), Color(0xFFE5EAEE), Color(0xFF263238),
        Color(0xFF185ABC), Color(0xFFB3261E), Color(0xFFEFF4FA),
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    /**
     * A 64 dp price axis on the right and a 24 dp strip at the bottom are cut out of the measured
     * Box size to give the plot.
     */
    val axisWidth = with(density) { 64.dp.toPx() }
    val axisHeight = with(density) { 24.dp.toPx() }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val size by sizeState
    /**
     * Pixels per bar, starting at 8 and kept between 2 and 60 by wheel zoom.
     */
    val barWidthState = remember { mutableStateOf(8f) }
    val barWidth by barWidthState
    /**
     * Fractional bar index at the plot's right edge. Panning and zooming move it, and fit and
     * latest set it.
     */
    val rightIndexState = remember { mutableStateOf(0f) }
    val rightIndex by rightIndexState
    /**
     * Pointer position over the chart, or null once the pointer has left it. It selects the bar
     * shown in the legend.
     */
    val hoverState = remember { mutableStateOf<Offset?>(null) }
    val hover by hoverState
    /**
     * Non-null only while a handle drag is active. It then replaces the computed price range.
     */
    val axisRangeState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var axisRange by axisRangeState
    val focus = remember { FocusRequester() }
    /**
     * size starts at IntSize.Zero, so the plot is floored at 1 px before the first layout. This
     * keeps the geometry from going negative.
     */
    val plotWidth = (size.width - axisWidth).coerceAtLeast(1f)
    val plotHeight = (size.height - axisHeight).coerceAtLeast(1f)

    /**
     * Refits only when the chart identity, view revision, history epoch or size changes. Ordinary
     * updates to the bar list therefore keep the user's zoom and pan.
     */
    LaunchedEffect(view.id, view.viewRevision, view.historyEpoch, size) {
        if (view.bars.isNotEmpty()) fitBars(plotWidth, viewState, barWidthState, rightIndexState)
    }

    /**
     * Example: plotWidth 400 and barWidth 8 show 50 bars, so rightIndex 99.5 gives start
     * floor(49.5) = 49 and end ceil(99.5) = 100, capped at lastIndex.
     */
    val start = floor(rightIndex - plotWidth / barWidth).toInt().coerceAtLeast(0)
    val end = ceil(rightIndex).toInt().coerceAtMost(view.bars.lastIndex)
    /**
     * If there are no bars, lastIndex is -1, so end is -1 and the slice is empty. Panning past the
     * left edge so that end falls below start also gives an empty slice.
     */
    val visible = if (view.bars.isNotEmpty() && start <= end) view.bars.subList(start, end + 1) else emptyList()
    // While a drag is active the price range stays frozen so the axis does not rescale under the pointer.
    val computed = axisRange ?: run {
        // With nothing visible, the range defaults to 0..1.
        var low = visible.minOfOrNull { it.low } ?: 0.0
        var high = visible.maxOfOrNull { it.high } ?: 1.0
        // A range narrower than one tick is widened by ten ticks on each side. For example, with
        // tickSize 0.25 and all prices at 100, the range becomes 97.5..102.5.
        if (high - low < view.tickSize) {
            low -= view.tickSize * 10
            high += view.tickSize * 10
        }
        low to high
    }
    val geometry = ChartGeometry(
        plotWidth, plotHeight, plotHeight * 0.12f, plotHeight * 0.64f,
        computed.first, computed.second,
    )
    /**
     * The pointer loop restarts only on id or viewRevision, and the drag callbacks are created per
     * composition. Both read geometry through this holder so they always use the current range and
     * size.
     */
    val latestGeometry = rememberUpdatedState(geometry)
    val precision = view.precision
    /**
     * Maps pointer x to a bar index by counting bars back from the right edge. At x = plotWidth
     * this gives rightIndex, and 40 px to the left with barWidth 8 gives rightIndex - 5. An index
     * out of range, or no hover, falls back to the last bar.
     */
    val hovered = hover?.let { point ->
        view.bars.getOrNull(((point.x - plotWidth) / barWidth + rightIndex).roundToInt()) ?: view.bars.lastOrNull()
    } ?: view.bars.lastOrNull()
    val labelStyle = TextStyle(color = palette.text, fontSize = 11.sp)

    Column(modifier = modifier.background(palette.background)) {
        // Header: symbol, timeframe, history state and chart-local controls.
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 7.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.weight(1f), verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The symbol is cut to 128 characters before displayText. An empty result shows
                // the word "Chart" instead.
                Text(displayText(view.symbol.take(128)).ifEmpty { text.tr("图表", "Chart") },
                    color = palette.body, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The continuous-history badge needs an id and a symbol. Its wording changes while
                // the main contract is unverified.
                if (view.continuous && view.id.isNotEmpty() && view.symbol.isNotEmpty()) Text(
                    if (view.awaitingTarget) text.tr("主力待核实", "Main contract unverified") else text.tr("连续历史", "Continuous history"),
                    color = palette.accent, fontSize = 11.sp, maxLines = 1,
                )
                // The timeframe is cut to 16 characters and always labelled as UTC.
                Text(displayText(view.timeframe.take(16)) + " · UTC", color = palette.text, fontSize = 12.sp, maxLines = 1)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Both buttons are disabled when there are no bars to fit or scroll to.
                ChartButton(text.tr("适应", "Fit"), view.bars.isNotEmpty(), palette, "chart-fit") {
                    fitBars(plotWidth, viewState, barWidthState, rightIndexState)
                }
                ChartButton(text.tr("最新", "Latest"), view.bars.isNotEmpty(), palette, "chart-latest") {
                    showLatest(viewState, rightIndexState)
                }
            }
        }
        // Prices are formatted with the view's precision. With no bars at all the legend shows an
        // em dash.
        Text(
            hovered?.let { bar ->
                "${text.tr("开", "O")} ${formatNumber(precision, bar.open)}   " +
                    "${text.tr("高", "H")} ${formatNumber(precision, bar.high)}   " +
                    "${text.tr("低", "L")} ${formatNumber(precision, bar.low)}   " +
                    "${text.tr("收", "C")} ${formatNumber(precision, bar.close)}"
            } ?: "—",
            color = palette.text, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp).padding(horizontal = 10.dp, vertical = 2.dp)
                .testTag("chart-legend"),
        )

        // The Box's measured size includes the axis areas and feeds size. It is focusable so the
        // key handler below receives events after a primary press requests focus.
        Box(
            Modifier.weight(1f).fillMaxWidth().onSizeChanged { onChartSizeChanged(sizeState, it) }.focusRequester(focus).focusable()
                .onPreviewKeyEvent { event ->
                    when {
                        // Only key-down events are handled. Key-up and repeats of other keys pass
                        // through to other handlers.
                        event.type != KeyEventType.KeyDown -> false
                        // Escape is consumed only while a drag is active, and it also unfreezes
                        // the price axis.
                        event.key == Key.Escape && view.drag != null -> {
                            session.cancelDrag(); axisRange = null; true
                        }
                        // This shortcut is consumed whether or not a drag exists. The drag is
                        // cancelled before onStopAll runs.
                        event.key == Key.X && event.isCtrlPressed && event.isShiftPressed -> {
                            session.cancelDrag(); axisRange = null; onStopAll(); true
                        }
                        else -> false
                    }
                },
        ) {
            Canvas(
                Modifier.fillMaxSize().testTag("chart-canvas")
                    .semantics { semanticsDescription(text, view) }
                    // Wheel zoom, drag panning, hover and a click that selects the price under
                    // the pointer.
                    .pointerInput(view.id, view.viewRevision) {
                        val handler = TradingChartGestureHandler(session, focus, onGesture, latestGeometry, barWidthState, rightIndexState, hoverState)
                        awaitPointerEventScope { with(handler) { invoke() } }
                    },
            ) {
                // Bars are drawn from the visible slice, with start giving their absolute index.
                drawTradingChart(
                    palette, geometry.top, geometry.span, plotWidth, visible, start, end, plotHeight, text,
                    measurer, labelStyle, barWidthState, viewState, rightIndexState, geometry, axisWidth,
                    precision, hoverState,
                )
            }

            // Editable lines that are not positions get a handle, keyed by the line's key so each
            // handle keeps its state while lines are added or removed.
            view.lines.filter { it.editable && !it.position }.map { it.key to it }.forEach { (key, line) ->
                val price = line.price
                val lineY = priceToY(geometry, price)
                // Handles within 13 px of the plot's top or bottom are not shown.
                if (lineY < 13f || lineY > plotHeight - 13) return@forEach
                val locked = view.blocked(line)
                // A pending protection change takes precedence over every other hint. A blocked
                // line's hint depends on whether its block kind is "confirmed".
                val hint = when {
                    view.pendingProtection != null -> text.tr("等待改单处理或券商回报", "Awaiting change processing or broker evidence")
                    locked -> if (view.blocked[line.orderId]?.kind == "confirmed") {
                        text.tr("已核实，等待订单线更新", "Confirmed; awaiting the order line update")
                    } else {
                        text.tr("结果未知，等待该笔请求的券商核实", "Unknown outcome; awaiting broker evidence for this request")
                    }
                    else -> text.tr(
                        "拖动预览订单价格，松开后按该组确认设置处理；Esc 取消",
                        "Drag to preview the order price; release to proceed using this group’s confirmation setting. Esc cancels",
                    )
                }
                // The handle stays enabled while it is the active drag, even if canDrag turns
                // false mid-drag. Starting a drag freezes axisRange at the current range, and both
                // release and cancel clear it.
                DragHandle(
                    "chart-handle-${line.orderId}:${line.field}",
                    "↕ ${chartLineLabel(line, text)} · ${formatNumber(precision, price)}",
                    "${chartLineLabel(line, text)} · ${formatNumber(precision, price)}\n$hint",
                    if (line.side == "Buy") Up else Down, lineY,
                    view.canDrag(line) || view.drag?.key == "${line.orderId}:${line.field}",
                    { session.startOrderDrag(line, computed, axisRangeState) },
                    { dragY, moved -> session.moveOrderDrag(latestGeometry, dragY, moved) },
                    { session.finishOrderDrag(onGesture, axisRangeState) },
                    { session.cancelOrderDrag(axisRangeState) },
                    key,
                )
            }
            // Shows a handle for each ticket price that is present: entry, target and stop.
            view.ticket?.let { ticket ->
                listOf("entryPrice", "takeProfit", "stopLoss").forEach { field ->
                    val price = ticket.price(field) ?: return@forEach
                    val lineY = priceToY(geometry, price)
                    if (lineY < 13f || lineY > plotHeight - 13) return@forEach
                    // A non-editable entry acts as a reference price, and its label drops the drag
                    // arrow.
                    val reference = field == "entryPrice" && !ticket.entryEditable
                    val hint = when {
                        reference -> text.tr(
                            "市价单参考价，不能拖动；止盈止损仅编辑预览",
                            "Market-order reference price; entry cannot be dragged. Target and stop edit the preview only",
                        )
                        // This hint shows while the session is waiting for this ticket revision to
                        // update.
                        view.ticketAwaiting == ticket.revision -> text.tr("等待订单表单更新", "Awaiting the ticket update")
                        else -> text.tr(
                            "拖动只修改订单表单，不会下单；Esc 取消",
                            "Dragging only edits the order ticket and does not submit an order. Esc cancels",
                        )
                    }
                    // The key includes the ticket revision, so a new revision creates fresh
                    // handles. The active-drag check compares the bare field name.
                    DragHandle(
                        "chart-handle-$field",
                        "${if (reference) "" else "↕ "}${ticketLabel(field, text)} · ${formatNumber(precision, price)}",
                        "${ticketLabel(field, text)} · ${formatNumber(precision, price)}\n$hint",
                        ticketColor(field), lineY,
                        view.canDragTicket(field) || view.drag?.key == field,
                        { session.startTicketDrag(field, computed, axisRangeState) },
                        { dragY, moved -> session.moveTicketDrag(latestGeometry, dragY, moved) },
                        { session.finishTicketDrag(onGesture, axisRangeState) },
                        { session.cancelTicketDrag(axisRangeState) },
                        "${ticket.revision}:$field",
                    )
                }
            }

            // Shown over the empty canvas when there are no bars.
            if (view.bars.isEmpty()) Text(
                emptyText(view, text), color = palette.text, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.Center).padding(24.dp)
                    .testTag("chart-empty"),
            )
            // The disclaimer appears only for a continuous chart whose main contract has been
            // verified.
            if (view.continuous && !view.awaitingTarget && view.id.isNotEmpty()) Text(
                text.tr("连续图价格仅供分析；下单合约以右侧已核实的主力映射为准。",
                    "Continuous chart prices are for analysis only. Orders use the verified main-contract mapping in the ticket."),
                color = palette.text, fontSize = 11.sp, lineHeight = 16.sp,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp).widthIn(max = 420.dp)
                    .background(palette.background, RoundedCornerShape(4.dp))
                    .border(1.dp, palette.grid, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
            )
            // Notices in the rejected or unknown states use the error colour, and all others use
            // the accent colour.
            view.notice?.let { notice ->
                Text(
                    text.tr(notice.zh, notice.en),
                    color = if (notice.state in setOf("rejected", "unknown")) palette.error else palette.accent,
                    fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 3,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(start = 8.dp, end = 8.dp, bottom = 28.dp)
                        .background(palette.background, RoundedCornerShape(4.dp))
                        .border(1.dp, palette.grid, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("chart-notice"),
                )
            }
        }

        // The status line uses the error colour when the feed has failed, stopped or is
        // reconnecting.
        Text(
            chartStatusText(view, text),
            color = if (view.feedState in setOf("failed", "stopped", "reconnecting")) palette.error else palette.text,
            fontSize = 12.sp, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().topRule(palette.grid).padding(top = 1.dp)
                .heightIn(min = 22.dp, max = 62.dp).padding(horizontal = 10.dp, vertical = 3.dp)
                .testTag("chart-status"),
        )
        Column(Modifier.fillMaxWidth()) {
            // Shown when the view reports that its markers were truncated.
            if (view.truncated) Text(
                text.tr("仅显示前 100 条标记，完整订单请查看平台订单标签。",
                    "Only the first 100 markers are shown. See the Platform orders tab for the full order list."),
                color = palette.text, fontSize = 11.sp,
                modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 2.dp, bottom = 4.dp),
            )
            // The first matching case wins: an unverified main contract, then a continuous chart,
            // then a selected price, then the default guidance.
            Text(
                when {
                    view.awaitingTarget -> text.tr("主力未核实，不能选择价格或提交订单。", "The main contract is unverified; price selection and order submission are disabled.")
                    view.continuous -> text.tr("缩放或移动图表查看历史；下单前请核对交易面板中的实际到期合约。",
                        "Zoom or pan to inspect history; review the exact contract in the order ticket before submitting.")
                    view.selectedPrice != null -> text.tr(
                        "已选 ${formatNumber(precision, view.selectedPrice!!)}；请在订单面板核对类型、方向及数量。",
                        "Selected ${formatNumber(precision, view.selectedPrice!!)}; review order type, side and quantity in the panel.",
                    )
                    else -> text.tr("预览线只编辑表单；订单线拖动按该组确认设置处理。",
                        "Preview lines edit the ticket only. Order-line drags use this group’s confirmation setting.")
                },
                color = palette.text, fontSize = 11.sp,
                modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 1.dp, bottom = 4.dp),
            )
        }
    }
}

/*
 * Helpers for a candlestick chart composable. They place a draggable handle centred on a price
 * line and store the chart's measured size. They also pick the accessibility description and draw
 * right-axis price tags and horizontal price lines. The drawing helpers map a price to a y
 * coordinate with priceToY and the shared ChartGeometry, and skip prices that fall outside the
 * plot height.
 */
// Draggable handle placed on a price line; the drag callbacks are read through
// rememberUpdatedState so a running gesture always sees the latest values.
@Composable
private fun BoxScope.DragHandle(
    tag: String,
    label: String,
    description: String,
    color: Color,
    lineY: Float,
    enabled: Boolean,
    start: () -> Boolean,
    move: (Float, Boolean) -> Unit,
    finish: () -> Unit,
    cancel: () -> Unit,
    key: String,
) {
    val density = LocalDensity.current
    // Handle size in pixels for the current density; half of it is subtracted so the handle's
    // centre sits on lineY.
    val handleSizePx = with(density) { 22.dp.toPx() }
    val lineYState = rememberUpdatedState(lineY)
    val startState = rememberUpdatedState(start)
    val moveState = rememberUpdatedState(move)
    val finishState = rememberUpdatedState(finish)
    val cancelState = rememberUpdatedState(cancel)
    // The offset lambda is remembered per density, line position and handle size, so moving the
    // line builds a new lambda. For example, lineY 100 with a 22 px handle gives a vertical offset
    // of 89.
    val offset: Density.() -> IntOffset = remember(density, lineY, handleSizePx) {
        { handleOffset(this, lineY, handleSizePx) }
    }
    Box(Modifier.offset(offset)) {
        PlatformTooltip(description) {
            DragHandle(
                color,
                enabled,
                tag,
                description,
                key,
                startState,
                lineYState,
                moveState,
                finishState,
                cancelState,
                label,
            )
        }
    }
}

private fun onChartSizeChanged(sizeState: MutableState<IntSize>, newSize: IntSize) {
    // Writing the state notifies composables that read it, so the chart recomposes with the new
    // size.
    sizeState.value = newSize
}

private fun SemanticsPropertyReceiver.semanticsDescription(text: UiText, view: ChartViewState) {
    // Order matters: awaitingTarget is checked first, so a view that is both awaiting and
    // continuous gets the awaiting description.
    contentDescription = when {
        view.awaitingTarget -> text.tr(
            "\u4ea4\u6613\u56fe\u5c1a\u672a\u8f7d\u5165\uff0c\u6b63\u5728\u7b49\u5f85\u4e3b\u529b\u5408\u7ea6\u6838\u5b9e",
            "Trading chart not loaded; awaiting main-contract verification",
        )
        view.continuous -> text.tr(
            "\u8fde\u7eed\u5386\u53f2 K \u7ebf\u56fe\uff0c\u4ec5\u4f9b\u5206\u6790\uff0c\u4e0d\u80fd\u4ece\u6b64\u56fe\u9009\u62e9\u4ea4\u6613\u4ef7\u683c",
            "Continuous historical candlestick chart for analysis only; trading prices cannot be selected here",
        )
        else -> text.tr(
            "K \u7ebf\u56fe\uff1b\u5355\u51fb\u9009\u62e9\u8ba2\u5355\u4ef7\u683c",
            "Candlestick chart; click to select an order price",
        )
    }
}

// Price tag on the right axis, with an optional caption drawn just above the line.
private fun DrawScope.drawAxisLabel(
    plotHeight: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    plotWidth: Float,
    axis: Float,
    geometry: ChartGeometry,
    priceDigits: Int,
    price: Double,
    color: Color,
    title: String = "",
) {
    val y = priceToY(geometry, price)
    // Both plot edges are inclusive; a price mapped above or below the plot draws nothing at all,
    // neither the tag nor the caption.
    if (y < 0f || y > plotHeight) return
    val label = measurer.measure(formatNumber(priceDigits, price), style.copy(color = Color.White))
    // The background rectangle fills the full axis width right of the plot and is vertically
    // centred on the price's y.
    drawRect(color, Offset(plotWidth, y - label.size.height / 2f), Size(axis, label.size.height.toFloat()))
    drawText(label, topLeft = Offset(plotWidth + 4f, y - label.size.height / 2f))
    if (title.isNotEmpty()) {
        // The caption is cut to 80 characters before display conversion and uses the line colour
        // rather than white.
        val annotation = measurer.measure(displayText(title.take(80)), style.copy(color = color))
        // The caption is right-aligned 6 px inside the plot edge and clamped at 0 for wide text.
        // For example, plotWidth 500 and width 120 give x 374.
        val x = (plotWidth - annotation.size.width - 6f).coerceAtLeast(0f)
        val top = y - annotation.size.height - 1f
        drawText(annotation, topLeft = Offset(x, top))
    }
}

private fun DrawScope.drawHorizontalLine(
    plotHeight: Float,
    plotWidth: Float,
    geometry: ChartGeometry,
    price: Double,
    color: Color,
    strokeWidth: Float,
    pathEffect: PathEffect? = null,
) {
    val y = priceToY(geometry, price)
    // Uses the same inclusive plot range as drawAxisLabel, so a line and its tag appear or vanish
    // together.
    if (y !in 0f..plotHeight) return
    // With the default null pathEffect the line is solid; passing an effect such as a dash pattern
    // styles it across the whole plot width.
    drawLine(color, Offset(0f, y), Offset(plotWidth, y), strokeWidth, pathEffect = pathEffect)
}

/*
 * Draws pieces of a trading chart: a styled, clickable button and a time axis along the bottom of
 * the plot. The axis routine draws the borders, then walks the visible bar indices, placing one
 * label under each bar while skipping labels that would overlap the one before.
 */
@Composable
private fun ChartButton(label: String, enabled: Boolean, palette: ChartPalette, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(5.dp)
    // Background, border and clickable come before padding, so the whole padded area is filled,
    // outlined and clickable. A disabled button is drawn at half opacity and ignores clicks.
    val modifier = Modifier
        .heightIn(min = 28.dp)
        .alpha(if (enabled) 1f else .5f)
        .background(palette.button, shape)
        .border(1.dp, palette.grid, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .testTag(tag)
        .padding(horizontal = 9.dp, vertical = 4.dp)
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(label, color = palette.body, fontSize = 12.sp, maxLines = 1)
    }
}

private fun DrawScope.drawTimeAxis(
    view: ChartViewState,
    first: Int,
    last: Int,
    x: (Int) -> Float,
    plotWidth: Float,
    plotHeight: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    palette: ChartPalette,
) {
    // Axis lines are drawn first, so they appear even when there are no bars to label.
    drawLine(palette.grid, Offset(0f, plotHeight), Offset(size.width, plotHeight))
    drawLine(palette.grid, Offset(plotWidth, 0f), Offset(plotWidth, size.height))
    if (last < first) return
    // The timeframe only sets the flag passed to utcLabel.
    val daily = view.timeframe == "1D"
    // Labels closer than this to the previous one are skipped to avoid overlap.
    var nextFree = -1f
    for (index in first..last) {
        // Indices in first..last that have no bar are skipped rather than failing.
        val bar = view.bars.getOrNull(index) ?: continue
        val target = x(index)
        // Labels whose bar lies outside the plot width are skipped.
        if (target < 0f || target > plotWidth || target < nextFree) continue
        val label = measurer.measure(utcLabel(bar.time, daily), style)
        val labelX = target - label.size.width / 2f
        drawText(label, topLeft = Offset(labelX, plotHeight + 4f))
        // For example, with target 100 and a label 40 wide, nextFree is 164. The next label's
        // center must be at 164 or beyond to be drawn.
        nextFree = target + label.size.width + 24f
    }
}

/*
 * Renders one frame of a candlestick trading chart in back-to-front layers onto a Compose
 * DrawScope. Bars are placed horizontally by barX from rightIndex and spacing, and prices map to
 * vertical pixels through priceToY with the shared geometry. Every horizontal level, whether an
 * order line, ticket field, selected price, last close or drag preview, is drawn by
 * drawHorizontalLine and tagged by drawAxisLabel on the price axis. The hover guides are drawn last, so they sit above every
 * other layer.
 */
// Draws the chart body: the grid, the candles with their volume bars, the price lines, the ticket
// levels, the selected price, the last close, the drag preview, the time axis and the hover guides.
private fun DrawScope.drawTradingChart(
    palette: ChartPalette,
    top: Float,
    span: Float,
    plotWidth: Float,
    visible: List<ChartBar>,
    firstVisible: Int,
    lastVisible: Int,
    plotHeight: Float,
    text: UiText,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    spacing: MutableState<Float>,
    view: State<ChartViewState>,
    rightIndex: MutableState<Float>,
    geometry: ChartGeometry,
    axis: Float,
    precision: Int,
    hover: MutableState<Offset?>
) {
    // The background is filled first so that every later layer paints over it.
    drawRect(palette.background)
    (0..4).forEach { step ->
        val y = top + span * step / 4f
        drawLine(palette.grid, Offset(0f, y), Offset(plotWidth, y))
    }
    // The fallback of 1.0 covers an empty visible list or all-zero volumes, which keeps the
    // division on the volumeHeight line finite.
    val maxVolume = visible.maxOfOrNull { it.volume }?.takeIf { it > 0 } ?: 1.0
    // The candle body is 70% of the bar spacing and never thinner than 1px; a spacing of 10 gives
    // a body width of 7.
    val candleWidth = (spacing.value * 0.7f).coerceAtLeast(1f)
    (firstVisible..lastVisible).forEach { index ->
        val bar = view.value.bars.getOrNull(index) ?: return@forEach
        val x = barX(plotWidth, rightIndex, spacing, index)
        // This skips bars lying more than one spacing beyond either edge, while bars partly
        // off-screen are still drawn.
        if (x < -spacing.value || x > plotWidth + spacing.value) return@forEach
        // A bar whose close equals its open counts as bullish.
        val bullish = bar.close >= bar.open
        val color = if (bullish) Up else Down
        // Volume bars rise from the plot bottom and reach at most 18% of plotHeight; half the max
        // volume with plotHeight=400 gives 36px.
        val volumeHeight = (bar.volume / maxVolume * plotHeight * 0.18).toFloat()
        drawRect(color.copy(alpha = 0.38f), Offset(x - candleWidth / 2f, plotHeight - volumeHeight), size = Size(candleWidth, volumeHeight))
        drawLine(color, Offset(x, priceToY(geometry, bar.high)), Offset(x, priceToY(geometry, bar.low)), strokeWidth = 1f)
        val openY = priceToY(geometry, bar.open)
        val closeY = priceToY(geometry, bar.close)
        // The body is forced to at least 1px tall, so a flat candle still shows as a line.
        drawRect(color, Offset(x - candleWidth / 2f, min(openY, closeY)), size = Size(candleWidth, abs(openY - closeY).coerceAtLeast(1f)))
    }
    view.value.lines.forEach { line ->
        val color = if (line.side == "Buy") Up else Down
        // Position lines are drawn solid at 2px, and other lines are dashed at 1px.
        drawHorizontalLine(plotHeight, plotWidth, geometry, line.price, color, if (line.position) 2f else 1f, if (line.position) null else PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))
        drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, line.price, color, chartLineLabel(line, text))
    }
    view.value.ticket?.let { draft ->
        listOf("entryPrice", "takeProfit", "stopLoss").forEach { field ->
            draft.price(field)?.let { price ->
                val color = ticketColor(field)
                // Only ticket fields whose price is non-null get a line and a label.
                drawHorizontalLine(plotHeight, plotWidth, geometry, price, color, 2f, PathEffect.dashPathEffect(floatArrayOf(2f, 3f)))
                drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, price, color, ticketLabel(field, text))
            }
        }
    }
    view.value.selectedPrice?.let { price ->
        drawHorizontalLine(plotHeight, plotWidth, geometry, price, PreviewEntry, 1f, PathEffect.dashPathEffect(floatArrayOf(2f, 3f)))
        drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, price, PreviewEntry, text.tr("已选价格", "Selected price"))
    }
    view.value.bars.lastOrNull()?.let { bar ->
        drawHorizontalLine(plotHeight, plotWidth, geometry, bar.close, palette.text.copy(alpha = 0.5f), 1f, PathEffect.dashPathEffect(floatArrayOf(2f, 4f)))
        // The last-close label carries no text, and its colour follows the direction of the final
        // bar.
        drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, bar.close, if (bar.close >= bar.open) Up else Down)
    }
    // The preview appears only once the drag has moved and has a target price.
    view.value.drag?.takeIf { it.moved }?.targetPrice?.let { price ->
        drawHorizontalLine(plotHeight, plotWidth, geometry, price, PreviewEntry, 2f, PathEffect.dashPathEffect(floatArrayOf(8f, 4f)))
        drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, price, PreviewEntry, text.tr("（预览）", "(preview)"))
    }
    drawTimeAxis(
        view.value,
        firstVisible,
        lastVisible,
        TradingChartViewXFunction(plotWidth, rightIndex, spacing),
        plotWidth,
        plotHeight,
        measurer,
        labelStyle,
        palette
    )
    // The guides draw only while the pointer is inside the plot and bars exist, and the label
    // converts the pointer's y back to a price.
    hover.value?.takeIf { it.x in 0f..plotWidth && it.y in 0f..plotHeight && view.value.bars.isNotEmpty() }?.let { point ->
        val dashed = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
        drawLine(palette.text.copy(alpha = 0.6f), Offset(point.x, 0f), Offset(point.x, plotHeight), pathEffect = dashed)
        drawLine(palette.text.copy(alpha = 0.6f), Offset(0f, point.y), Offset(plotWidth, point.y), pathEffect = dashed)
        drawAxisLabel(plotHeight, measurer, labelStyle, plotWidth, axis, geometry, precision, yToPrice(geometry, point.y), palette.text)
    }
}

/*
 * Connects the chart's drag handles to ChartSession's drag calls and holds the sizing math for bar
 * spacing and scrolling. Start helpers store the current price range in a shared frozen state only
 * when the session accepts the drag, and finish and cancel clear it again. DragHandle turns
 * pointer drags into start, move, finish or cancel calls, reading each callback through State so
 * the newest lambdas run without restarting the gesture detector. Move, finish and cancel only
 * reach the session after a start that returned true.
 */
// Drag, range and sizing helpers of the trading chart, and the drag-handle surface.

// The price range is frozen while a drag is running so the axis does not rescale under the cursor.
private fun ChartSession.startOrderDrag(line: ChartLine, range: Pair<Double, Double>, frozen: MutableState<Pair<Double, Double>?>): Boolean {
    val started = startOrderDrag(line)
    if (started) {
        // The range is stored only when the session accepts the drag, so a refused start leaves
        // the axis free to rescale.
        frozen.value = range
    }
    return started
}

private fun ChartSession.moveOrderDrag(geometry: State<ChartGeometry>, y: Float, moved: Boolean) {
    val current = geometry.value
    // A pointer above or below the plot area sends null instead of a price extrapolated beyond the
    // axis.
    moveDrag(if (y in 0f..current.plotHeight) current.price(y) else null, moved)
}

private fun ChartSession.finishOrderDrag(onGesture: (ChartGesture) -> Unit, frozen: MutableState<Pair<Double, Double>?>) {
    // The frozen range is cleared before finishDrag, so it is released even when no gesture
    // results; onGesture runs only for a non-null result.
    frozen.value = null
    finishDrag()?.let(onGesture)
}

private fun ChartSession.cancelOrderDrag(frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    cancelDrag()
}

/**
 * Mirrors the order-line helpers above, but the session selects the ticket value by its field
 * name.
 */
private fun ChartSession.startTicketDrag(field: String, range: Pair<Double, Double>, frozen: MutableState<Pair<Double, Double>?>): Boolean {
    val started = startTicketDrag(field)
    if (started) {
        frozen.value = range
    }
    return started
}

private fun ChartSession.moveTicketDrag(geometry: State<ChartGeometry>, y: Float, moved: Boolean) {
    val current = geometry.value
    moveDrag(if (y in 0f..current.plotHeight) current.price(y) else null, moved)
}

private fun ChartSession.finishTicketDrag(onGesture: (ChartGesture) -> Unit, frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    finishDrag()?.let(onGesture)
}

private fun ChartSession.cancelTicketDrag(frozen: MutableState<Pair<Double, Double>?>) {
    frozen.value = null
    cancelDrag()
}

// Fits all bars into the plot width, leaving five empty bar slots on the right.
private fun fitBars(
    width: Float,
    view: State<ChartViewState>,
    barSpacing: MutableState<Float>,
    rightIndex: MutableState<Float>
) {
    // With no bars, count becomes 1 to avoid dividing by zero, and lastIndex is -1, so rightIndex
    // ends at 4.
    val count = view.value.bars.size.coerceAtLeast(1)
    // For example, a width of 800 with 95 bars gives 800 / 100 = 8. With 1000 bars the result is
    // 0.79, which is raised to the 2 minimum.
    barSpacing.value = (width / (count + 5)).coerceIn(2f, 40f)
    rightIndex.value = view.value.bars.lastIndex.toFloat() + 5f
}

private fun showLatest(view: State<ChartViewState>, rightIndex: MutableState<Float>) {
    rightIndex.value = view.value.bars.lastIndex.toFloat() + 5f
}

private fun priceToY(geometry: ChartGeometry, price: Double): Float =
    geometry.y(price)

private fun yToPrice(geometry: ChartGeometry, y: Float): Double =
    geometry.price(y)

/**
 * rightIndex is the bar index at the right edge. For example, width 800, rightIndex 104, spacing 8
 * and index 99 give 800 - 5 * 8 = 760.
 */
private fun barX(width: Float, rightIndex: MutableState<Float>, barSpacing: MutableState<Float>, index: Int): Float =
    width - (rightIndex.value - index) * barSpacing.value

private fun formatNumber(precision: Int, value: Double): String =
    fixedDecimal(value, precision)

// Places a handle 8dp from the left edge, vertically centred on its price line.
private fun handleOffset(density: Density, lineY: Float, height: Float): IntOffset =
    IntOffset(with(density) { 8.dp.roundToPx() }, (lineY - height / 2).roundToInt())

@Composable
private fun DragHandle(
    color: Color,
    enabled: Boolean,
    testTag: String,
    description: String,
    key: String,
    onStart: State<() -> Boolean>,
    latestY: State<Float>,
    onMove: State<(Float, Boolean) -> Unit>,
    onFinish: State<() -> Unit>,
    onCancel: State<() -> Unit>,
    text: String
) {
    // The handle is drawn at 0.92 alpha when enabled and 0.45 when disabled, so a disabled handle
    // looks dimmed.
    Surface(
        modifier = Modifier
            .height(22.dp)
            .widthIn(max = 260.dp)
            .testTag(testTag)
            .semantics { contentDescription = description }
            // A press the session accepts starts the drag; every move reports the line's y at the
            // press plus the pointer's travel since then.
            .pointerInput(key, enabled, DragHandlePointerInputHandler(enabled, onStart, latestY, onCancel, onFinish, onMove)),
        color = color.copy(alpha = if (enabled) 0.92f else 0.45f),
        shape = MaterialTheme.shapes.extraSmall
    ) {
        // The label stays on one line and is cut with an ellipsis once it reaches the handle's
        // 260dp width limit.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/*
 * Wraps the plot width, right index and spacing as an Int-to-Float function that forwards each
 * index to barX.
 */
private class TradingChartViewXFunction(
    private val plotWidth: Float,
    private val rightIndex: MutableState<Float>,
    private val spacing: MutableState<Float>,
) : (Int) -> Float {
    override fun invoke(index: Int): Float = barX(plotWidth, rightIndex, spacing, index)
}
