/*
 * Builds a modal form dialog and a card of risk-limit fields from the project's themed widgets.
 * FormDialog runs a caller-supplied suspend submit action in its own coroutine scope, tracks a
 * busy flag and a terminal flag, shows failures in an error banner and decides when dismissal,
 * content and footer buttons are enabled. It also keeps at most one async cleanup callback, which
 * it receives from DialogScope content and runs on close or disposal. RiskLimitsCard is stateless:
 * it shows string values and reports edits through callbacks.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
fun FormDialog(
    title: String,
    icon: String,
    text: UiText,
    connected: Boolean,
    requiresConnection: Boolean = true,
    onDismiss: () -> Unit,
    onSubmit: (suspend () -> Unit)? = null,
    submitLabel: String? = null,
    cancelLabel: String = text.tr("取消", "Cancel").uppercase(),
    canSubmit: Boolean = true,
    submitting: MutableState<Boolean>? = null,
    width: Dp = 720.dp,
    height: Dp = 560.dp,
    closeAfterSubmit: Boolean = true,
    actions: (@Composable RowScope.(Boolean) -> Unit)? = null,
    content: @Composable ColumnScope.(Boolean) -> Unit,
) {
    val wpf = LocalWpfTheme.current
    val scope = rememberCoroutineScope()
    // A caller-supplied MutableState lets the caller both observe and drive the busy flag;
    // otherwise a locally remembered state is used.
    var submitting by (submitting ?: remember { mutableStateOf(false) })
    // The shown code only ever sets this to true, so once a dialog is stopped or closed after
    // submit, its submit button and content stay disabled.
    var terminal by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Holds at most one cleanup callback; registering a new one replaces the reference without
    // running the old one.
    val cleanupState = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Clearing after invoking means a cleanup reached through this path runs at most once.
    val unregisterCleanup: () -> Unit = {
        cleanupState.value?.invoke()
        cleanupState.value = null
    }
    // The trailing Unit gives the lambda the type () -> Unit. This lets it be used as a key in
    // remember below.
    val stopAll = {
        terminal = true
        unregisterCleanup()
        Unit
    }
    // Passed to DialogScope content. The DisposableEffect stores the cleanup immediately, and the
    // LaunchedEffect stores it again after composition. On disposal the identity check runs the
    // cleanup only if it is still the current one, so one already consumed by stopAll (now null)
    // or replaced by a newer registration is not run twice.
    val registerCleanup: (@Composable (() -> Unit) -> Unit) = { cleanup ->
        LaunchedEffect(cleanup) {
            cleanupState.value = cleanup
        }
        DisposableEffect(cleanup) {
            cleanupState.value = cleanup
            onDispose {
                if (cleanupState.value === cleanup) {
                    cleanup()
                    cleanupState.value = null
                }
            }
        }
        Unit
    }

    // Runs the submit action once; closes the dialog afterwards when asked to.
    fun submit() {
        // submitting is set synchronously before the coroutine starts, so a second click in the
        // same frame returns here instead of launching a duplicate submit.
        if (submitting || terminal) return
        submitting = true
        error = ""
        scope.launch {
            try {
                // With no onSubmit this does nothing, and the dialog still closes when
                // closeAfterSubmit is true.
                onSubmit?.invoke()
                if (closeAfterSubmit) {
                    // Marked terminal before onDismiss so the controls stay disabled even if the
                    // dialog remains on screen for a frame.
                    terminal = true
                    onDismiss()
                }
            } catch (e: Exception) {
                // The dialog stays open with the message in the banner. The finally block clears
                // submitting, so the user can retry.
                error = e.message ?: e.toString()
            } finally {
                submitting = false
            }
        }
    }

    Dialog(
        onDismissRequest = {
            if (!submitting) {
                stopAll()
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !submitting,
            dismissOnClickOutside = !submitting,
        ),
    ) {
        // Async start and finish hooks are no-ops here; the busy state comes only from submit().
        // Close goes through the same guard as onDismissRequest.
        DialogScope(
            onAsyncStart = {},
            onAsyncFinish = {},
            onClose = {
                if (!submitting) {
                    stopAll()
                    onDismiss()
                }
            },
            registerAsyncCleanup = registerCleanup,
        ) {
        BoxWithConstraints {
            // Compact mode depends on the requested height, not the window. The default 560dp is
            // not compact; 480dp is, and it tightens paddings and shrinks the icon and title.
            val compact = height < 520.dp
            val frame = RoundedCornerShape(wpf.dialogRadius)
            // The size is capped to the window. For example, width 720dp in a 600dp-wide window
            // gives min(704, 568) = 568dp. Height 560dp gives 521dp unless maxHeight − 32dp is
            // smaller.
            Column(
                Modifier
                    .width((width - 16.dp).coerceAtMost(maxWidth - 32.dp))
                    .height((height - 39.dp).coerceAtMost(maxHeight - 32.dp))
                    .then(if (wpf.md3) Modifier.shadow(Md3.level3, frame) else Modifier)
                    .background(wpf.c("DialogBackground"))
                    .border(1.dp, wpf.c("DialogBorder"), frame)
                    .testTag("dialog-frame")
                    .focusable()
                    .onPreviewKeyEvent(
                        remember(scope, stopAll, text) {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && !submitting) stopAll()
                                // Returning false leaves Escape unconsumed, so other handlers
                                // still receive it after stopAll has run.
                                false
                            }
                        },
                    ),
            ) {
                Row(
                    Modifier.padding(
                        if (compact) PaddingValues(20.dp, 14.dp, 20.dp, 12.dp) else PaddingValues(24.dp, 22.dp, 24.dp, 20.dp),
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.padding(end = 12.dp).size(if (compact) 32.dp else 40.dp)
                            .clip(RoundedCornerShape(wpf.corner(if (compact) 10.dp else 12.dp)))
                            .background(wpf.c("PrimaryContainer")),
                        contentAlignment = Alignment.Center,
                    ) {
                        WIcon(icon, if (compact) 18.dp else 20.dp, if (wpf.md3) "OnPrimaryContainer" else "Primary")
                    }
                    WText(title, if (compact) 18 else if (wpf.md3) 24 else 22, bold = true, maxLines = 2)
                }
                // For example, connected = false with requiresConnection = true gives false, so
                // the content and actions are disabled.
                val enabled = !submitting && !terminal && (connected || !requiresConnection)
                // Weight 1f lets the content take the leftover height, so the header, error banner
                // and footer stay visible.
                FitWorkspacePage(Modifier.weight(1f).fillMaxWidth(), 160.dp, contentPadding = PaddingValues(start = if (compact) 20.dp else 24.dp, end = if (compact) 20.dp else 24.dp, bottom = if (compact) 12.dp else 20.dp)) {
                    content(enabled)
                }
                // A submit error takes precedence over the disconnected notice; with neither, the
                // banner is not shown.
                val shown = error.ifEmpty {
                    if (!connected && requiresConnection) text.tr("引擎未连接，操作已停用。", "Engine disconnected; actions are disabled.") else ""
                }
                if (shown.isNotEmpty()) {
                    // The banner is capped at 80dp and scrolls, so a long exception message cannot
                    // push the footer out of the dialog.
                    Box(
                        Modifier.padding(
                            start = if (compact) 20.dp else 24.dp,
                            end = if (compact) 20.dp else 24.dp,
                            bottom = if (compact) 10.dp else 16.dp,
                        ).fillMaxWidth()
                        .clip(RoundedCornerShape(wpf.corner(10.dp)))
                        .background(wpf.c("ErrorContainer"))
                        .padding(12.dp)
                        .heightIn(max = 80.dp)
                        .verticalScroll(rememberScrollState()),
                    ) {
                        WText(shown, 12, "OnErrorContainer", modifier = Modifier.testTag("dialog-error"), lineHeight = 20.sp)
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(wpf.c("DialogFooter"))
                        .topRule(wpf.c("DialogFooterRule"))
                        .padding(
                            start = if (compact) 20.dp else 24.dp,
                            top = if (compact) 13.dp else 17.dp,
                            end = if (compact) 20.dp else 24.dp,
                            bottom = if (compact) 4.dp else 8.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    // Cancel is disabled only while submitting. It calls onDismiss directly and is
                    // not affected by the terminal flag.
                    WButton(
                        text = cancelLabel,
                        onClick = onDismiss,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = WStyle.Text,
                        enabled = !submitting,
                        minWidth = 88.dp,
                        testTag = "dialog-cancel",
                    )
                    // Extra footer actions receive the same enabled flag as the content.
                    actions?.invoke(this, enabled)
                    if (submitLabel != null) {
                        // Unlike the content's enabled flag, this button also requires canSubmit;
                        // while busy, its label changes to a working text.
                        WButton(
                            text = if (submitting) text.tr("处理中…", "Working…") else submitLabel,
                            onClick = remember(scope, onSubmit, closeAfterSubmit, onDismiss, text) {
                                {
                                    submit()
                                }
                            },
                            modifier = Modifier.padding(bottom = 8.dp),
                            style = WStyle.Filled,
                            enabled = canSubmit && !submitting && !terminal && (connected || !requiresConnection),
                            minWidth = 112.dp,
                            testTag = "dialog-submit",
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * Each field shows a caller-owned string and reports edits through its callback, so parsing and
 * validating the numbers is the caller's job. The enabled flag applies to every field and the
 * switch.
 */
