/*
 * Renders a desk prompt's body and wraps the manual orders page's Compose state holders in small
 * read and write helpers. Text is localized by passing both variants to text.tr. isEnabled gates
 * an action on the connection, the freeze flag and the desk's busy set. openPicker either stores
 * the picker state or raises an InputProblem through desk.run.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.DeskPrompt
import com.brineza.desktop.model.DeskState
import com.brineza.desktop.model.InputProblem
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.model.WatchlistState
import kotlinx.serialization.json.JsonObject

// Prompt body: an optional warning line above the prompt text.
@Composable
private fun PromptBody(prompt: DeskPrompt, text: UiText) {
    // The warning line appears only when the prompt has one, in error tone, bolder and slightly
    // smaller than the body.
    prompt.warning?.let { warning ->
        WText(text.tr(warning.zh, warning.en), size = 13, tone = "Error", medium = true,
            modifier = Modifier.padding(bottom = 8.dp).testTag("prompt-warning"))
    }
    // The body is always rendered, whether or not a warning was shown above it.
    WText(text.tr(prompt.body.zh, prompt.body.en), size = 14, lineHeight = 23.sp, modifier = Modifier.testTag("prompt-body"))
}

// Readers and writers for the manual orders page state.
private fun readDeskState(deskState: State<DeskState>): DeskState = deskState.value
private fun readWatchState(watchState: State<WatchlistState>): WatchlistState = watchState.value
private fun readPrompt(prompt: State<DeskPrompt?>): DeskPrompt? = prompt.value
private fun readDockTab(dockTab: MutableState<DeskTab>): DeskTab = dockTab.value
private fun writeDockTab(dockTab: MutableState<DeskTab>, value: DeskTab) { dockTab.value = value }
private fun readDockExpanded(dockExpanded: MutableState<Boolean>): Boolean = dockExpanded.value
private fun writeDockExpanded(dockExpanded: MutableState<Boolean>, value: Boolean) { dockExpanded.value = value }
private fun readDockTouched(dockTouched: MutableState<Boolean>): Boolean = dockTouched.value
private fun writeDockTouched(dockTouched: MutableState<Boolean>, value: Boolean) { dockTouched.value = value }
private fun readSideTab(sideTab: MutableState<Int>): Int = sideTab.value
private fun writeSideTab(sideTab: MutableState<Int>, value: Int) { sideTab.value = value }
/**
 * A non-null picker value pairs a watchlist flag with the string pair returned by
 * desk.pickerAccount.
 */
private fun readPicker(picker: MutableState<Pair<Boolean, Pair<String, String>>?>): Pair<Boolean, Pair<String, String>>? = picker.value
private fun writePicker(picker: MutableState<Pair<Boolean, Pair<String, String>>?>, value: Pair<Boolean, Pair<String, String>>?) { picker.value = value }
private fun readAuthorizing(authorizing: MutableState<JsonObject?>): JsonObject? = authorizing.value
private fun writeAuthorizing(authorizing: MutableState<JsonObject?>, value: JsonObject?) { authorizing.value = value }
/**
 * An action is enabled only when connected, not frozen, and its key is absent from busy; for
 * example, connected, unfrozen, with busy holding "buy", gives false for "buy".
 */
private fun isEnabled(connected: Boolean, frozen: Boolean, deskState: State<DeskState>, key: String): Boolean =
    connected && !frozen && key !in readDeskState(deskState).busy

// Opens the account picker, or reports an input problem when no connected account is available.
private fun openPicker(desk: ManualDesk, picker: MutableState<Pair<Boolean, Pair<String, String>>?>, forWatchlist: Boolean) {
    val captured = desk.pickerAccount()
    if (captured == null) {
        // The problem is thrown inside the block handed to desk.run under the "picker" key, not
        // directly to this function's caller.
        desk.run("picker") {
            throw InputProblem("\u8bf7\u5148\u9009\u62e9\u5df2\u8fde\u63a5\u7684\u8d26\u6237\u3002", "Select a connected account first.")
        }
    } else {
        // For example, opening from the watchlist writes true paired with the captured account
        // pair.
        writePicker(picker, forWatchlist to captured)
    }
}
