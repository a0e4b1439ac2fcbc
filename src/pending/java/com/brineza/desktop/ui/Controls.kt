/*
 * Provides labelled form controls for the desktop UI and composition locals that supply app-wide
 * callbacks and settings, each with a harmless default so screens work without a provider. The
 * controls are driven from outside: the caller passes the current value and gets changes through
 * onChange. TextInput keeps only its own cursor and selection state. rememberInitialFocus returns
 * a FocusRequester that the caller must attach to a control, such as through TextInput's focus
 * parameter, so that the control takes focus when it first appears.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json

private val ScrollBarWidth = 17.dp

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
            .height(WField)
            .shadow(5.dp, WButton)
            .background(WPanel, WButton)
            .border(WBorder, if (enabled) WBorderBlue else WMuted, WButton)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .semantics {
                contentDescription = label
                testTag = tag
            }, singleLine = true, textStyle = TextStyle(WInk, 16.sp), enabled = enabled, keyboardActions = KeyboardActions(), decorationBox = { inner ->
            Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { inner() }
                // Clearing only calls onChange(""), and the field shows empty once the caller
                // passes "" back as value.
                WButton(null, "清空", { onChange("") }, modifier = Modifier.testTag("$tag:clear"), enabled = enabled, role = WButtonRole.Ghost, height = 34.dp, contentPadding = PaddingValues(horizontal = 9.dp), tag = "$tag:clear:button")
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
        }, enabled = enabled, height = WField)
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
