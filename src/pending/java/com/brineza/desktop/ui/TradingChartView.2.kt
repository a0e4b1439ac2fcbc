/*
 * Draws a candlestick chart from the session's state flow, with a header, an OHLC legend, a canvas
 * that zooms and pans, drag handles over the plot, and status text below. The viewport is held in
 * two values: barWidth, the pixels per bar, and rightIndex, the fractional bar index at the plot's
 * right edge. The visible slice, the price range and the geometry are all derived from these.
 * During a drag the price range is frozen in axisRange. Every drag runs through the session's
 * start, update and end or cancel calls, and both end and cancel clear axisRange.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.brineza.desktop.model.ChartGesture
import com.brineza.desktop.model.ChartSession
import com.brineza.desktop.protocol.displayText
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Seven theme colours, chosen once per composition and shared by the header, canvas, overlays and
 * ChartButton.
 */
internal data class ChartPalette(
    val background: Color,
    val text: Color,
    val grid: Color,
    val body: Color,
    val accent: Color,
    val error: Color,
    val secondary: Color,
)

/**
 * Pixel size of the plot area, excluding the axes, plus the price range being shown.
 * TradingChartView builds it with top at 12% and span at 64% of the plot height.
 */
data class ChartGeometry(
    val width: Float,
    val height: Float,
    val top: Float,
    val span: Float,
    val low: Double,
    val high: Double,
)

/**
 * Handle colour for order lines whose side is "Buy". Every other side uses Down.
 */
