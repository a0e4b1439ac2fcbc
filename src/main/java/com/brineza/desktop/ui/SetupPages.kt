/*
 * Renders the connections setup page from an engine state object by reading its "connections" and
 * "brokers" rows. It keeps the selection valid, derives flags for the action row, and shows a
 * leftover-login card and a filterable table. The caller owns the selection: the page reads
 * `selected` and reports changes only through `select`. Mutating actions depend on being connected
 * and on the state not being flagged "frozen". The same family holds the Accounts page (a toolbar
 * of account actions over a table of funds, drawdown and daily-limit figures) and the helpers both
 * pages share.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.model.brokerOf
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * `services` and `invoke` are passed unchanged to LoginLeftoverCard, and `services` also goes to
 * connectionExpiryCell.
 */
@Composable
fun ColumnScope.ConnectionPage(state: JsonObject, selected: String, query: String, text: UiText, connected: Boolean, running: Set<String>, run: (EngineCommand, JsonObject) -> Unit, open: (SetupDialog) -> Unit, services: DesktopServices = UnavailableDesktopServices, invoke: (suspend (EngineCommand, JsonObject) -> JsonElement)? = null, select: (String) -> Unit) {
    val report = LocalReport.current
    val connections = rows(state, "connections")
    // This is null when no row id equals `selected`, including when there are no connections. The
    // values derived below then become false, empty or null.
    val selectedConnection = connections.firstOrNull { it.text("id") == selected }
    // Falls back to the first connection when the selected one is gone.
    LaunchedEffect(connections.map { it.text("id") }, selected) {
        // The effect is keyed on the id list, so it reruns when connections are added or removed.
        // With no connections nothing is selected.
        if (selectedConnection == null && connections.isNotEmpty()) select(connections.first().text("id"))
    }
    val brokers = rows(state, "brokers")
    // This is true only when the selected row's "login" text is exactly "password", and false with
    // no selection.
    val password = selectedConnection?.text("login") == "password"
    val sourceName = selectedConnection?.text("sourceName").orEmpty()
    // `manage` is a settings dialog only for a selected connection flagged "configurable", and
    // null otherwise.
    val manage = selectedConnection?.takeIf { it.flag("configurable") }
        ?.let { connectionSettingsDialog(it) }
    val canMutate = connected && !state.flag("frozen")
    // A top-up is offered only when mutation is allowed and newConnectionDialog returns a dialog
    // for the connection's "source".
    val topUpSource = selectedConnection?.takeIf {
        canMutate && newConnectionDialog(it.text("source")) != null
    }
    val topUpConnection = topUpSource != null
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ConnectionActions(text = text, usable = canMutate, open = open, brokers = brokers, password = password, platform = sourceName, rowUsable = topUpConnection,
            running = running, selected = selected, actionable = topUpSource, run = run, report = report, settings = manage)
    }
    LoginLeftoverCard(state, text, canMutate, services, invoke)
    // True when some connection comes from a source other than the first broker.
    val platformOptions = connections.any { it.text("source") != brokers.firstOrNull()?.text("id") }
    // The Platform column receives platformOptions as its third argument.
    val columns = listOf(
        TableColumn(text.tr("\u8fde\u63a5\u540d\u79f0", "Connection"), 150) { connectionPageLabel(it) },
        TableColumn(text.tr("\u5e73\u53f0", "Platform"), 100, platformOptions) { connectionPageSourceName(it) },
        TableColumn(text.tr("\u73af\u5883", "Environment"), 100) { connectionPageScope(text, it) },
        TableColumn(text.tr("\u72b6\u6001", "Status"), 150, color = CellColor.Status) { connectionStatusCell(text, it) },
        TableColumn(text.tr("\u8d26\u6237", "Accounts"), 80) { connectionAccountsCell(it) },
        TableColumn(text.tr("\u7528\u6237", "User"), 115) { connectionUserCell(it) },
        TableColumn(text.tr("\u51ed\u636e\u5230\u671f", "Token expiry"), 130) { connectionExpiryCell(services, it) },
        TableColumn(text.tr("\u8bb0\u4f4f\u767b\u5f55", "Saved login"), 90) { connectionLoginCell(text, it) },
        TableColumn(text.tr("\u8bf4\u660e", "Details"), 0) { connectionDetailCell(text, it) },
    )
    // Rows are filtered by `query` before display, so the selected id can stay selected while its
    // row is hidden. Row identity is the "id" text.
    DataTable(rows = connections.filter { matches(it, query) }, key = { it.text("id") },
        selected = selected, onSelect = select, columns = columns, tag = "connection-table",
        emptyText = text.tr("\u6dfb\u52a0\u8fde\u63a5\u540e\uff0c\u5728\u72ec\u7acb\u6d4f\u89c8\u5668\u4e2d\u767b\u5f55\u3002", "Add a connection and sign in through its isolated browser."),
        frozen = 1, modifier = Modifier.weight(1f).fillMaxWidth())
}

