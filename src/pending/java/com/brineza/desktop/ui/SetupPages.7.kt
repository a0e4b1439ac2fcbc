/*
 * Builds the bilingual labels and tooltip text for an account's drawdown rule and daily limit, and
 * routes connection-row actions to engine commands or dialogs. Every value is read from engine
 * JSON through the text, flag and obj helpers, and every visible string goes through UiText.tr
 * with a Chinese and an English form. drawdownDetail supplies the tooltip wrapped around
 * DrawdownDanger's colored label. Each connection action first resolves a row through
 * connectionPageWithRow, then acts on that row.
 */
package com.brineza.desktop.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.plainDecimal
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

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

@Composable private fun DrawdownDanger(balance: JsonObject, connected: Boolean, text: UiText) {
    val wpf = LocalWpf.current
    // A missing danger value gives the muted color; otherwise the bands run 95 and up, 75 up to
    // 95, 50 up to 75, then below 50, so 80 shows the warning color.
    val danger = number(balance.obj("drawdown"), "danger")
    val label = drawdownDangerLabel(balance, connected, text)
    PlatformTooltip(drawdownDetail(balance, text)) {
        Text(label, color = when {
            danger == null -> wpf.textMuted
            danger >= 95 -> wpf.danger; danger >= 75 -> wpf.warning; danger >= 50 -> wpf.amber; else -> wpf.success },
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = tabularNumbers, softWrap = false, maxLines = 1)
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
private fun connectionPageLoginAction(password: Boolean, open: (SetupDialog) -> Unit, run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject) {
    connectionPageWithRow(actionable) { row ->
        if (password && !flag(row, "tokenSaved")) passwordLoginDialog(row)?.let { open(it) }
        else run(EngineCommand.ConnectionLogin, idPayload(row))
    }
}

private fun connectionPageLogoutAction(run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject) {
    connectionPageWithRow(actionable) { row -> run(EngineCommand.ConnectionLogout, idPayload(row)) }
}

private fun connectionPageRenameAction(open: (SetupDialog) -> Unit, actionable: JsonObject) {
    connectionPageWithRow(actionable) { row -> open(SetupDialog.RenameConnection(row)) }
}

private fun connectionPageForgetAction(text: UiText, report: (String) -> Unit, open: (SetupDialog) -> Unit, actionable: JsonObject) {
    connectionPageWithRow(actionable) { row -> forgetLogin(row, text, report, open) }
}

private fun connectionPageRemoveAction(run: (EngineCommand, JsonObject) -> Unit, actionable: JsonObject) {
    connectionPageWithRow(actionable) { row -> run(EngineCommand.ConnectionRemove, idPayload(row)) }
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
