/*
 * Shows a text-input dialog on top of FormDialog. The typed text lives in local remembered state,
 * and submitting passes the current text to the suspend onSubmit callback. When a literal phrase
 * is given, submission stays blocked until the input matches it exactly, and the phrase is shown
 * colored by whether it matches. The input field gets focus once, when the dialog first appears.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- 输入对话框 ---------- */

/** 输入对话框：支持初始值、自定义 tag 和确认短语。 */
@Composable
fun AskDialog(
    title: String,
    message: String,
    text: UiText,
    connected: Boolean,
    dismiss: () -> Unit,
    stopAll: suspend () -> Unit,
    initial: String = "",
    literal: String? = null,
    tag: String? = "ask-input",
    onSubmit: suspend (String) -> Unit
) {
    // The state is remembered with no keys, so a later change to initial does not reset text the
    // user has already typed.
    var value by remember { mutableStateOf(initial) }
    // This one instance is attached to the field below and also used by the launch effect, so both
    // refer to the same field.
    val focus = remember { FocusRequester() }
    // Submitting is only allowed once the typed text equals the required phrase, if any.
    val canSubmit = literal == null || value == literal
    // The header icon is "shield" when a phrase is required and "edit" otherwise; the content
    // lambda gets FormDialog's enabled flag for the field.
    FormDialog(
        title = title,
        text = text,
        submitText = text.tr("确认", "Confirm"),
        canSubmit = canSubmit,
        connected = connected,
        dismiss = dismiss,
        onSubmit = { onSubmit(value) },
        stopAll = stopAll,
        headerIcon = if (literal == null) "edit" else "shield",
        width = 720.dp,
        height = 430.dp
    ) { enabled ->
        Column(
            Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(message, color = secondaryText(), fontSize = 13.sp)
            if (literal != null) {
                // The match check is exact, so typing "abc " against "abc" keeps the phrase
                // DangerRed.
                Text(
                    literal,
                    color = if (value == literal) UiLime else DangerRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("delete-confirm-phrase-hint")
                )
            }
            // A null tag falls back to "ask-input", the same value as the default.
            ScalableTextField(
                value = value,
                onValueChange = { value = it },
                enabled = enabled,
                label = {},
                placeholder = {
                    Text(title, color = SubtleText)
                },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .testTag(tag ?: "ask-input"),
                colors = propFieldColors(),
                shape = RoundedCornerShape(14.dp)
            )
        }
    }
    // The Unit key runs this only once per dialog. runCatching drops any exception from
    // requestFocus, so a failed focus request does not crash the dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