// Warning card listing the isolated login browser folders that could not be removed. Its two
// actions run one at a time through LoginLeftoverCardAttempt: remove as administrator (retry the
// cleanup, remove what remains, check again) and open the folder.
@Composable
internal fun LoginLeftoverCard(
    state: JsonObject,
    uiText: UiText,
    usable: Boolean,
    services: DesktopServices,
    invoke: (suspend (EngineCommand, JsonObject) -> JsonElement)?,
) {
    // Rows whose "path" text is empty are dropped, so a row without a path never adds a blank line
    // to the list.
    val paths = rows(state, "browserLoginLeftovers").map { it.text("path") }.filter { it.isNotEmpty() }
    // With no usable paths the card is skipped entirely, e.g. two leftover rows that both have
    // empty paths show nothing.
    if (paths.isEmpty()) return
    val report = LocalReport.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions so the buttons stay disabled while one action runs and
    // repeated clicks are ignored.
    val busy = remember { mutableStateOf(false) }
    val wpf = LocalWpf.current
    val shape = RoundedCornerShape(wpf.cardRadius)
    Column(
        modifier = Modifier
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(wpf.c("WarningContainer"))
            .border(1.dp, wpf.c("CardBorder"), shape)
            .padding(16.dp)
            .testTag("login-leftovers"),
    ) {
        WText(uiText.tr("登录浏览器临时目录未能删除", "Login browser folder not removed"), 15, "OnWarningContainer", true)
        WText(
            uiText.tr(
                "以下目录来自独立登录浏览器，可能保存着 Tradovate 网页登录信息。可先以管理员身份删除（需要 UAC 确认）；仍未删除时，请关闭残留的独立浏览器窗口，再打开所在文件夹手动删除。下次网页登录或程序启动时也会自动重试。",
                "These folders come from the isolated login browser and may hold Tradovate sign-in data. Remove them as administrator first (UAC confirmation); if they remain, close any remaining isolated browser window, then open the folder and delete them by hand. The next browser login or start also retries.",
            ),
            13,
            "OnWarningContainer",
            modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
            lineHeight = 20.sp,
        )
        // Each leftover folder path is shown on its own line.
        WText(paths.joinToString("\n"), 12, "OnWarningContainer", modifier = Modifier.padding(bottom = 10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only when the caller marks the card usable, no action is running, and an
            // invoke callback was supplied.
            Action(
                uiText.tr("以管理员身份删除", "Remove as administrator"),
                "leftover-remove",
                usable && !busy.value && invoke != null,
                WStyle.Tonal,
                "shield",
                {
                    invoke?.let { removeLoginLeftovers(it, services, report, uiText, scope, busy) }
                },
            )
            // Unlike the remove button, this one ignores usable and depends only on the busy flag.
            Action(
                uiText.tr("打开所在文件夹", "Open folder"),
                "leftover-folder",
                !busy.value,
                WStyle.Text,
                "external",
                {
                    openLeftoverLoginFolder(services, scope, busy, report, uiText)
                },
            )
        }
    }
}

// Runs one action at a time; failures other than cancellation are reported,
// and the busy flag is cleared however the action ends.
private fun LoginLeftoverCardAttempt(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    report: (String) -> Unit,
    uiText: UiText,
    action: suspend () -> Unit,
) {
    // A second press while an action is running is ignored rather than queued.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Rethrown so the coroutine ends as cancelled, for example when the scope leaves
            // composition, instead of being reported as a failure.
            throw cancelled
        } catch (failure: Exception) {
            // Only EngineException carries a code; any other exception contributes just its
            // message.
            val failureCode = (failure as? EngineException)?.code ?: ""
            report(engineMessage(failureCode, failure.message.orEmpty(), uiText.language))
        } finally {
            busy.value = false
        }
    }
}

/**
 * Holds no state of its own: the query, the selected key and the offline preference all come in as
 * parameters, so the page only changes when the caller recomposes it with new values.
 */
