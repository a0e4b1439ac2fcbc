/*
 * Shows a modal form dialog whose submit runs a suspend action in a coroutine tied to the
 * composition, keeping submitting, finished and error state in remembered holders. A changed
 * submitRequest can also start a submit from outside. That state and the inputs go to
 * formDialogBody, which draws the dialog.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Without a provider the default is a no-op suspend lambda, so stopAll is only null when a caller
 * passes null.
 */
private val LocalStopAll: ProvidableCompositionLocal<suspend () -> Unit> = staticCompositionLocalOf { {} }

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

    // Clears terminal and error before running, sets terminal only if onSubmit returns normally,
    // and resets submitting in finally whichever way it ends.
    fun submit() {
        scope.launch {
            submitting.value = true
            terminal.value = false
            error.value = ""
            try {
                onSubmit()
                terminal.value = true
                if (closeAfterSubmit) onDismiss()
            } catch (exception: Exception) {
                // An exception without a message falls back to the localized commandFailed text.
                error.value = exception.message ?: text.commandFailed
            } finally {
                submitting.value = false
            }
        }
    }

    // An external submit request (a positive, changed value) triggers a submit.
    LaunchedEffect(submitRequest) {
        // The effect is keyed on submitRequest, so the same value does not submit again, the
        // default 0 never submits, and neither does a form with no submit label.
        if (submitRequest > 0L && canRun && submitLabel != null) {
            submit()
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
        formDialogBody(height,width,theme,scope,stopAll,text,error,connected,requiresConnection,title,icon,submitting,terminal,content,cancelLabel,onDismiss,actions,submitLabel,onSubmit,closeAfterSubmit,canSubmit)
    }
}
