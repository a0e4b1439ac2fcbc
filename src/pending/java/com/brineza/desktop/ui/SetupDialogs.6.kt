/*
 * Builds the setup dialogs for daily profit and loss limits and for broker connections.
 * DailyLimitEditor copies the account's dailyLimit rule into local edit state once. It wraps a
 * FormDialog whose submit sends AccountDailyLimit with the edited values. When the rule has any
 * key starting with "auto", it also offers a clear action. The top-level helpers turn broker and
 * connection JSON rows into SetupDialog variants. connectionSourceChoices only lists brokers that
 * newConnectionDialog can open, so the two functions must stay in step.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Composable
private fun DailyLimitEditor(
    review: AccountReview,
    text: UiText,
    connected: Boolean,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    dismiss: () -> Unit,
    stop: suspend () -> Unit,
) {
    // The rule is read again on every recomposition, but the fields below are seeded inside
    // remember, so a later change to review does not reset what the user has typed.
    val rule = review.account.obj("dailyLimit").obj("rule")
    val scope = rememberCoroutineScope()
    val profit = remember { mutableStateOf(rule.text("profitTarget")) }
    val loss = remember { mutableStateOf(rule.text("lossLimit")) }
    // An empty or missing mode falls back to "flatten", so the selector always starts on a known
    // choice.
    val mode = remember { mutableStateOf(rule.text("mode").ifEmpty { "flatten" }) }
    val note = remember { mutableStateOf("") }
    // While a clear request is running, this stays true and disables the clear button, so the
    // request cannot be launched twice.
    val clearing = remember { mutableStateOf(false) }
    val report = LocalReport.current
    FormDialog(
        text.tr("日盈亏上限", "Daily profit/loss limits"),
        text,
        text.tr("保存上限", "Save limits"),
        false,
        connected,
        dismiss,
        {
            // Profit and loss go out exactly as typed; nothing in this dialog parses or checks
            // them as numbers.
            invoke(
                EngineCommand.AccountDailyLimit,
                review.dailyLimits(profit.value, loss.value, mode.value, note.value),
            )
        },
        stop,
        icon = "shield",
        width = 760.dp,
        height = if (review.live) 700.dp else 620.dp,
        leading = {
            if (review.account.obj("dailyLimit").obj("rule").keys.any { it.startsWith("auto") }) {
                // The button appears only when some rule key starts with "auto", and that check
                // reads the account afresh rather than using rule.
                OutlinedButton(
                    onClick = {
                        clearing.value = true
                        scope.launch {
                            try {
                                // The dialog closes only for a non-null reply. A thrown error
                                // shows a message and leaves the dialog open. In both cases
                                // finally re-enables the button.
                                if (invoke(EngineCommand.AccountDailyLimitClear, review.snapshot) != null) {
                                    dismiss()
                                }
                            } catch (e: Throwable) {
                                report(text.tr("当前无法清除上限。", "Unable to clear these limits now."))
                            } finally {
                                clearing.value = false
                            }
                        }
                    },
                    enabled = connected && !clearing.value,
                ) { Text(text.tr("清除规则", "Clear rule")) }
            }
        },
    ) {
        // The note starts hidden. Hiding it only stops drawing the field: note keeps its text and
        // is still submitted.
        val noteVisible = remember { mutableStateOf(false) }
        // A live account shows a paper-account heading and explanation; any other account shows
        // the reverse copy rule and its targets.
        if (review.live) {
            Text(
                text.tr("正式仿真账户", "Connected paper account"),
                color = Color(0xFF16A34A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text.tr("这会直接根据实时数据和每日高低价在本机更新日盈亏限制，不消耗试验模式额度。", "Monitor from the connected live quote and local daily high/low without using the rehearsal runtime."),
                color = Color(0xFF4B5563),
                fontSize = 15.sp,
            )
        } else {
            Text(
                text.tr("反向跟单规则", "Reverse copy rule"),
                color = Color(0xFF7C3AED),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Each copy target gets its own line, built by filling the alias and rule into the
            // translated template.
            review.copyTargets.forEach { target ->
                Text(
                    text.interpolate(
                        text.tr(
                            "{alias}：{rule}",
                            "{alias}: {rule}",
                        ),
                        mapOf("alias" to target.alias, "rule" to target.rule),
                    ),
                    color = Color(0xFF4B5563),
                    fontSize = 15.sp,
                )
            }
        }
        // The field labels also depend on review.live, to match the wording of the heading above.
        FieldLabel(
            if (review.live) {
                text.tr("当日收益达到后完整平仓", "Full close at profit target")
            } else {
                text.tr("主账户盈利目标", "Primary profit target")
            },
        )
        // The placeholder is only a hint; if the field is left empty, an empty string is
        // submitted.
        OutlinedTextField(
            value = profit.value,
            onValueChange = { profit.value = it },
            placeholder = { Text("100") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        FieldLabel(
            if (review.live) {
                text.tr("当日亏损达到后完整平仓", "Full close at loss limit")
            } else {
                text.tr("主账户亏损上限", "Primary loss limit")
            },
        )
        OutlinedTextField(
            value = loss.value,
            onValueChange = { loss.value = it },
            placeholder = { Text("50") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Live accounts get no mode selector, but mode still holds its seeded value and is sent on
        // save.
        if (!review.live) {
            FieldLabel(text.tr("达到上限时", "When a limit is reached"))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label of the first choice comes from review.limitMode. Only this selector
                // gets the fixed 52dp height and row weight.
                Choice("flatten", review.limitMode)
                    .Selector(
                        value = mode.value,
                        onChange = { mode.value = it },
                        compact = true,
                        modifier = Modifier.height(52.dp).weight(1f),
                    )
                Choice("pause", text.tr("仅暂停当前日后续交易", "Stop only for this trade day"))
                    .Selector(
                        value = mode.value,
                        onChange = { mode.value = it },
                        compact = true,
                    )
            }
        } else {
            Text(
                text.tr("开启后会在连接中的仿真账户达到盈利目标或亏损上限时自动平仓。", "When enabled, the connected paper account is closed automatically at either limit."),
                color = Color(0xFF4B5563),
                fontSize = 15.sp,
            )
        }
        // The button text follows the current visibility, so it always names the action a click
        // will take.
        TextButton({ noteVisible.value = !noteVisible.value }) {
            Text(
                text.tr(
                    "${if (noteVisible.value) "隐藏" else "显示"}备注",
                    "${if (noteVisible.value) "Hide" else "Show"} note",
                ),
            )
        }
        if (noteVisible.value) {
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                label = { Text(text.tr("备注", "Note")) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * A broker is kept only if listedUnder is empty and its id has a new-connection dialog. For
 * example, id "rithmic" with an empty listedUnder is kept, while id "rithmic" with listedUnder "x"
 * is dropped.
 */
fun connectionSourceChoices(brokers: List<JsonObject>): List<Choice> =
    brokers.mapNotNull { broker ->
        val identifier = broker.text("id")
        if (broker.text("listedUnder").isEmpty() && newConnectionDialog(identifier) != null) {
            Choice(identifier, broker.text("label"))
        } else {
            null
        }
    }

/**
 * "tradovate" always returns the same AddConnection value, while "rithmic" builds a new
 * RithmicConnection with no row. Any other id returns null.
 */
fun newConnectionDialog(source: String): SetupDialog? =
    when (source) {
        "tradovate" -> SetupDialog.AddConnection
        "rithmic" -> SetupDialog.RithmicConnection()
        else -> null
    }

/**
 * Only rows whose source is "rithmic" have a settings dialog, and it is seeded with the whole row.
 */
fun connectionSettingsDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") SetupDialog.RithmicConnection(row) else null

fun passwordLoginDialog(row: JsonObject): SetupDialog? =
    if (row.text("source") == "rithmic") {
        // The login dialog is filled from the row's id, its label and the user inside the nested
        // rithmic object.
        SetupDialog.RithmicLogin(
            row.text("id"),
            row.text("label"),
            row.obj("rithmic").text("user"),
        )
    } else {
        null
    }