@Composable
fun ColumnScope.AccountPage(
    state: JsonObject,
    selected: String,
    query: String,
    text: UiText,
    connected: Boolean,
    run: (EngineCommand, JsonObject) -> Unit,
    open: (SetupDialog) -> Unit,
    revealToken: Long = 0L,
    services: DesktopServices = UnavailableDesktopServices,
    showOffline: Boolean = true,
    toggleOffline: (() -> Unit)? = null,
    search: ((String) -> Unit)? = remember { {} },
    select: (String) -> Unit
) {
    val report = LocalReport.current
    // If no row has the selected key, this is null and the account actions report a prompt.
    val selectedRow = rows(state, "accounts").firstOrNull { it.text("key") == selected }
    // A frozen engine counts as offline even while connected, and this gates every engine action
    // below. The offline toggle stays usable regardless.
    val engineOnline = connected && !state.flag("frozen")
    val all = rows(state, "accounts")
    // The search filter runs first, and both the offline count and the visible rows are derived
    // from its result.
    val matching = all.filter { row -> accountMatches(row, query) }
    // Counted over matching rows, not visible ones, so the label keeps showing hidden rows. For
    // example, with 5 matches of which 2 are offline and offline hidden, the button reads "Show 2
    // unsynced" while the table lists 3 rows.
    val offlineCount = matching.count { row -> !row.flag("online") }
    // Offline accounts stay listed while a search is active.
    val showOfflineEffective = showOffline || query.isNotEmpty()
    // Online rows always pass. Offline rows pass only when showOfflineEffective is true.
    val visibleByStatus = matching.filter { it.flag("online") || showOfflineEffective }
    // dayPnl controls both the Day P&L and Realized today columns. totalPnl controls only Total
    // P&L.
    val dayPnlOn = state.obj("settings").flag("dayPnl")
    val totalPnlOn = state.obj("settings").flag("totalPnl")
    // The FlowRow takes all width left over by the search box, so toolbar buttons wrap onto new
    // lines instead of pushing the search off screen.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        FlowRow(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                accountActions(text, engineOnline, selectedRow, report, open, run, state, toggleOffline, offlineCount, showOfflineEffective)
            }
        )
        // Centred vertically against the possibly multi-line toolbar, at a fixed width so the
        // toolbar keeps the rest.
        WSearch(
            text.tr("搜索账户", "Search accounts"),
            query,
            search ?: {},
            Modifier.align(Alignment.CenterVertically)
                .padding(bottom = 8.dp, end = 8.dp)
                .width(260.dp)
        )
    }

    // Rows are keyed by their key field, which is also the value compared with selected and handed
    // to select.
    DataTable(
        visibleByStatus,
        { keyOf(it) },
        selected,
        select,
        listOf(
            TableColumn(text.tr("账户 / 备注", "Account / note"), 220) { accountSubtitle(it) },
            TableColumn(text.tr("状态", "Status"), 100, color = CellColor.Status) { syncLabel(text, it) },
            TableColumn(text.tr("账户净值", "Equity"), 135, numeric = true) { equityLabel(it) },
            TableColumn(text.tr("可回撤额度", "Drawdown room"), 210, numeric = true) { drawdownRoomText(text, it) },
            TableColumn(
                text.tr("危险度", "Danger"),
                150,
                content = { row ->
                    val balance = row.obj("balance")
                    PlatformTooltip(drawdownDetail(balance, text)) {
                        drawdownDangerContent(text, drawdownDangerText(text, connected, row), balance.obj("drawdown").number("danger"), LocalWpf.current, balance, connected)
                    }
                },
            ) { drawdownDangerText(text, connected, it) },
            TableColumn(text.tr("浮盈浮亏", "Open P&L"), 125, numeric = true, color = CellColor.Profit) { unrealizedLabel(it) },
            TableColumn(text.tr("今日盈亏", "Day P&L"), 120, dayPnlOn, numeric = true, color = CellColor.Profit) { dayLabel(it) },
            TableColumn(text.tr("日盈亏上限", "Daily limits"), 180) { dailyLimitText(text, it) },
            TableColumn(text.tr("现金余额", "Cash balance"), 125, numeric = true) { cashLabel(it) },
            TableColumn(text.tr("今日已实现", "Realized today"), 120, dayPnlOn, numeric = true, color = CellColor.Profit) { todayLabel(it) },
            TableColumn(text.tr("总盈亏", "Total P&L"), 125, totalPnlOn, numeric = true, color = CellColor.Profit) { totalLabel(it) },
            TableColumn(text.tr("占用保证金", "Initial margin"), 130, numeric = true) { initialMarginLabel(it) },
            TableColumn(text.tr("资金数据时间", "Funds data time"), 250) { fundsText(text, connected, services, it) },
            TableColumn(text.tr("持仓", "Positions"), 0) { positionsText(text, it) },
        ),
        text.tr("尚无已发现账户。", "No accounts discovered yet."),
        "account-table",
        revealToken,
        1,
        hint = FundsHint(text),
        modifier = Modifier.weight(1f).fillMaxWidth(),
    )
}

// Opens the daily-limit editor for the selected account, after checking that its broker supplies
// a trading day.
private fun accountLimitsAction(state: JsonObject, report: (String) -> Unit, uiText: UiText, open: (SetupDialog) -> Unit, row: JsonObject?) {
    withRow(uiText, row, report) {
        // If no broker is found for the account, the capability check is skipped
        // and the dialog opens anyway.
        val broker = brokerOf(state, it)
        // Daily limits need the broker's trading day, which only some brokers supply.
        if (broker != null && !flag(obj(broker, "capabilities"), "dailyLimits")) {
            report(
                uiText.tr(
                    text(broker, "name") + " 不提供券商交易日，暂不能启用每日限额",
                    text(broker, "name") + " does not supply the broker trading day; daily limits are not available yet"
                )
            )
        } else {
            open(SetupDialog.DailyLimit(AccountReview(it)))
        }
    }
}

