/*
 * Provides labelled form controls for the desktop UI and composition locals that supply app-wide
 * callbacks and settings, each with a harmless default so screens work without a provider. The
 * controls are driven from outside: the caller passes the current value and gets changes through
 * onChange. TextInput keeps only its own cursor and selection state. rememberInitialFocus returns
 * a FocusRequester that the caller must attach to a control, such as through TextInput's focus
 * parameter, so that the control takes focus when it first appears.
 *
 * Beside them stand the blocks that dialogs and pages share. FormDialog runs its suspend submit
 * in a coroutine tied to the composition; a failure shows in the dialog's banner (an engine
 * failure through engineMessage) and the dialog stays open, and some engine codes end it for
 * good. TextDialog shows read-only text. FitWorkspacePage measures its content against the
 * visible height and scrolls once the content's floors no longer fit. DataTable is the shared
 * record table: frozen and virtualized scrolling columns, selection by click, opening by
 * double-click, and a record-details dialog when nothing opens the row.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.VerticalAlignmentLine
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.displayText
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Width kept clear at the end edge for a scrollbar: the thumb plus the 3 dp the scrollbar
 * functions add on each side. Also added to the bottom padding of a scrolling page.
 */
val ScrollBarWidth = 12.dp

/**
 * Defaults to a callback that ignores the message, so reporting is silently dropped unless a
 * provider is set.
 */
val LocalReport = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Defaults to a suspend function that returns at once without doing anything.
 */
val LocalStopAll = staticCompositionLocalOf<suspend () -> Unit> { {} }

val LocalPageWidth = staticCompositionLocalOf { 1008.dp }

/**
 * Built once at file level, so every details view reuses one configured Json instead of creating
 * one on each recomposition.
 */
private val PrettyJson = Json { prettyPrint = true }

/**
 * Screens read the text language from here and get "zh" when no provider sets one.
 */
val LocalTextLanguage = staticCompositionLocalOf { "zh" }

@Composable
fun TextInput(
    label: String,
    value: String,
    tag: String,
    enabled: Boolean = true,
    maxLength: Int = 160,
    focus: FocusRequester? = null,
    selectAll: Boolean = false,
    onChange: (String) -> Unit
) {
    val wpf = LocalWpf.current
    val text = UiText(LocalTextLanguage.current)
    val shape = RoundedCornerShape(wpf.corner(wpf.inputRadius))
    WLabel(label, Modifier.fillMaxWidth()) {
        // Optionally start with the whole text selected
        var field by remember {
            mutableStateOf(TextFieldValue(value, if (selectAll) TextRange(0, value.length) else TextRange(value.length)))
        }
        // Takes the caller's value as the source of truth while keeping the local selection, so
        // outside edits such as the clear button still appear.
        val current = if (field.text == value) field else field.copy(text = value)
        BasicTextField(current, { v ->
            val next = v.text.take(maxLength)
            field = v.copy(text = next)
            onChange(next)
        }, Modifier
            .fillMaxWidth()
            .height(wpf.controlHeight)
            .background(wpf.c("FieldBackground"), shape)
            .border(1.dp, if (enabled) wpf.c("FieldBorder") else wpf.disabledContent, shape)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .semantics {
                contentDescription = label
                testTag = tag
            }, singleLine = true, textStyle = TextStyle(if (enabled) wpf.c("OnSurface") else wpf.disabledContent, 14.sp), enabled = enabled, keyboardActions = KeyboardActions(), cursorBrush = SolidColor(wpf.c("Primary")), decorationBox = { inner ->
            Row(Modifier.fillMaxSize().padding(start = 12.dp, end = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { inner() }
                // Clearing only calls onChange(""), and the field shows empty once the caller
                // passes "" back as value.
                WButton(text.tr("清空", "Clear"), { onChange("") }, style = WStyle.Text, enabled = enabled, tag = "$tag:clear", height = 34.dp, contentPadding = PaddingValues(horizontal = 9.dp))
            }
        })
    }
}

@Composable
fun rememberInitialFocus(): FocusRequester {
    val requester = remember state@ { FocusRequester() }
    LaunchedEffect(requester) {
        // requestFocus throws if the requester is not attached to any control, so a failure is
        // ignored and no focus is taken.
        runCatching { requester.requestFocus() }
    }
    return requester
}

@Composable
fun ChoiceInput(
    label: String,
    value: String,
    choices: List<Choice>,
    tag: String,
    enabled: Boolean = true,
    onChange: (String) -> Unit
) {
    WLabel(label, Modifier.fillMaxWidth()) {
        // The tag goes on the segmented control itself, while the label is set as its
        // accessibility description.
        WSegmentedControl(value, choices, onChange, modifier = Modifier.testTag(tag).semantics {
            contentDescription = label
        }, enabled = enabled, height = LocalWpf.current.controlHeight)
    }
}

@Composable
fun CheckInput(
    label: String,
    checked: Boolean,
    tag: String,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    WCheckBox(label, checked, onChange, Modifier.fillMaxWidth(), enabled = enabled, tag = tag)
}

/**
 * A modal form dialog whose submit runs onSubmit in a coroutine tied to the composition, keeping
 * submitting, terminal and error state in remembered holders. A changed submitRequest can also
 * start a submit from outside. stopAll, when given, runs on Ctrl+Shift+X inside the dialog.
 */
@Composable
fun FormDialog(
    title: String,
    text: UiText,
    submitLabel: String? = text.tr("保存", "Save"),
    canSubmit: Boolean = true,
    connected: Boolean,
    onDismiss: () -> Unit,
    onSubmit: suspend () -> Unit,
    stopAll: (suspend () -> Unit)? = LocalStopAll.current,
    closeAfterSubmit: Boolean = true,
    cancelLabel: String? = text.tr("取消", "Cancel"),
    requiresConnection: Boolean = true,
    icon: String? = "edit",
    width: Dp = 680.dp,
    height: Dp = 420.dp,
    actions: (@Composable RowScope.(Boolean) -> Unit)? = null,
    submitRequest: Long = 0L,
    content: @Composable ColumnScope.(Boolean) -> Unit,
) {
    val submitting = remember { mutableStateOf(false) }
    val terminal = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val theme = LocalWpf.current
    // Submitting is allowed only when canSubmit holds and the form is either connected or does not
    // need a connection.
    val canRun = canSubmit && (connected || !requiresConnection)

    // An external submit request (a positive, changed value) triggers a submit.
    LaunchedEffect(submitRequest) {
        // The effect is keyed on submitRequest, so the same value does not submit again, the
        // default 0 never submits, and neither does a form with no submit label.
        if (submitRequest > 0L && canRun && submitLabel != null) {
            formDialogSubmit(scope, submitting, terminal, onSubmit, closeAfterSubmit, onDismiss, text, error)
        }
    }

    // Dismiss requests from the dialog are ignored while a submit is running.
    val requestDismiss = remember(onDismiss) {
        { if (!submitting.value) onDismiss() }
    }

    Dialog(
        onDismissRequest = requestDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        formDialogContent(height,width,theme,scope,stopAll,text,error,connected,requiresConnection,title,icon,submitting,terminal,content,cancelLabel,onDismiss,actions,submitLabel,onSubmit,closeAfterSubmit,canSubmit)
    }
}

// Centers the dialog card inside the full window area.
@Composable
private fun formDialogContent(
    height: Dp,
    width: Dp,
    wpf: WpfTheme,
    scope: CoroutineScope,
    stopAll: (suspend () -> Unit)?,
    text: UiText,
    errorState: MutableState<String>,
    connected: Boolean,
    requiresConnection: Boolean,
    title: String,
    icon: String?,
    submittingState: MutableState<Boolean>,
    terminalState: MutableState<Boolean>,
    content: @Composable ColumnScope.(Boolean) -> Unit,
    cancelLabel: String?,
    onDismiss: () -> Unit,
    actions: (@Composable RowScope.(Boolean) -> Unit)?,
    submitLabel: String?,
    onSubmit: suspend () -> Unit,
    closeAfterSubmit: Boolean,
    canSubmit: Boolean,
) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        formDialogBody(height, width, wpf, scope, stopAll, text, errorState, connected, requiresConnection, title, icon, submittingState, terminalState, content, cancelLabel, onDismiss, actions, submitLabel, onSubmit, closeAfterSubmit, canSubmit)
    }
}

