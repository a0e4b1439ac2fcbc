/*
 * Builds the account page's action buttons and the small helpers that turn one account row, a JSON
 * object, into display text. Most helpers read the row's "balance" object and pass a field name to
 * money or to a shared label helper, so they differ only in field and options. The buttons never
 * act directly: a missing selection goes to report, dialogs go through open, and engine work goes
 * through run. The offline toggle's visibility and label depend on state the caller passes in.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.model.accountDisplay
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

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
private fun fundsTextAlt(text: UiText, connected: Boolean, services: DesktopServices, row: JsonObject): String = fundsLabel(row.obj("balance"), connected, text, services)

/**
 * Runs action only with a selected row; otherwise it shows the select-an-account prompt through
 * setFeedback.
 */
private fun withRow(text: UiText, row: JsonObject?, setFeedback: (String) -> Unit, action: (JsonObject) -> Unit) {
    if (row == null) setFeedback(text.tr("请选择一个账户", "Select an account")) else action(row)
}

@Composable private fun drawdownDangerContent(text: UiText, connected: Boolean, row: JsonObject) {
    DrawdownDanger(row.obj("balance"), connected, text)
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