@Composable
fun RiskLimitsCard(
    maxLoss: String,
    dailyLoss: String,
    maxDrawdown: String,
    minCashBalance: String,
    maxContracts: String,
    closeAll: Boolean,
    onMaxLossChange: (String) -> Unit,
    onDailyLossChange: (String) -> Unit,
    onMaxDrawdownChange: (String) -> Unit,
    onMinCashBalanceChange: (String) -> Unit,
    onMaxContractsChange: (String) -> Unit,
    onCloseAllChange: (Boolean) -> Unit,
    text: UiText,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    WCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WText(text.tr("风控规则", "Risk limits"), 14, bold = true, modifier = Modifier.weight(1f))
            WChip(text.tr("可编辑 $9", "$9 editable"), "Success")
        }
        WSpacing(12.dp)
        TextFieldLine(maxLoss, onMaxLossChange, text.tr("最大亏损预设", "Max loss preset"), modifier = Modifier.testTag("risk-max-loss"), enabled = enabled)
        TextFieldLine(dailyLoss, onDailyLossChange, text.tr("每日亏损限制", "Daily loss limit"), modifier = Modifier.testTag("risk-daily-loss"), enabled = enabled)
        TextFieldLine(maxDrawdown, onMaxDrawdownChange, text.tr("最大回撤限制", "Max drawdown limit"), modifier = Modifier.testTag("risk-max-drawdown"), enabled = enabled)
        TextFieldLine(minCashBalance, onMinCashBalanceChange, text.tr("最低账户余额", "Min cash balance"), modifier = Modifier.testTag("risk-min-cash"), enabled = enabled)
        // The pattern allows zero to four digits, so an empty value or "1234" matches, while
        // "12345" or "-1" does not.
        TextFieldLine(maxContracts, onMaxContractsChange, text.tr("最大合约数限制", "Max contracts"), regex = Regex("^\\d{0,4}\$"), modifier = Modifier.testTag("risk-max-contracts"), enabled = enabled)
        // The close-all switch uses the same enabled flag as the text fields and reports changes
        // through onCloseAllChange.
        FormSwitch(closeAll, onCloseAllChange, text.tr("到达阈值时全部平仓", "Close all at threshold"), text.tr("", ""), testTag = "risk-close-all", enabled = enabled)
    }
}