/**
 * The dialog card: a header with the icon and title, the content over the leftover height, an
 * error banner and the footer buttons.
 */
@Composable
private fun BoxWithConstraintsScope.formDialogBody(
    height: Dp,
    width: Dp,
    wpf: WpfTheme,
    scope: CoroutineScope,
    stopAll: (suspend () -> Unit)?,
    text: UiText,
    errorState: MutableState<String>,
    connected: Boolean,
    requiresConnection: Boolean,
    title: String,
    icon: String?,
    submittingState: MutableState<Boolean>,
    terminalState: MutableState<Boolean>,
    content: @Composable ColumnScope.(Boolean) -> Unit,
    cancelLabel: String?,
    onDismiss: () -> Unit,
    actions: (@Composable RowScope.(Boolean) -> Unit)?,
    submitLabel: String?,
    onSubmit: suspend () -> Unit,
    closeAfterSubmit: Boolean,
    canSubmit: Boolean,
) {
    val submitting by submittingState
    val terminal by terminalState
    val error by errorState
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
            .then(if (wpf.md3) Modifier.shadow(Md3.Level3, frame) else Modifier)
            .clip(frame)
            .background(wpf.c("DialogBackground"))
            .border(1.dp, wpf.c("DialogBorder"), frame)
            .testTag("dialog-frame")
            .focusable()
            .onPreviewKeyEvent(
                remember(scope, stopAll, text) {
                    if (stopAll == null) { _: KeyEvent -> false } else FormDialogKeyHandler(scope, stopAll, text, errorState)
                },
            ),
    ) {
        Row(
            Modifier.padding(
                if (compact) PaddingValues(20.dp, 14.dp, 20.dp, 12.dp) else PaddingValues(24.dp, 22.dp, 24.dp, 20.dp),
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Box(
                    Modifier.padding(end = 12.dp).size(if (compact) 32.dp else 40.dp)
                        .clip(RoundedCornerShape(wpf.corner(if (compact) 10.dp else 12.dp)))
                        .background(wpf.c("PrimaryContainer")),
                    contentAlignment = Alignment.Center,
                ) {
                    WIcon(icon, if (compact) 18.dp else 20.dp, if (wpf.md3) "OnPrimaryContainer" else "Primary")
                }
            }
            WText(title, if (compact) 18 else if (wpf.md3) 24 else 22, bold = true, maxLines = 2)
        }
        // For example, connected = false with requiresConnection = true gives false, so
        // the content and actions are disabled.
        val enabled = !submitting && !terminal && (connected || !requiresConnection)
        // Weight 1f lets the content take the leftover height, so the header, error banner
        // and footer stay visible.
        FitWorkspacePage(Modifier.weight(1f).fillMaxWidth(), 160.dp, padding = PaddingValues(start = if (compact) 20.dp else 24.dp, end = if (compact) 20.dp else 24.dp, bottom = if (compact) 12.dp else 20.dp)) {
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
            if (cancelLabel != null) {
                WButton(
                    text = cancelLabel,
                    onClick = onDismiss,
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = WStyle.Text,
                    enabled = !submitting,
                    minWidth = 88.dp,
                    tag = "dialog-cancel",
                )
            }
            // Extra footer actions receive the same enabled flag as the content.
            actions?.invoke(this, enabled)
            if (submitLabel != null) {
                // Unlike the content's enabled flag, this button also requires canSubmit;
                // while busy, its label changes to a working text.
                WButton(
                    text = if (submitting) text.tr("处理中…", "Working…") else submitLabel,
                    onClick = remember(scope, onSubmit, closeAfterSubmit, onDismiss, text) {
                        {
                            formDialogSubmit(scope, submittingState, terminalState, onSubmit, closeAfterSubmit, onDismiss, text, errorState)
                        }
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = WStyle.Filled,
                    enabled = canSubmit && !submitting && !terminal && (connected || !requiresConnection),
                    minWidth = 112.dp,
                    tag = "dialog-submit",
                )
            }
        }
    }
}

/**
 * Every read and write goes through MutableState.value, so composables that read these values
 * recompose when a launcher changes them.
 */
private fun readError(value: MutableState<String>): String = value.value

private fun writeError(value: MutableState<String>, next: String) {
    value.value = next
}

private fun readSubmitting(value: MutableState<Boolean>): Boolean = value.value

