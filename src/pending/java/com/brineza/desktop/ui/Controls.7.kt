/*
 * Private helpers behind a form dialog and a text dialog: thin composables that forward their
 * arguments, accessors over the dialog's error, submitting and terminal state, and the launchers
 * for submit and stop. A submit goes through formDialogSubmit, which runs onSubmit in the given
 * scope. It may then dismiss the dialog, or it turns the failure into a message in the shared
 * error state. Some engine failure codes set the terminal flag, and after that every later submit
 * is ignored. The stop action writes its failures to the same error state.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.protocol.EngineException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Re-invokes the form dialog with the same arguments when its scope recomposes.
@Composable
private fun formDialogUpdate(
    title: String,
    text: UiText,
    submitLabel: String,
    canSubmit: Boolean,
    connected: Boolean,
    onDismiss: () -> Unit,
    onSubmit: suspend () -> Unit,
    stopAll: suspend () -> Unit,
    closeAfterSubmit: Boolean,
    cancelLabel: String,
    requiresConnection: Boolean,
    icon: String,
    width: Dp,
    height: Dp,
    actions: (@Composable ColumnScope.(Boolean) -> Unit)?,
    submitRequest: Long,
    content: @Composable ColumnScope.(Boolean) -> Unit,
) {
    FormDialog(title, text, submitLabel, canSubmit, connected, onDismiss, onSubmit, stopAll, closeAfterSubmit, cancelLabel, requiresConnection, icon, width, height, actions, submitRequest, content)
}

// Centers the dialog card inside the full window area.
@Composable
private fun formDialogContent(
    height: Dp,
    width: Dp,
    wpf: WpfTheme,
    scope: CoroutineScope,
    stopAll: suspend () -> Unit,
    text: UiText,
    errorDelegate: MutableState<String>,
    connected: Boolean,
    requiresConnection: Boolean,
    title: String,
    icon: String,
    submittingDelegate: MutableState<Boolean>,
    terminalDelegate: MutableState<Boolean>,
    content: @Composable ColumnScope.(Boolean) -> Unit,
    cancelLabel: String,
    onDismiss: () -> Unit,
    actions: (@Composable ColumnScope.(Boolean) -> Unit)?,
    submitLabel: String,
    onSubmit: suspend () -> Unit,
    closeAfterSubmit: Boolean,
    canSubmit: Boolean,
) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        formDialogBody(height, width, wpf, scope, stopAll, text, errorDelegate, connected, requiresConnection, title, icon, submittingDelegate, terminalDelegate, content, cancelLabel, onDismiss, actions, submitLabel, onSubmit, closeAfterSubmit, canSubmit)
    }
}

@Composable
private fun ColumnScope.textDialogValueField(value: String) {
    // weight(1f) lets the text area take the column height left after its siblings, so a long
    // value scrolls inside the dialog rather than growing it.
    WTextArea(value, modifier = Modifier.weight(1f).fillMaxWidth(), testTag = "text-dialog-value")
}

@Composable
private fun textDialogUpdate(title: String, value: String, text: UiText, dismiss: () -> Unit) {
    TextDialog(title, value, text, dismiss)
}

@Composable
private fun dialogTextUpdate(value: String, size: Int, color: String?, lineHeight: Int, modifier: Modifier, bold: Boolean) {
    DialogText(value, size, color, lineHeight, modifier, bold)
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
    scope.launch {
        writeSubmitting(submittingState, true)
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
            val engine = e as? EngineException
            // A non-engine exception gets an empty code, so it can never match the terminal codes
            // below.
            val code = engine?.code ?: ""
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