// No broker check is made here; every selected account can open this dialog.
private fun accountStartingAction(open: (SetupDialog) -> Unit, row: JsonObject?, report: (String) -> Unit, uiText: UiText) {
    withRow(uiText, row, report) {
        open(SetupDialog.StartingBalance(AccountReview(it)))
    }
}

/*
 * Turns a connection row into either a bilingual forget-login confirmation or a plain report, and
 * the confirmation carries the engine command and the row's id payload to run once the user
 * agrees.
 */

// Builds the confirmation dialog for forgetting a saved login on a connection row;
// password logins without a saved password only get a report instead.
private fun forgetLogin(row: JsonObject, text: UiText, report: (String) -> Unit, open: (SetupDialog) -> Unit) {
    // The platform name from the row is put into both the Chinese and English wording of every
    // message below.
    val platform = row.text("sourceName")
    // Only a login value of exactly "password" takes the saved-password branch; every other value
    // gets the browser-profile confirmation.
    if (row.text("login") == "password") {
        // No dialog opens and no command is queued here; both confirmations send the same
        // ConnectionForgetLogin command with idPayload(row), and only the wording differs.
        if (!row.flag("tokenSaved")) report(text.tr("该 $platform 连接没有保存密码", "This $platform connection has no saved password"))
        else open(SetupDialog.Confirm(
            "清除保存的 $platform 密码", "Forget the saved $platform password",
            "删除「${row.text("label")}」在本机加密保存的密码？当前登录不受影响；下次登录需重新输入密码。",
            "Delete the password \"${row.text("label")}\" keeps encrypted on this computer? The current sign-in is unaffected; the next sign-in asks for the password again.",
            EngineCommand.ConnectionForgetLogin, idPayload(row),
        ))
    } else open(SetupDialog.Confirm(
        "清除记住的登录", "Forget saved login", "清除「${row.text("label")}」记住的登录？将删除该连接专用的登录浏览器配置，包括浏览器保存的 $platform 密码和网站数据。当前登录不受影响；下次网页登录需重新输入账号密码。",
        "Forget the saved login of \"${row.text("label")}\"? This deletes the connection's own sign-in browser profile, including the $platform password the browser saved and its site data. The current sign-in is unaffected; the next browser login asks for the username and password again.",
        EngineCommand.ConnectionForgetLogin, idPayload(row),
    ))
}

/*
 * Turns an account row's JSON into setup-page display strings: a short connection state, a longer
 * detail line, and a search match. Browser sign-in flags on the row take precedence over the
 * reported status state.
 */

fun connectionStatus(row: JsonObject, text: UiText): String {
    // Saving is checked before pending, so a row carrying both flags shows the saving message.
    if (row.flag("browserLoginSaving")) return text.tr("等待保存密码", "Saving password")
    if (row.flag("browserLoginPending")) return text.tr("等待网页登录", "Browser sign-in pending")
    val status = row.obj("status")
    // Any state not listed falls through to its raw text via displayText, so unrecognised states
    // still show something.
    return when (status.text("state")) {
        "idle" -> text.tr("未登录", "Not signed in")
        "authenticating" -> text.tr("登录中", "Signing in")
        "synchronizing" -> text.tr("同步账户中", "Synchronizing account")
        "synced" -> text.tr("已同步", "Synced")
        "connecting" -> text.tr("连接中", "Connecting")
        "reconnecting" -> text.tr("重新同步中", "Resynchronizing")
        "cooldown" -> text.tr("限流冷却", "Rate-limit cooldown")
        "waiting" -> text.tr("等待本机 EA", "Awaiting local EA")
        "waiting-page" -> text.tr("等待网页续期", "Waiting for the page to renew")
        "stopped" -> text.tr("已退出", "Signed out")
        "reauth-required" -> text.tr("需要重新登录", "Sign-in required")
        "failed" -> text.tr("连接失败", "Failed")
        else -> status.text("state").displayText()
    }
}

/**
 * Apart from the saving case, the detail is the status error message, so it follows whatever error
 * the status object carries.
 */
fun connectionDetail(row: JsonObject, text: UiText): String = when {
    row.flag("browserLoginSaving") -> text.tr(
        "已登录。浏览器提示保存密码时可选择保存，然后关闭登录窗口；60 秒内无操作会自动关闭。",
        "Signed in. Save the password if the browser offers to, then close the sign-in window; it closes by itself after 60 seconds."
    )
    else -> row.obj("status").obj("error").text("message").displayText()
}

// A blank query matches every account; otherwise any of the listed fields must contain it, ignoring case.
fun accountMatches(row: JsonObject, query: String): Boolean {
    if (query.isBlank()) return true
    return listOf("alias", "name", "brokerName", "key").any { row.text(it).contains(query, ignoreCase = true) }
}