private fun writeSubmitting(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private fun readTerminal(value: MutableState<Boolean>): Boolean = value.value

private fun writeTerminal(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private fun formDialogSubmit(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    terminalState: MutableState<Boolean>,
    onSubmit: suspend () -> Unit,
    closeAfterSubmit: Boolean,
    onDismiss: () -> Unit,
    text: UiText,
    errorState: MutableState<String>,
) {
    // The call returns without launching anything when the submitting flag or the terminal flag is
    // already set.
    if (readSubmitting(submittingState) || readTerminal(terminalState)) {
        return
    }
    // Set before the coroutine starts, so a second click in the same frame returns above instead
    // of launching a duplicate submit.
    writeSubmitting(submittingState, true)
    scope.launch {
        // Clearing the error at the start of a retry keeps the last failure's message from staying
        // on screen while the new attempt runs.
        writeError(errorState, "")
        try {
            onSubmit()
            // The dismiss happens only after onSubmit returns normally. Any exception skips it, so
            // the dialog stays open to show the error.
            if (closeAfterSubmit) {
                onDismiss()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error. The finally block still
            // resets the submitting flag.
            throw e
        } catch (e: InputProblem) {
            // An input problem carries a Chinese and an English message; tr picks one for the
            // current language. It never sets the terminal flag, so the user can fix the input and
            // submit again.
            writeError(errorState, text.tr(e.zh, e.en))
        } catch (e: Exception) {
            // A non-engine exception gets an empty code, so it can never match the terminal codes
            // below.
            val code = (e as? EngineException)?.code ?: ""
            // These engine failures leave the dialog unable to submit again.
            writeTerminal(terminalState, code in setOf("OUTCOME_UNCONFIRMED", "ENGINE_DISCONNECTED", "STALE_CONFIGURATION", "ACCOUNT_IDENTITY_CHANGED"))
            writeError(errorState, engineMessage(code, e.message ?: "", text.language))
        } finally {
            // The reset runs on success, failure and cancellation alike, so submitting is possible
            // again unless the terminal flag was set.
            writeSubmitting(submittingState, false)
        }
    }
}

private fun formDialogStop(
    scope: CoroutineScope,
    stopAll: suspend () -> Unit,
    text: UiText,
    errorState: MutableState<String>,
) {
    // Unlike submit, stop checks neither flag, so it still runs after a terminal failure. A
    // successful stop leaves any earlier error message in place.
    scope.launch {
        try {
            stopAll()
        } catch (e: Exception) {
            val code = (e as? EngineException)?.code ?: ""
            writeError(errorState, engineMessage(code, e.message ?: "", text.language))
        }
    }
}

// Ctrl+Shift+X stops everything from inside the dialog.
internal class FormDialogKeyHandler(
    private val scope: CoroutineScope,
    private val stopAll: suspend () -> Unit,
    private val text: UiText,
    private val errorState: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type != KeyEventType.KeyDown) {
            // Key-up and other event types are never consumed.
            false
        } else {
            val ctrlPressed = event.isCtrlPressed
            val shiftPressed = event.isShiftPressed
            val stopShortcut = event.key == Key.X && ctrlPressed && shiftPressed
            // Returns true only for the combination, after starting the stop.
            stopShortcut.also { handled ->
                if (handled) formDialogStop(scope, stopAll, text, errorState)
            }
        }
}

@Composable fun TextDialog(
    title: String,
    value: String,
    text: UiText,
    dismiss: () -> Unit
) {
    // The submit does nothing and there is no cancel button, so the dialog's one button only
    // closes it.
    FormDialog(
        title = title,
        text = text,
        submitLabel = text.tr("关闭", "Close"),
        connected = true,
        onDismiss = dismiss,
        onSubmit = {},
        cancelLabel = null,
        requiresConnection = false,
        icon = "info",
        width = 860.dp,
        height = 560.dp,
    ) {
        textDialogValueField(value)
    }
}

@Composable
private fun ColumnScope.textDialogValueField(value: String) {
    // weight(1f) lets the text area take the column height left after its siblings, so a long
    // value scrolls inside the dialog rather than growing it.
    WTextArea(value, modifier = Modifier.weight(1f).fillMaxWidth(), tag = "text-dialog-value")
}

// A lineHeight of 0 leaves the line height unspecified.
@Composable fun DialogText(
    value: String,
    size: Int = 14,
    color: String = "OnSurface",
    lineHeight: Int = 0,
    modifier: Modifier = Modifier,
    bold: Boolean = false
) = WText(value, size, color, bold, modifier, lineHeight = if (lineHeight > 0) lineHeight.sp else TextUnit.Unspecified)

/**
 * Appends a FitFloor element wrapping the floor function to this modifier chain.
 */
fun Modifier.fitFloor(floor: (Dp) -> Dp): Modifier = this.then(FitFloor(floor))

/**
 * A page that measures its content against the height it is given: children with a weight share
 * what the others leave, never less than their floors, and the page scrolls once the floors no
 * longer fit. floorFor, when given, replaces floor and receives the width beside the scrollbar.
 */
@Composable fun FitWorkspacePage(
    modifier: Modifier = Modifier,
    floor: Dp = 240.dp,
    floorFor: ((Dp) -> Dp)? = null,
    pageKey: Any? = null,
    padding: PaddingValues = PaddingValues(0.dp),
    content: @Composable FitColumnScope.() -> Unit
) {
    // Remembered outside BoxWithConstraints, so the position survives a change of size; a new
    // pageKey starts again at the top.
    val scroll = remember(pageKey) { ScrollState(0) }
    BoxWithConstraints(modifier.fillMaxSize()) {
        fitWorkspaceContent(scroll, padding, floor, floorFor, content)
    }
}

/**
 * Body of the fit-to-viewport page: a vertically scrollable box whose single
 * [Layout] is measured against the available viewport height, never less than
 * the minimum given by [floorFor] (or [floor] when it is absent).
 */
@Composable
private fun BoxWithConstraintsScope.fitWorkspaceContent(
    scroll: ScrollState,
    padding: PaddingValues,
    floor: Dp,
    floorFor: ((Dp) -> Dp)?,
    content: @Composable FitColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val topPad = padding.calculateTopPadding()
    val bottomPad = padding.calculateBottomPadding()
    val paddingPx = with(density) { (topPad + bottomPad).roundToPx() }
    // Example: maxHeight 800 px with 24 px top and bottom padding at density 1 gives 752;
    // coerceAtLeast keeps the result at 0 when the padding exceeds the height.
    val viewportPx = (constraints.maxHeight - paddingPx).coerceAtLeast(0)
    // The gutter is always excluded here, so the minimum does not depend on whether the scrollbar
    // is currently shown.
    val floorRefWidth = maxWidth - ScrollBarWidth
    val floorPx = with(density) { (if (floorFor != null) floorFor(floorRefWidth) else floor).roundToPx() }

    // Order matters: end padding outside verticalScroll keeps the gutter fixed, while the inner
    // padding scrolls with the content.
    Box(
        modifier = Modifier.fillMaxSize()
            .padding(end = if (scroll.maxValue > 0) ScrollBarWidth else 0.dp)
            .verticalScroll(scroll)
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reuse the policy until the viewport or minimum height changes.
        val policy = remember(viewportPx, floorPx) {
            FitWorkspaceMeasurePolicy(viewportPx, floorPx)
        }
        Layout(content = { FitColumnScope.content() }, measurePolicy = policy)
    }
    if (scroll.maxValue > 0) {
        // Scrollbar pinned to the right edge, full height.
        PlatformVerticalScrollbar(
            state = scroll,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * The receiver of a FitWorkspacePage's content. It is a ColumnScope, so pages written against
 * ColumnScope run in it unchanged; weight and align store FitData for FitWorkspaceMeasurePolicy.
 */
object FitColumnScope : ColumnScope {
    override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = this.then(FitWeight(weight, fill))

    override fun Modifier.align(alignment: Alignment.Horizontal): Modifier = this.then(FitAlign(alignment))

    // The fitted column places its children at their alignment only, so alignment lines are
    // ignored.
    override fun Modifier.alignBy(alignmentLine: VerticalAlignmentLine): Modifier = this

    override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier = this
}

/*
 * Mutable layout data kept for each child, which the parent-data modifiers create or update in
 * place.
 */
private class FitData(
    var weight: Float = 0f,
    var fill: Boolean = true,
    var align: Alignment.Horizontal? = null,
    var floor: ((Dp) -> Dp)? = null,
)

/** 把 floor 写进父数据 FitData（没有则新建一个）。 */
private class FitFloor(val floor: (Dp) -> Dp) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any {
        // Reuses any FitData already in the chain, so the weight, fill and align values set by
        // other modifiers are kept.
        val data = parentData as? FitData ?: FitData()
        data.floor = floor
        return data
    }
}

private class FitAlign(val alignment: Alignment.Horizontal) : ParentDataModifier {
    /**
     * Reuses FitData that an earlier modifier set, or else creates one, then overwrites its align.
     */
    override fun Density.modifyParentData(parentData: Any?): Any = ((parentData as? FitData) ?: FitData()).also { it.align = alignment }
}

private class FitWeight(
    val weight: Float,
    val fill: Boolean,
) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any {
        // Only weight and fill are replaced. Any floor or align already set on the same FitData
        // stays as it was.
        val data = parentData as? FitData ?: FitData()
        data.weight = weight
        data.fill = fill
        return data
    }
}

/*
 * Stacks children in one column at the parent's maximum width. Children without a positive weight
 * are measured first. The viewport height they leave is split among weighted children by weight,
 * and each weighted child keeps at least minimum or its own floor. Children are then placed top to
 * bottom in their given order.
 */
private class FitWorkspaceMeasurePolicy(
    private val viewport: Int,
    private val minimum: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        children: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth

        // A child is weighted only when its weight is above zero; missing FitData counts as zero.
        val weightedGroup = children.filter { child ->
            val fit = child.data
            fit?.weight ?: 0f > 0f
        }
        val fixedGroup = children - weightedGroup.toSet()

        val fixedPlaceable = fixedGroup.associateWith { child ->
            child.measure(Constraints(maxWidth = width))
        }

        val totalWeight = weightedGroup.sumOf { child ->
            val fit = child.data
            fit!!.weight.toDouble()
        }.takeIf { sum ->
            sum > 0.0
        } ?: 1.0

        // Goes negative when fixed children are taller than viewport, and the max below then wins.
        val grossHeight = viewport - fixedPlaceable.values.sumOf { placeable -> placeable.height }

        fun floorOf(child: Measurable): Int {
            val fit = child.data
            // The floor gets the width in Dp; with no floor the result is 0 px.
            return fit!!.floor?.invoke(width.toDp())?.roundToPx() ?: 0
        }

        // Weighted children share what the fixed ones leave, but never less than their floors combined.
        val stableHeight = max(
            grossHeight,
            weightedGroup.sumOf { child ->
                max(minimum, floorOf(child))
            },
        )

        val weightedPlaceable = weightedGroup.associateWith { child ->
            val floor = floorOf(child)
            val fit = child.data
            // With stableHeight 600, weights 1 and 2 and totalWeight 3, the shares are 200 and 400
            // before the floor check.
            val share = (stableHeight * fit!!.weight / totalWeight).toInt()
                .coerceAtLeast(max(minimum, floor))

            // With fill the child gets exactly share px; otherwise it may be shorter.
            child.measure(
                if (fit.fill) Constraints.fixed(width, share)
                else Constraints(0, width, 0, share),
            )
        }

        // Every child sits in exactly one map, so the lookup keeps the original order.
        val ordered = children.map { child -> child to (fixedPlaceable[child] ?: weightedPlaceable.getValue(child)) }
        // Can exceed viewport when floors win.
        val height = ordered.sumOf { group -> group.second.height }

        return layout(width, height) {
            var top = 0
            ordered.forEach { group ->
                val child = group.first
                val placeable = group.second

                val fit = child.data
                // With no align the child sits at x = 0.
                val align = fit?.align?.align(placeable.width, width, layoutDirection) ?: 0
                placeable.place(align, top)
                top += placeable.height
            }
        }
    }

    private val Measurable.data: FitData?
        get() = parentData as? FitData
}

/**
 * Shared record table. Columns flagged visible appear in the declared order;
 * hidden columns are simply not rendered. Rows can be selected and opened.
 * [revealToken] scrolls the viewport back to the selected row when it changes.
 *
 * [frozen] pins the leading shown columns.
 * [rowSize] picks the row height: the theme's board height for [TableRows.Board],
 * 36 dp for [TableRows.Dock], otherwise the theme's table row height.
 * [emptyText] tells what to do about an empty table; without it a generic hint shows.
 */
@Composable
fun DataTable(
    rows: List<JsonObject>,
    key: (JsonObject) -> String,
    selected: String,
    onSelect: (String) -> Unit,
    columns: List<TableColumn>,
    emptyText: String,
    tag: String,
    revealToken: Long = 0L,
    frozen: Int = 0,
    rowSize: TableRows = TableRows.Standard,
    hint: String? = null,
    onOpen: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxSize(),
    maxHeight: Dp? = null,
    surface: Boolean = true,
    clickable: Boolean = true,
) {
    val wpf = LocalWpf.current
    val text = UiText(LocalTextLanguage.current)
    val horizontal = rememberScrollState()
    // Record shown in the floating detail card, if any.
    val detailsState = remember { mutableStateOf<JsonObject?>(null) }
    var details by detailsState
    // Example: five columns with two hidden and frozen = 2 leave three shown, split into two
    // frozen and one scrolling; a frozen count above the shown count freezes all and leaves none
    // scrolling.
    val shownColumns = columns.filter { it.visible }
    val frozenColumns = shownColumns.take(frozen)
    val visibleColumns = shownColumns.drop(frozen)
    val rowHeight = when (rowSize) {
        TableRows.Board -> wpf.boardRowHeight
        TableRows.Dock -> 36.dp
        else -> wpf.tableRowHeight
    }
    // Dock rows use the smaller cell size below.
    val dock = rowSize == TableRows.Dock
    val cellSize = if (dock) 11 else 13
    val vertical = rememberLazyListState()
    // The OS double-click interval, used to tell a double-tap from two single clicks.
    val doubleClick = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // Every selection change or new [revealToken] scrolls the selected row into view.
    LaunchedEffect(selected, revealToken) {
        // A selected key matching no row, as with an empty list, yields -1 and no scroll happens.
        val i = rows.indexOfFirst { key(it) == selected }
        if (i >= 0) vertical.animateScrollToItem(i)
    }
    WCard(modifier, PaddingValues(0.dp), surface = surface) {
        // The arguments are positional, so their order must match dataTableContent's parameter
        // list exactly.
        dataTableContent(
            maxHeight, surface, dock, wpf, rowHeight, shownColumns, rows, frozenColumns, visibleColumns,
            horizontal, cellSize, tag, vertical, key, onOpen, onSelect, selected, clickable, doubleClick,
            detailsState, text, hint, emptyText
        )
    }
    // The dismiss callback clears details, which removes the card on the next recomposition.
    details?.let { record ->
        RecordDetails(record, shownColumns, text) { details = null }
    }
}

/**
 * One table record as a dialog: each shown column's title and its value, which can be selected
 * and copied, then the whole row as JSON.
 */
@Composable
private fun RecordDetails(row: JsonObject, columns: List<TableColumn>, text: UiText, dismiss: () -> Unit) {
    FormDialog(
        title = text.tr("记录详情", "Record details"),
        text = text,
        submitLabel = text.tr("关闭", "Close"),
        connected = true,
        onDismiss = dismiss,
        onSubmit = {},
        cancelLabel = null,
        requiresConnection = false,
        icon = "info",
        width = 800.dp,
        height = 640.dp,
    ) {
        columns.forEach { column ->
            recordDetailsLine(displayText(column.title))
            recordDetailsSelectable(displayText(column.value(row)))
        }
        recordDetailsRow(row)
    }
}

// Draws a line along the bottom edge.
fun Modifier.bottomRule(color: Color): Modifier = drawBehind {
    drawLine(color, Offset(0f, size.height), Offset(size.width, size.height))
}

// Draws a line along the top edge.
fun Modifier.topRule(color: Color): Modifier = drawBehind {
    drawLine(color, Offset.Zero, Offset(size.width, 0f))
}

@Composable
private fun ColumnScope.dataTableContent(
    maxHeight: Dp?,
    surface: Boolean,
    dock: Boolean,
    wpf: WpfTheme,
    rowHeight: Dp,
    shownColumns: List<TableColumn>,
    rows: List<JsonObject>,
    frozenColumns: List<TableColumn>,
    visibleColumns: List<TableColumn>,
    horizontal: ScrollState,
    cellSize: Int,
    tag: String,
    vertical: LazyListState,
    key: (JsonObject) -> String,
    onOpen: ((String) -> Unit)?,
    onSelect: (String) -> Unit,
    selected: String?,
    clickable: Boolean,
    doubleClick: Long,
    details: MutableState<JsonObject?>,
    text: UiText,
    hint: String?,
    emptyText: String,
) {
    // With a maxHeight the table grows only up to that cap. Without one, weight(1f) fills the
    // column's remaining height, which is why this is a ColumnScope extension.
    BoxWithConstraints(
        Modifier.fillMaxWidth().then(if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier.weight(1f))
    ) {
        dataTableBoxContent(dock, rowHeight, shownColumns, rows, maxHeight, frozenColumns, visibleColumns, wpf, horizontal, cellSize, tag, vertical, key, onOpen, onSelect, selected, clickable, doubleClick, surface, details, text, emptyText)
    }
    // Footer with the record count and the double-click hint
    if (surface && !dock) {
        Row(
            Modifier.fillMaxWidth().topRule(wpf.c("OutlineVariant")).padding(top = 1.dp).padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tr call gets the Chinese text first and the English second. Only the English
            // picks a plural form: 1 gives "1 record" and 3 gives "3 records". weight(1f) pushes
            // the hint to the row's end.
            WText(text.tr("${rows.size} 条记录", "${rows.size} ${if (rows.size == 1) "record" else "records"}"), 11, "OnSurfaceVariant", modifier = Modifier.weight(1f).testTag("$tag-count"))
            // An explicit hint wins. Otherwise the wording follows whether onOpen is set.
            WText(hint ?: if (onOpen != null) text.tr("双击打开对应页面", "Double-click to open") else text.tr("双击查看详情", "Double-click for details"), 11, "OnSurfaceVariant", maxLines = 1)
        }
    }
}

// The content of a data table inside a BoxWithConstraints: the header row, the lazy rows, the
// scrollbars and the empty state.
@Composable
private fun BoxWithConstraintsScope.dataTableBoxContent(
    dock: Boolean,
    rowHeight: Dp,
    shownColumns: List<TableColumn>,
    rows: List<JsonObject>,
    maxHeight: Dp?,
    frozenColumns: List<TableColumn>,
    visibleColumns: List<TableColumn>,
    wpf: WpfTheme,
    horizontal: ScrollState,
    cellSize: Int,
    tag: String,
    vertical: LazyListState,
    key: (JsonObject) -> String,
    onOpen: ((String) -> Unit)?,
    onSelect: (String) -> Unit,
    selected: String?,
    clickable: Boolean,
    doubleClick: Long,
    surface: Boolean,
    detailsState: MutableState<JsonObject?>,
    text: UiText,
    emptyText: String,
) {
    // Scale the header and row heights with the font scale.
    val density = LocalDensity.current
    // Dock tables get a compact header, and both heights multiply by fontScale, so 44dp at a scale
    // of 1.25 becomes 55dp.
    val header = (if (dock) 28 else 44).dp * density.fontScale
    val line = rowHeight * density.fontScale

    // Estimate the intrinsic table width, then reserve space for a possible vertical scrollbar.
    var fixed = 0
    for (column in shownColumns) {
        // Columns with a positive width are fixed and converted through the theme; zero or
        // negative widths mark star columns, which add nothing here.
        fixed += if (column.width > 0) wpf.column(column.width) else 0
    }
    val stars = shownColumns.count { it.width <= 0 }
    // Each star column is assumed to need at least 160, so fixed columns totalling 220 plus two
    // stars give 540, which counts as wide in a 500dp box.
    val minimumWidth = fixed + stars * 160
    val boxWidth = maxWidth.value
    val wide = minimumWidth > boxWidth
    val rowsHeight = header + line * rows.size
    val scrollbarWidth = if (wide) ScrollBarWidth else 0.dp
    // The horizontal scrollbar's height is added only when the table is expected to be wide; the
    // limit is the smaller of the given maxHeight and the box constraint, so a null maxHeight
    // falls back to the constraint alone.
    val tall = (rowsHeight + scrollbarWidth) > minOf(maxHeight ?: this@dataTableBoxContent.maxHeight, this@dataTableBoxContent.maxHeight)
    // bar is the vertical scrollbar width in whole dp and is taken from the space star columns
    // share: a 1000dp box with no bar, 220 fixed and two stars gives each 390, while a 500dp box
    // gives 140, raised to the 160 floor.
    val bar = if (tall) ScrollBarWidth.value.toInt() else 0

    // Star columns share the width left after the fixed columns and the scrollbar.
    val star = if (stars == 0) 0 else ((maxWidth.value - bar - fixed) / stars).toInt().coerceAtLeast(160)
    var frozenWidth = 0
    for (column in frozenColumns) {
        // Frozen columns use the same star width and stay outside the horizontal scroll, so their
        // total is removed from the scrollable viewport.
        frozenWidth += column.columnWidth(star, wpf)
    }
    // The 40 floor keeps the viewport positive when frozen columns fill or exceed the box.
    val viewport = (maxWidth.value - frozenWidth).coerceAtLeast(40f)
    val widths = visibleColumns.map { it.columnWidth(star, wpf) }
    // starts holds each column's left edge plus a final total, so widths 100, 200, 150 give 0,
    // 100, 300, 450.
    val starts = widths.runningFold(0) { acc, w -> acc + w }
    // The scroll position is in pixels, so it is converted to dp to match starts.
    val offset = with(density) { horizontal.value.toDp() }

    // Virtualize horizontal columns so very wide tables do not allocate every hidden cell.
    val indices = visibleColumns.indices.filter { i ->
        starts[i + 1] >= offset.value - viewport && starts[i] <= offset.value + viewport * 2
    }
    // With viewport 400 and offset 600, kept columns end at 200 or later and start at 1400 or
    // earlier; when none qualify, first and end are both 0, an empty range.
    val first = indices.firstOrNull() ?: 0
    val end = (indices.lastOrNull() ?: -1) + 1
    val total = starts.lastOrNull() ?: 0
    // Cells allow one text line per 17 of row height after 6 of padding: a 40 row gives 2 lines,
    // and anything under 23 still gives 1.
    val lines = ((rowHeight.value - 6) / 17).toInt().coerceAtLeast(1)

    // Render a sticky header over the vertically scrolling body, preserving frozen columns.
    Column {

        // The header follows horizontal scrolling and reserves space for the vertical scrollbar.
        Row(
            Modifier
                .fillMaxWidth()
                .height(header)
                .background(wpf.c("TableHeader"))
                .bottomRule(wpf.c("OutlineVariant"))
                .padding(end = bar.dp),
        ) {
            // row = null makes these the header cells, built from the same widths and range as the
            // body rows.
            Cells(
                frozenColumns = frozenColumns,
                horizontal = horizontal,
                star = star,
                wpf = wpf,
                lines = lines,
                cellSize = cellSize,
                starts = starts,
                first = first,
                indices = indices,
                total = total,
                end = end,
                visibleColumns = visibleColumns,
                widths = widths,
                row = null,
            )
        }

        // Without a maxHeight the body fills the remaining height; with one it wraps its rows.
        Box(Modifier.weight(1f, fill = maxHeight == null).fillMaxWidth(), Alignment.TopStart) {
            // The end padding matches the header's, keeping body columns under header columns
            // beside the vertical scrollbar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .let { if (maxHeight == null) it.fillMaxHeight() else it }
                    .padding(end = bar.dp)
                    .testTag(tag),
                state = vertical,
            ) {
                tableRows(
                    rows = rows,
                    key = key,
                    onOpen = onOpen,
                    onSelect = onSelect,
                    line = line,
                    selected = selected,
                    wpf = wpf,
                    clickable = clickable,
                    doubleClick = doubleClick,
                    tag = tag,
                    details = detailsState,
                    frozenColumns = frozenColumns,
                    horizontal = horizontal,
                    star = star,
                    lines = lines,
                    cellSize = cellSize,
                    starts = starts,
                    first = first,
                    indices = indices,
                    total = total,
                    end = end,
                    visibleColumns = visibleColumns,
                    widths = widths,
                )
            }

            // Present a localized empty-state message for non-dock tables with no visible rows.
            if (rows.isEmpty() && surface && !dock) {
                // The message is drawn in the Box over the empty LazyColumn, centred and capped at
                // 340dp wide.
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .padding(start = 20.dp, end = 20.dp, top = 44.dp, bottom = 12.dp)
                        .widthIn(max = 340.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    WIcon("board", 28.dp, "Outline")
                    WText(
                        text.tr("暂无记录", "No records to show"),
                        16,
                        bold = true,
                        modifier = Modifier.padding(top = 12.dp, bottom = 7.dp),
                        textAlign = TextAlign.Center,
                    )
                    // The caller's own advice wins over the generic one.
                    WText(
                        emptyText.ifEmpty { text.tr("等待同步，或调整搜索条件。", "Wait for synchronization, or adjust the search.") },
                        12,
                        "OnSurfaceVariant",
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (tall) {
                // The scrollbar overlays the Box's end edge, in the space the bar padding left
                // free.
                PlatformLazyVerticalScrollbar(vertical, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
        // This uses the measured total plus frozen width rather than the 160-per-star estimate, so
        // it can disagree with wide.
        if (total + frozenWidth > boxWidth) {
            // The bar starts after the frozen columns, since only columns to their right scroll,
            // and stops short of the vertical scrollbar.
            PlatformHorizontalScrollbar(horizontal, Modifier.fillMaxWidth().padding(start = frozenWidth.dp, end = bar.dp), frozenWidth.dp)
        }
    }
}

// Body rows of the data table; each row is drawn by tableRow.
private fun LazyListScope.tableRows(
    rows: List<JsonObject>,
    key: (JsonObject) -> String,
    onOpen: ((String) -> Unit)?,
    onSelect: (String) -> Unit,
    line: Dp,
    selected: String?,
    wpf: WpfTheme,
    clickable: Boolean,
    doubleClick: Long,
    tag: String,
    details: MutableState<JsonObject?>,
    frozenColumns: List<TableColumn>,
    horizontal: ScrollState,
    star: Int,
    lines: Int,
    cellSize: Int,
    starts: List<Int>,
    first: Int,
    indices: List<Int>,
    total: Int,
    end: Int,
    visibleColumns: List<TableColumn>,
    widths: List<Int>
) {
    // Rows keep their identity across recomposition by their key.
    items(rows, key = key) { row ->
        tableRow(
            row, key, onOpen, onSelect, line, selected, wpf, clickable, doubleClick, tag, details,
            frozenColumns, horizontal, star, lines, cellSize, starts, first, indices, total, end,
            visibleColumns, widths
        )
    }
}

// Columns without a fixed width share the star width.
private fun TableColumn.columnWidth(star: Int, wpf: WpfTheme): Int =
    if (width <= 0) star else wpf.column(width)

// Renders one table row: selection/hover background, pointer and click handling, then the row's
// cells. Callbacks and the row are wrapped in rememberUpdatedState, so remembered handlers always
// read the latest values.
@Composable
private fun tableRow(
    row: JsonObject,
    key: (JsonObject) -> String,
    onOpen: ((String) -> Unit)?,
    onSelect: (String) -> Unit,
    line: Dp,
    selected: String?,
    wpf: WpfTheme,
    clickable: Boolean,
    doubleClick: Long,
    tag: String,
    details: MutableState<JsonObject?>,
    frozenColumns: List<TableColumn>,
    horizontal: ScrollState,
    star: Int,
    lines: Int,
    cellSize: Int,
    starts: List<Int>,
    first: Int,
    indices: List<Int>,
    total: Int,
    end: Int,
    visibleColumns: List<TableColumn>,
    widths: List<Int>
) {
    // The key drives selection, remember keys, pointer restarts and the test tag, so duplicate
    // keys would highlight several rows together.
    val rowKey = key(row)
    // The same source is passed to `clickable` below, so the hover state is read from the
    // interactions recorded there.
    val rowInteraction = remember { MutableInteractionSource() }
    val hovered by rowInteraction.collectIsHoveredAsState()
    // These state holders keep the same identity across recompositions, so the handler
    // remembered below is not rebuilt when only the lambdas or row change.
    val rowState = rememberUpdatedState(row)
    val openState = rememberUpdatedState(onOpen)
    val selectState = rememberUpdatedState(onSelect)
    // Selection wins over hover, so a hovered selected row stays `RowSelected`. A null
    // `selected` never equals a key.
    val rowBackground = when {
        selected == rowKey -> wpf.c("RowSelected")
        hovered -> wpf.c("RowHover")
        else -> wpf.c("SurfaceLowest")
    }
    // `details` is not a key, so the handler keeps the instance captured when it was created.
    val rowPointerInput = remember(clickable, doubleClick, selectState, rowKey, openState, rowState) {
        DataTableRowClickHandler(clickable, doubleClick, rowKey, selectState, openState, rowState, details)
    }
    // This is keyed on the raw `onSelect`, so a new lambda rebuilds the action.
    val rowAction = remember(onSelect, rowKey) { RowSelectAction(onSelect, rowKey) }
    // This is rebuilt whenever the selection changes.
    val rowSemantics = remember(selected, rowKey) { RowSelectedSemantics(selected, rowKey) }
    // `indication = null` drops the press effect, leaving the background as the only feedback.
    // The tag joins the table tag and the key, so "orders" with key "42" gives "orders:42".
    Row(
        Modifier.fillMaxWidth().height(line).background(rowBackground).bottomRule(wpf.c("OutlineVariant"))
            .pointerInput(rowKey, clickable, rowPointerInput)
            .clickable(rowInteraction, indication = null, enabled = clickable, onClick = rowAction)
            .semantics(properties = rowSemantics)
            .testTag("$tag:$rowKey"),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, content = {
            Cells(
                frozenColumns,
                horizontal,
                star,
                wpf,
                lines,
                cellSize,
                starts,
                first,
                indices,
                total,
                end,
                visibleColumns,
                widths,
                row
            )
        })
}

/*
 * Turns pointer releases on a table row into a double-click action, listening in the initial pass
 * so the row sees them before its children do. When two releases come within doubleClick
 * milliseconds, the row is selected, then either the opener is called or the current row JSON is
 * copied into details. The click timing lives only inside one run of the handler. The State
 * wrappers are read at click time, so the latest callbacks apply.
 */
private class DataTableRowClickHandler(
    private val clickable: Boolean,
    private val doubleClick: Long,
    private val rowKey: String,
    private val select: State<(String) -> Unit>,
    private val opener: State<((String) -> Unit)?>,
    private val current: State<JsonObject>,
    private val details: MutableState<JsonObject?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A row that cannot be clicked installs no listener at all.
        if (!clickable) return
        // Long.MIN_VALUE means no first click is waiting.
        var lastClickAt = Long.MIN_VALUE
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only a press that ends in a release counts; moves and new presses are skipped.
                val up = event.changes.firstOrNull { change ->
                    change.previousPressed && !change.pressed
                } ?: continue
                // A second release within the double-click interval opens the row
                if (
                    lastClickAt != Long.MIN_VALUE &&
                    up.uptimeMillis - lastClickAt <= doubleClick
                ) {
                    // Resetting here makes a third quick click start a new pair instead of opening
                    // the row again.
                    lastClickAt = Long.MIN_VALUE
                    select.value(rowKey)
                    val open = opener.value
                    if (open != null) {
                        open(rowKey)
                    } else {
                        details.value = current.value
                    }
                } else {
                    // For example, with doubleClick 300, releases at 1000 and 1250 open the row,
                    // since 250 ≤ 300.
                    lastClickAt = up.uptimeMillis
                }
            }
        }
    }
}

/*
 * Binds one row key to a selection callback, so that calling it selects that row.
 */
private class RowSelectAction(
    private val onSelect: (String) -> Unit,
    private val rowKey: String
) : () -> Unit {
    override fun invoke() {
        onSelect(rowKey)
    }
}

/*
 * Sets the accessibility selected flag on a row from whether its key equals the current selection.
 */
private class RowSelectedSemantics(
    private val selectedKey: String?,
    private val rowKey: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // A null selectedKey never equals a row key, so no row is marked.
        semantics.selected = selectedKey == rowKey
    }
}

// Lays out the cells of one table row: the frozen columns first, then a
// horizontally scrolling row holding only the visible columns, padded by a
// leading and a trailing spacer that stand in for the columns out of view.
// A null row draws the header cells.
@Composable
internal fun RowScope.Cells(
    frozenColumns: List<TableColumn>,
    horizontal: ScrollState,
    star: Int,
    wpf: WpfTheme,
    lines: Int,
    cellSize: Int,
    starts: List<Int>,
    first: Int,
    indices: List<Int>,
    total: Int,
    end: Int,
    visibleColumns: List<TableColumn>,
    widths: List<Int>,
    row: JsonObject?,
) {
    // Frozen cells sit outside the scrolling Row, so they stay in place while the rest scrolls.
    frozenColumns.forEach { column ->
        tableCell(wpf, lines, cellSize, column, row, column.columnWidth(star, wpf))
    }
    Row(
        Modifier.weight(1f).horizontalScroll(horizontal),
        verticalAlignment = Alignment.Top,
    ) {
        // The leading gap is the offset where column first starts; a first index past the end of
        // starts gives 0.
        Spacer(Modifier.width(starts.getOrElse(first) { 0 }.dp))
        // Each index picks both the column and its width, so visibleColumns and widths must line
        // up.
        indices.forEach { index ->
            tableCell(wpf, lines, cellSize, visibleColumns[index], row, widths[index])
        }
        // The trailing gap covers the columns after end: a total of 500 with starts[end] at 300
        // gives 200, and a missing entry gives 0.
        Spacer(Modifier.width((total - starts.getOrElse(end) { total }).dp))
    }
}

/** Draws one cell of the data table: the header cell when [row] is null, otherwise a body cell. */
@Composable
private fun tableCell(
    wpf: WpfTheme,
    lines: Int,
    cellSize: Int,
    column: TableColumn,
    row: JsonObject?,
    cellWidth: Int
) {
    // Header cells show the column title and body cells show the row's value; both go through
    // displayText.
    val cell = displayText(if (row == null) column.title else column.value(row))
    val align = if (column.numeric) Alignment.CenterEnd else Alignment.CenterStart
    if (row == null) {
        Box(
            Modifier
                .width(cellWidth.dp)
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
            contentAlignment = align
        ) {
            // Header text wraps to at most two lines and ends with an ellipsis when cut.
            WText(
                cell, 12, "OnSurfaceVariant", true,
                maxLines = 2,
                textAlign = if (column.numeric) TextAlign.End else null,
            )
        }
        // Returning here keeps a header cell out of the body paths below.
        return
    }
    val content = column.content
    // Without custom content, the text is drawn with a tooltip repeating it, and a tone is
    // computed only when the column defines one.
    if (content == null) {
        val tone = column.tone?.invoke(row)
        PlatformTooltip(cell) {
            dataTableCell(tone, cellWidth, wpf, column, cell, align, lines, cellSize)
        }
        return
    }
    // Custom content gets the cell width and full height but no horizontal padding, unlike header
    // cells.
    Box(
        Modifier
            .width(cellWidth.dp)
            .fillMaxHeight()
    ) {
        content(row)
    }
}

/**
 * Both styles take exactly width dp and fill the row height, so cells in a row line up whatever
 * their content.
 */
@Composable
private fun dataTableCell(
    tone: String?,
    width: Int,
    wpf: WpfTheme,
    column: TableColumn,
    value: String,
    alignment: Alignment,
    maxLines: Int,
    textSize: Int,
) {
    if (tone != null) {
        // Any tone not listed falls through to the Secondary pair, and "pending", "unknown" and
        // "warn" share the Warning pair.
        val backgroundRole = when (tone) {
            "followed" -> "SuccessContainer"
            "missing" -> "ErrorContainer"
            "pending", "unknown", "warn" -> "WarningContainer"
            "dry-run" -> "PrimaryContainer"
            else -> "SecondaryContainer"
        }
        // Must map each tone the same way as above, so the text role matches its container
        // background.
        val textRole = when (tone) {
            "followed" -> "OnSuccessContainer"
            "missing" -> "OnErrorContainer"
            "pending", "unknown", "warn" -> "OnWarningContainer"
            "dry-run" -> "OnPrimaryContainer"
            else -> "OnSecondaryContainer"
        }
        // The outer padding insets the pill within the cell, and the inner padding spaces the text
        // from the pill's edge.
        Box(
            modifier = Modifier
                .width(width.dp)
                .fillMaxHeight()
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(wpf.corner(7.dp)))
                .background(wpf.c(backgroundRole))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            WText(value, 12, textRole, lineHeight = 18.sp, maxLines = 1)
        }
        // Returning here stops the plain layout below from drawing as well.
        return
    }
    Box(
        modifier = Modifier
            .width(width.dp)
            .fillMaxHeight()
            .padding(horizontal = 12.dp),
        contentAlignment = alignment,
    ) {
        Column(horizontalAlignment = if (column.numeric) Alignment.End else Alignment.Start) {
            // Only the first maxLines lines are drawn, each cut to one line. For "a\nb\nc" with
            // maxLines 2, "c" is dropped.
            value.split('\n').take(maxLines).forEach { line ->
                WText(
                    text = line,
                    size = textSize,
                    color = when (column.color) {
                        // The colour is worked out from the whole value rather than the current
                        // line, so every line in the cell gets the same colour.
                        CellColor.Profit -> profitTone(value)
                        CellColor.Status -> statusTone(value)
                        CellColor.Plain -> "OnSurface"
                    },
                    maxLines = 1,
                    textAlign = if (column.numeric) TextAlign.End else null,
                )
            }
        }
    }
}

/**
 * The colour key of an amount: Error below zero, Success above, OnSurface for zero or text that
 * holds no number. Currency signs and group separators are ignored, so "-$1,250.00" is negative.
 */
private fun profitTone(value: String): String {
    val number = value.replace('−', '-').filter { it.isDigit() || it == '.' || it == '-' }.toBigDecimalOrNull()
    return when {
        number == null -> "OnSurface"
        number < BigDecimal.ZERO -> "Error"
        number > BigDecimal.ZERO -> "Success"
        else -> "OnSurface"
    }
}

/**
 * The colour key of a status cell, from the words the tables show in either language: failures
 * in Error, waiting states in Warning, good states in Success, anything else plain.
 */
private fun statusTone(value: String): String {
    val status = value.lowercase()
    fun any(vararg words: String) = words.any { it in status }
    return when {
        any("error", "fail", "reject", "offline", "disconnect", "expired", "missing", "错误", "失败", "拒绝", "离线", "断开", "过期", "异常") -> "Error"
        any("pending", "waiting", "connecting", "unknown", "not ", "unsynced", "待", "等待", "连接中", "未知", "未") -> "Warning"
        any("success", "connected", "online", "filled", "synced", "成功", "已连接", "在线", "成交", "已同步") -> "Success"
        else -> "OnSurface"
    }
}

@Composable private fun recordDetailsLine(text: String) { WText(text, 13, "OnSurfaceVariant") }

@Composable private fun recordDetailsValueText(value: String) {
    WText(value, 13)
}

@Composable private fun recordDetailsSelectable(value: String) {
    // Wrapping the value lets the user select and copy it.
    SelectionContainer { recordDetailsValueText(value) }
}

@Composable private fun recordDetailsRow(row: JsonObject) {
    // The 220dp cap with verticalScroll keeps long JSON scrolling inside its own area.
    // rememberScrollState keeps the position across recompositions.
    Text(
        displayText(PrettyJson.encodeToString(JsonObject.serializer(), row)),
        Modifier.padding(top = 6.dp).heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
        LocalWpf.current.c("OnSurface"),
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
    )
}