private val Up = Color(0xFF159B80)
private val Down = Color(0xFFD84B54)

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
    val view by session.state.collectAsState()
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
    var size by remember { mutableStateOf(IntSize.Zero) }
    /**
     * Pixels per bar, starting at 8 and kept between 2 and 40 by wheel zoom.
     */
    var barWidth by remember { mutableStateOf(8f) }
    /**
     * Fractional bar index at the plot's right edge. Panning and zooming move it, and fit and
     * latest set it.
     */
    var rightIndex by remember { mutableStateOf(0f) }
    /**
     * Pointer position inside the plot, or null when the pointer is outside it. It selects the bar
     * shown in the legend.
     */
    var hover by remember { mutableStateOf<Offset?>(null) }
    /**
     * Non-null only while a handle drag is active. It then replaces the computed price range.
     */
    var axisRange by remember { mutableStateOf<Pair<Double, Double>?>(null) }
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
        if (view.bars.isNotEmpty()) fit(plotWidth, view, { barWidth = it }, { rightIndex = it })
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
                    fit(plotWidth, view, { barWidth = it }, { rightIndex = it })
                }
                ChartButton(text.tr("最新", "Latest"), view.bars.isNotEmpty(), palette, "chart-latest") {
                    latest(view) { rightIndex = it }
                }
            }
        }
        // Prices are formatted with the view's precision. With no bars at all the legend shows an
        // em dash.
        Text(
            hovered?.let { bar ->
                "${text.tr("开", "O")} ${number(precision, bar.open)}   " +
                    "${text.tr("高", "H")} ${number(precision, bar.high)}   " +
                    "${text.tr("低", "L")} ${number(precision, bar.low)}   " +
                    "${text.tr("收", "C")} ${number(precision, bar.close)}"
            } ?: "—",
            color = palette.text, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp).padding(horizontal = 10.dp, vertical = 2.dp)
                .testTag("chart-legend"),
        )

        // The Box's measured size includes the axis areas and feeds size. It is focusable so the
        // key handler below receives events after a primary press requests focus.
        Box(
            Modifier.weight(1f).fillMaxWidth().onSizeChanged { size = it }.focusRequester(focus).focusable()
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
                    .semantics {
                        // The description lists the continuous flag, feed state, symbol and
                        // timeframe as raw values.
                        contentDescription = "K-line chart ${view.continuous} ${view.feedState} ${view.symbol} ${view.timeframe}"
                    }
                    .pointerInput(view.id, view.viewRevision) {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                val current = latestGeometry.value
                                val point = event.changes.firstOrNull()?.position
                                // Only events over the plot itself are handled, so the axis strips
                                // are excluded. Moving outside the plot clears the hover.
                                if (point != null && point.x >= 0f && point.x <= current.width && point.y >= 0f && point.y <= current.height) {
                                    hover = point
                                    // The left-edge index stays fixed while zooming. For example,
                                    // rightIndex 100, width 400 and barWidth 8 give before = 50.
                                    // Zooming in to 8.96 px then moves rightIndex to 50 + 400/8.96
                                    // ≈ 94.6.
                                    val before = rightIndex - current.width / barWidth
                                    when {
                                        event.type == PointerEventType.Scroll -> {
                                            // Only the sign of the vertical scroll matters.
                                            // Negative values widen bars by 12% and positive
                                            // values narrow them, within 2 to 40 px.
                                            val notches = event.changes.firstOrNull { it.scrollDelta.y != 0f }
                                                ?.scrollDelta?.y ?: 0f
                                            if (notches != 0f) {
                                                val width = max(2f, min(40f,
                                                    if (notches < 0) barWidth * 1.12f else barWidth / 1.12f))
                                                barWidth = width
                                                rightIndex = before + current.width / width
                                                // Only the changes that carried a vertical scroll
                                                // are consumed.
                                                event.changes.forEach { change ->
                                                    if (change.scrollDelta.y != 0f) change.consume()
                                                }
                                            }
                                        }
                                        // Dragging right by 16 px at 8 px per bar lowers
                                        // rightIndex by 2 and shows older bars. The change is
                                        // consumed even when it did not move.
                                        event.buttons.isPrimaryPressed -> {
                                            focus.requestFocus()
                                            val move = event.changes.firstOrNull()
                                            if (move != null) {
                                                val delta = if (move.positionChanged()) move.position - move.previousPosition else null
                                                if (delta != null) rightIndex -= delta.x / barWidth
                                                move.consume()
                                            }
                                        }
                                    }
                                } else {
                                    hover = null
                                }
                            }
                        }
                    },
            ) {
                // The background covers the axis areas as well as the plot.
                drawRect(color = palette.background, size = size.toSize())
                // Bars are drawn from the visible slice, with start giving their absolute index.
                // Right-aligned labels are placed so they end 6 px left of the price axis.
                drawChart(
                    bars = view.bars, visible = visible, start = start, barWidth = barWidth,
                    right = rightIndex, geometry = geometry, precision = precision,
                    lines = view.lines, blocked = view.blocked, text = text,
                    ticket = view.ticket, ticketAwaiting = view.ticketAwaiting != null,
                    gapStart = view.gapStart, gapEnd = view.gapEnd, selected = view.selectedPrice,
                    drawText = { value, x, y, rightAligned, color ->
                        val result = measurer.measure(value, labelStyle.copy(color = color))
                        drawText(result, topLeft = Offset(
                            if (rightAligned) size.width - axisWidth - result.size.width - 6f else x, y,
                        ))
                    },
                )
            }

            // Editable lines that are not positions get a handle, keyed by the line's key so each
            // handle keeps its state while lines are added or removed.
            view.lines.filter { it.editable && !it.position }.map { it.key to it }.forEach { (key, line) ->
                val price = line.price
                val lineY = y(geometry, price)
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
                    "↕ ${chartLineLabel(line, text)} · ${number(precision, price)}",
                    "${chartLineLabel(line, text)} · ${number(precision, price)}\n$hint",
                    if (line.side == "Buy") Up else Down, lineY,
                    view.canDrag(line) || view.drag?.key == "${line.orderId}:${line.field}",
                    { axisRange = computed; session.startDrag(line, computed) },
                    { dragY, fine -> session.updateDrag(latestGeometry.value, dragY, fine) },
                    { session.endDrag(onGesture); axisRange = null },
                    { session.cancelDrag(); axisRange = null },
                    key,
                )
            }
            // Shows a handle for each ticket price that is present: entry, target and stop.
            view.ticket?.let { ticket ->
                listOf("entryPrice", "takeProfit", "stopLoss").forEach { field ->
                    val price = ticket.price(field) ?: return@forEach
                    val lineY = y(geometry, price)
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
                        "${if (reference) "" else "↕ "}${ticketLabel(field, text)} · ${number(precision, price)}",
                        "${ticketLabel(field, text)} · ${number(precision, price)}\n$hint",
                        ticketColor(field), lineY,
                        view.canDragTicket(field) || view.drag?.key == field,
                        { axisRange = computed; session.startTicketDrag(field, computed) },
                        { dragY, fine -> session.updateTicketDrag(latestGeometry.value, dragY, fine) },
                        { session.endTicketDrag(onGesture); axisRange = null },
                        { session.cancelDrag(); axisRange = null },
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
                        "已选 ${number(precision, view.selectedPrice!!)}；请在订单面板核对类型、方向及数量。",
                        "Selected ${number(precision, view.selectedPrice!!)}; review order type, side and quantity in the panel.",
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

/**
 * A text button that shares one interaction source for hover and click. It shows no click
 * indication. When disabled it ignores clicks, keeps the default cursor and dims its text to 45%
 * alpha.
 */
@Composable
private fun ChartButton(
    label: String, enabled: Boolean, palette: ChartPalette, tag: String, onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    BasicText(
        label,
        modifier = Modifier.testTag(tag).semantics {
            contentDescription = label
        }.pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .hoverable(source).clickable(source, null, enabled = enabled, onClick = onClick)
            .background(if (hovered && enabled) palette.grid else Color.Transparent, RoundedCornerShape(4.dp))
            .border(1.dp, palette.grid, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 5.dp),
        style = TextStyle(color = if (enabled) palette.text else palette.text.copy(alpha = 0.45f), fontSize = 12.sp),
    )
}