/*
 * Turns a broker account's funds JSON into display strings: money with currency placement and
 * thousands grouping, a freshness line built from quote and snapshot times, and drawdown room,
 * rule kind, danger percentage and source badge. Figures are read only through the private number
 * helper, which rejects string-encoded and non-finite values, so a missing figure shows as "—" or
 * an explicit unknown. The drawdown helpers first copy the balance's currency into the drawdown
 * object, so money() formats both the same way. Every label picks Chinese or English through
 * UiText.tr.
 */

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
    val currencyMark = when (currency) {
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
        "$sign$currencyMark$formatted"
    } else {
        "$sign$formatted$currencyMark"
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

/*
 * Builds the bilingual labels and tooltip text for an account's drawdown rule and daily limit, and
 * routes connection-row actions to engine commands or dialogs. Every value is read from engine
 * JSON through the text, flag and obj helpers, and every visible string goes through UiText.tr
 * with a Chinese and an English form. drawdownDetail supplies the tooltip wrapped around
 * the danger cell. Each connection action first resolves a row through withRow, then acts on that
 * row.
 */

fun drawdownDetail(balance: JsonObject, text: UiText): String {
    // When drawdownFigures yields null, a fixed notice replaces the whole description.
    val drawdown = drawdownFigures(balance) ?: return text.tr("未取得券商的回撤规则", "No broker drawdown rule received")
    val line = money(drawdown, "level")
    val peak = money(drawdown, "peak")
    val amount = money(drawdown, "amount")
    // Without the reported flag the text is always the formula form (peak minus trailing, or the
    // held form), and a mode merely ending in EOD appends the after-close note.
    if (!flag(drawdown, "reported")) {
        val origin = if (flag(drawdown, "held"))
            text.tr("爆号线 $line：已锁定在上限（最高净值 $peak，追踪回撤 $amount）", "Drawdown line $line: held at its limit (peak value $peak, trailing $amount)")
        else text.tr("爆号线 $line：最高净值 $peak − 追踪回撤 $amount", "Drawdown line $line: peak value $peak − trailing $amount")
        return if (text(drawdown, "mode").endsWith("EOD")) origin + text.tr("。EOD 的线在收盘后更新", ". An EOD line updates after the close") else origin
    }
    // A level that renders as the dash placeholder is described by ruleWithoutLine instead.
    if (line == "—") return ruleWithoutLine(drawdown, text)
    val source = text(drawdown, "lineSource")
    // lastClose adds no source phrase, minBalance names the minimum balance, and any other or
    // empty source falls back to the current value; for example minBalance with peak 100 and
    // amount 50 joins to "the broker's minimum balance, peak balance 100, trailing 50".
    val base = buildList {
        when (source) {
            "lastClose" -> Unit
            "minBalance" -> add(text.tr("券商最低余额", "the broker's minimum balance"))
            else -> add(text.tr("券商当前值", "the broker's current value"))
        }
        if (peak != "—") add(
            if (source == "lastClose") text.tr("上次收盘余额 $peak", "last close $peak")
            else text.tr("峰值余额 $peak", "peak balance $peak"))
        if (amount != "—") add(text.tr("回撤额度 $amount", "trailing $amount"))
    }.joinToString(text.tr("，", ", "))
    val detail = text.tr("爆号线 $line：", "Drawdown line $line: ") + base
    // Only the first matching note is appended: held beats a missing amount, which beats
    // lastClose, which beats a mode equal to EOD; this exact match differs from the endsWith test
    // used above.
    return when {
        flag(drawdown, "held") -> detail + text.tr("。已锁定在上限", ". Held at its limit")
        amount == "—" -> detail + text.tr("。券商没有给出回撤额度，无法计算危险度", ". The broker gives no trailing amount, so danger is unknown")
        source == "lastClose" -> detail + text.tr("。这条线由程序计算，亏损日后额度可能偏大", ". The app computes this line, so the room can read too large after a losing day")
        text(drawdown, "mode") == "EOD" -> detail + text.tr("。EOD 的线在收盘后更新", ". An EOD line updates after the close")
        else -> detail
    }
}

fun dailyLimitLabel(account: JsonObject, text: UiText): String {
    // An account with no dailyLimit object shows only the dash.
    val limit = account["dailyLimit"] as? JsonObject ?: return "—"
    val rule = limit.obj("rule"); val state = limit.obj("state"); val flatten = state.obj("flatten")
    // Only numeric bounds appear, so a target of 500 and a limit of 300 give "+500 / -300", while
    // neither leaves an empty string and the label starts with " · ".
    val bounds = listOfNotNull(
        (rule["profitTarget"] as? JsonPrimitive)?.doubleOrNull?.let { "+" + plainDecimal(it) },
        (rule["lossLimit"] as? JsonPrimitive)?.doubleOrNull?.let { "-" + plainDecimal(it) })
        .joinToString(" / ")
    // Any mode other than alert, including a missing one, reads as auto flatten.
    val mode = if (text(rule, "mode") == "alert") text.tr("仅提醒", "Alert only") else text.tr("自动平仓", "Auto flatten")
    // A known flatten state always wins over the locked flag and a breach object; unknown states
    // fall through to those checks.
    val status = when (text(flatten, "state")) {
        "running" -> text.tr("平仓中", "Flattening")
        "completed" -> text.tr("已平仓 · 当日锁定", "Flattened · locked today")
        "interrupted", "incomplete", "cancelled", "failed" -> text.tr("平仓未完成 · 请核对", "Flatten incomplete · review")
        else -> when {
            flag(state, "locked") -> text.tr("当日锁定", "Locked today")
            state["breach"] is JsonObject -> text.tr("已触及 · 仅提醒", "Reached · alert only")
            else -> ""
        }
    }
    // The status goes on a second line only when one was chosen.
    return bounds + " · " + mode + if (status.isNotEmpty()) "\n" + status else ""
}

/**
 * With password set and no saved token, the dialog opens only if passwordLoginDialog returns one;
 * otherwise ConnectionLogin is sent with the row's id payload.
 */
private fun connectionPageLoginAction(password: Boolean, open: (SetupDialog) -> Unit, run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject?) {
    withRow(actionable) { row ->
        if (password && !flag(row, "tokenSaved")) passwordLoginDialog(row)?.let { open(it) }
        else run(EngineCommand.ConnectionLogin, idPayload(row))
    }
}

private fun connectionPageLogoutAction(run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject?) {
    withRow(actionable) { row -> run(EngineCommand.ConnectionLogout, idPayload(row)) }
}

private fun connectionPageRenameAction(open: (SetupDialog) -> Unit, actionable: JsonObject?) {
    withRow(actionable) { row -> open(SetupDialog.RenameConnection(row)) }
}

private fun connectionPageForgetAction(text: UiText, report: (String) -> Unit, open: (SetupDialog) -> Unit, actionable: JsonObject?) {
    withRow(actionable) { row -> forgetLogin(row, text, report, open) }
}

private fun connectionPageRemoveAction(run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject?) {
    withRow(actionable) { row -> run(EngineCommand.ConnectionRemove, idPayload(row)) }
}

private fun connectionPageId(row: JsonObject) = text(row, "id")

private fun connectionPageLabel(row: JsonObject) = text(row, "label")

private fun connectionPageSourceName(row: JsonObject) = text(row, "sourceName")

/**
 * singleEnvironment is checked first, so such a row reads as all accounts even when live is set.
 */
private fun connectionPageScope(text: UiText, row: JsonObject) = when {
    flag(row, "singleEnvironment") -> text.tr("全部账户", "All accounts")
    flag(row, "live") -> "Live"
    else -> "Demo"
}

/*
 * Builds the cell text and the action bar for the setup page's connection table, and starts or
 * opens the folder of a leftover login. Each cell reader takes one row JsonObject and returns display text;
 * most of them read from the row's nested "status" object. The action bar enables its buttons from
 * flags that the caller passes in, and hands the selected row to the matching connectionPage…Action
 * function. The two leftover-login functions share the same scope, busy flag and reporter through
 * LoginLeftoverCardAttempt.
 */

// Cell readers for the connection table.
private fun connectionStatusCell(text: UiText, row: JsonObject): String = connectionStatus(row, text)

/**
 * Reads "accounts" from the nested "status" object, not from the row itself.
 */
private fun connectionAccountsCell(row: JsonObject): String = row.obj("status").text("accounts")

private fun connectionUserCell(row: JsonObject): String = row.obj("status").text("userName")

/**
 * Passes the raw "expiresAt" value through services.localTime, so the cell shows it in local time.
 */
private fun connectionExpiryCell(services: DesktopServices, row: JsonObject): String =
    services.localTime(row.obj("status").text("expiresAt"))

// Password logins show whether a token is stored; browser logins show whether the session is remembered.
private fun connectionLoginCell(text: UiText, row: JsonObject): String =
    if (row.text("login") == "password") {
        // A password login with no saved token shows a dash, the same as a browser login that is
        // not remembered.
        if (row.flag("tokenSaved")) text.tr("已存密码", "Password") else "—"
    } else if (row.flag("loginRemembered")) {
        text.tr("已保留", "Kept")
    } else {
        "—"
    }

private fun connectionDetailCell(text: UiText, row: JsonObject): String = connectionDetail(row, text)

/** Runs [action] only when a connection row is selected. */
private fun withRow(actionable: JsonObject?, action: (JsonObject) -> Unit) {
    // A null row means nothing is selected, so the action is dropped without any message.
    if (actionable != null) {
        action(actionable)
    }
}

@Composable
private fun ConnectionActions(
    text: UiText,
    usable: Boolean,
    open: (SetupDialog) -> Unit,
    brokers: List<JsonObject>,
    password: Boolean,
    platform: String,
    rowUsable: Boolean,
    running: Set<String>,
    selected: String,
    actionable: JsonObject?,
    run: (EngineCommand, JsonObject) -> Unit,
    report: (String) -> Unit,
    settings: SetupDialog?,
) {
    Action(text.tr("添加连接", "Add connection"), "connection-add", usable, WStyle.Filled, "add") {
        open(SetupDialog.ConnectionSource(brokers))
    }
    // The login button is disabled while "connection.login:<selected>" is in running, so one
    // connection cannot start a second login. Password rows get a sign-in label naming the
    // platform instead of the browser label.
    Action(
        if (password) text.tr("登录 $platform", "Sign in to $platform") else text.tr("网页登录", "Browser login"),
        "connection-login",
        rowUsable && !running.contains("connection.login:$selected"),
        WStyle.Tonal,
        "login",
    ) {
        // The handler receives the row as given, even when it is null; withRow drops a null row.
        connectionPageLoginAction(password, open, run, actionable)
    }
    Action(text.tr("取消登录 / 退出", "Cancel / log out"), "connection-logout", rowUsable, WStyle.Text, "logout") {
        connectionPageLogoutAction(run, actionable)
    }
    Action(text.tr("重命名", "Rename"), "connection-rename", rowUsable, WStyle.Text, "edit") {
        connectionPageRenameAction(open, actionable)
    }
    Action(text.tr("清除记住的登录", "Forget saved login"), "connection-forget", rowUsable, WStyle.Text, "unlock") {
        connectionPageForgetAction(text, report, open, actionable)
    }
    // The settings button is shown only when the caller passes a settings dialog.
    if (settings != null) {
        Action(text.tr("$platform 设置", "$platform settings"), "connection-configure", rowUsable, WStyle.Text, "settings") {
            open(settings)
        }
    }
    // Remove uses WButton in icon style with bottom padding, unlike the Action buttons above it.
    WButton(
        text.tr("删除选中连接", "Remove selected connection"),
        { connectionPageRemoveAction(run, actionable) },
        Modifier.padding(bottom = 8.dp),
        WStyle.Icon,
        "delete",
        rowUsable,
        "connection-remove",
    )
}

private fun removeLoginLeftovers(
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    services: DesktopServices,
    report: (String) -> Unit,
    text: UiText,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Removing needs the invoke call and services, and the attempt wrapper gets the scope, busy
    // flag and reporter.
    LoginLeftoverCardAttempt(scope, busy, report, text) {
        cleanLoginLeftovers(invoke, services, report, text)
    }
}

private fun openLeftoverLoginFolder(
    services: DesktopServices,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    report: (String) -> Unit,
    text: UiText,
) {
    // Opening the folder needs only services, but it goes through the same attempt wrapper as removing.
    LoginLeftoverCardAttempt(scope, busy, report, text) {
        openLeftoverFolder(services)
    }
}

/*
 * Builds the account page's action buttons and the small helpers that turn one account row, a JSON
 * object, into display text. Most helpers read the row's "balance" object and pass a field name to
 * money or to a shared label helper, so they differ only in field and options. The buttons never
 * act directly: a missing selection goes to report, dialogs go through open, and engine work goes
 * through run. The offline toggle's visibility and label depend on state the caller passes in.
 */

// Action buttons of the account page; the offline toggle only appears when unsynced accounts exist.
@Composable
private fun FlowRowScope.accountActions(
    text: UiText,
    usable: Boolean,
    row: JsonObject?,
    report: (String) -> Unit,
    open: (SetupDialog) -> Unit,
    run: (EngineCommand, JsonObject) -> Unit,
    state: JsonObject,
    toggleOffline: (() -> Unit)?,
    offline: Int,
    expanded: Boolean,
) {
    // When no account is selected, the button reports a prompt instead, so AccountReview is only
    // ever built from a non-null row.
    Action(text.tr("名称备注", "Name note"), "account-alias", usable, WStyle.Tonal, "edit") {
        if (row == null) report(text.tr("请选择账户", "Select an account"))
        else open(SetupDialog.Alias(AccountReview(row)))
    }
    // Refresh ignores the selected row and always sends PositionsRefresh with an empty payload.
    Action(text.tr("刷新持仓", "Refresh positions"), "account-refresh", usable, WStyle.Tonal, "refresh") {
        run(EngineCommand.PositionsRefresh, emptyPayload)
    }
    // The limits and starting-balance helpers receive the row even when it is null, so the null
    // check happens inside them.
    Action(text.tr("日盈亏上限", "Daily P&L limits"), "account-limits", usable, WStyle.Tonal, "shield") {
        accountLimitsAction(state, report, text, open, row)
    }
    Action(text.tr("设置起始余额", "Set starting balance"), "account-starting", usable, WStyle.Text, "wallet") {
        accountStartingAction(open, row, report, text)
    }
    // This button passes true instead of usable, so it stays enabled while the others may not. It
    // is shown only when a callback exists and offline is positive. For example, with offline 3
    // and expanded true, the English label is "Hide 3 unsynced" with a chevron-up icon.
    if (toggleOffline != null && offline > 0) Action(
        if (expanded) text.tr("收起未同步账户 $offline", "Hide $offline unsynced")
        else text.tr("展开未同步账户 $offline", "Show $offline unsynced"),
        "account-offline", true, WStyle.Text, if (expanded) "chevron-up" else "chevron-down",
    ) { toggleOffline() }
}

/**
 * Gives two lines: the display name, then the raw key.
 */
private fun accountSubtitle(row: JsonObject): String = "${row.accountDisplay()}\n${row.text("key")}"

private fun syncLabel(text: UiText, row: JsonObject): String = if (row.flag("online")) text.tr("已同步", "Synced") else text.tr("未同步", "Not synced")
private fun equityLabel(row: JsonObject): String = money(row.obj("balance"), "equity")
private fun drawdownRoomText(text: UiText, row: JsonObject): String = drawdownRoomLabel(row.obj("balance"), text)
private fun drawdownDangerText(text: UiText, connected: Boolean, row: JsonObject): String = drawdownDangerLabel(row.obj("balance"), connected, text)
/**
 * The unrealized, day, today and total labels pass true as money's third argument, while the
 * equity, cash and initial-margin labels do not.
 */
private fun unrealizedLabel(row: JsonObject): String = money(row.obj("balance"), "unrealized", true)
private fun dayLabel(row: JsonObject): String = money(row.obj("balance"), "day", true)
private fun dailyLimitText(text: UiText, row: JsonObject): String = dailyLimitLabel(row, text)
private fun cashLabel(row: JsonObject): String = money(row.obj("balance"), "cash")
private fun todayLabel(row: JsonObject): String = money(row.obj("balance"), "today", true)
private fun totalLabel(row: JsonObject): String = money(row.obj("balance"), "total", true)
private fun initialMarginLabel(row: JsonObject): String = money(row.obj("balance"), "initialMargin")
private fun fundsText(text: UiText, connected: Boolean, services: DesktopServices, row: JsonObject): String = fundsLabel(row.obj("balance"), connected, text, services)
private fun positionText(text: UiText, position: JsonObject): CharSequence = "${position.text("symbol")} ${positionQuantity(position, text)}"
/**
 * Positions are joined with two spaces, and a row with no positions yields an empty string.
 */
private fun positionsText(text: UiText, row: JsonObject): String = row.rows("positions").joinToString("  ") { positionText(text, it) }

private fun keyOf(row: JsonObject): String = row.text("key")

/**
 * Runs action only with a selected row; otherwise it shows the select-an-account prompt through
 * setFeedback.
 */
private fun withRow(text: UiText, row: JsonObject?, setFeedback: (String) -> Unit, action: (JsonObject) -> Unit) {
    if (row == null) setFeedback(text.tr("请选择一个账户", "Select an account")) else action(row)
}

// Null when the field has no figure ("—"), so the caller can skip the part.
private fun ruleWithoutLineFigure(balance: JsonObject, field: String, label: String): String? {
    // A figure F with label "Limit" gives "Limit F".
    val figure = money(balance, field)
    return if (figure == "—") null else "$label $figure"
}

/**
 * Returns a semantics block for the danger indicator, so a label of "High" is announced in English
 * as "Danger High".
 */
private fun drawdownDangerDescription(text: UiText, label: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = text.tr("危险度 ", "Danger ") + label
}

/*
 * Draws one drawdown-danger table cell: a horizontal bar filled in proportion to the danger value,
 * the value as a percentage in a matching tone colour, and, in tall enough rows, a line naming
 * where the balance figure came from. The cell's descendants merge into one accessibility node
 * described by drawdownSemantics.
 */

@Composable
private fun drawdownDangerContent(text: UiText, label: String, danger: Double?, wpf: WpfTheme, balance: JsonObject, connected: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = true, properties = drawdownDangerDescription(text, label)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        if (danger == null) {
            // A null danger shows a dash, with no bar and no source line.
            WText("—", 13)
        } else {
            // The same tone key colours both the bar fill and the percentage text, so the two
            // always match.
            val tone = dangerTone(danger)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(wpf.c("OutlineVariant"))
                ) {
                    // Filled part of the bar, only drawn when there is some danger
                    if (danger > 0.0) {
                        // Danger is passed directly as the fraction of the track's width, so 0.4
                        // fills 40 percent of it.
                        Box(
                            Modifier
                                .fillMaxWidth(danger.toFloat())
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp))
                                .background(wpf.c(tone))
                        )
                    }
                }
                // The minimum width and end alignment keep percentages of different lengths lined
                // up across rows.
                WText(
                    dangerPercent(danger),
                    12,
                    tone,
                    bold = true,
                    modifier = Modifier.padding(start = 8.dp).widthIn(min = 34.dp),
                    maxLines = 1,
                    textAlign = TextAlign.End
                )
            }
            // The source line appears only when the theme's rows are at least 46 dp tall; shorter
            // rows show just the bar.
            if (wpf.tableRowHeight >= 46.dp) {
                WText(drawdownSource(balance, connected, text), 11, "OnSurfaceVariant", maxLines = 1)
            }
        }
    }
}

