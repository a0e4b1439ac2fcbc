/*
 * Renders the settings screen: a two-entry tab strip picks either the general or the about body,
 * and both share one scroll container whose scrollbar appears only when content overflows. The
 * editor session's state flow is collected once here and the same snapshot feeds both the general
 * body and the status line under it. discardUnsaved is called whenever the tab changes and when
 * the page leaves composition. Engine calls, dialog opening and platform services pass straight
 * through to the child sections.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Draws the tab switcher, the scrollable body that shows the general or about settings,
// and the status line for the general tab.
@Composable
fun ColumnScope.SettingsPage(
    state: JsonObject,
    text: UiText,
    connected: Boolean,
    editor: SettingsSession,
    preferences: DesktopPreferenceSession,
    services: DesktopServices,
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    open: (SetupDialog) -> Unit,
    skinChoices: List<Skin> = emptyList(),
) {
    // Survives recomposition and starts on "general"; any other value shows the about body.
    val tab = remember { mutableStateOf("general") }
    // Collecting here recomposes the whole page on every editor emission, which keeps the body and
    // the status line in step.
    val edit = editor.state.collectAsState()
    // Keyed on editor, so if a different session is passed in, the old session's onDispose runs
    // and its unsaved edits are discarded.
    DisposableEffect(editor) {
        onDispose {
            editor.discardUnsaved()
        }
    }
    val list = listOf(
        "general" to text.tr("\u901a\u7528", "General"),
        "about" to text.tr("\u5173\u4e8e\u4e0e\u66f4\u65b0", "About & updates"),
    )

    val selectedTab = tab.value
    WTabs(
        list,
        selectedTab,
        {
            // Runs before the tab changes, so edits made in the general body don't outlive it once
            // it leaves the screen.
            editor.discardUnsaved()
            tab.value = it
        },
        testTag = "settings-tab",
    )
    Spacer(modifier = Modifier.height(14.dp))

    // A fresh scroll position for each tab.
    val tabKey = tab.value
    val scroll = remember(tabKey) { ScrollState(0) }

    Box(
        modifier = Modifier.weight(1f).fillMaxWidth(),
    ) {
        // The end padding grows by the scrollbar width only while maxValue > 0, which keeps the
        // overlaid bar off the content. maxValue is known only after layout, so the padding may
        // change one frame later.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(top = 8.dp, end = if (scroll.maxValue > 0) 8.dp + scrollBarWidth else 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 940 dp; the outer column's centre alignment then centres it in
            // wide windows.
            Column(
                modifier = Modifier.widthIn(max = 940.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (tab.value == "general") {
                    GeneralSettings(
                        state,
                        text,
                        connected,
                        editor,
                        edit.value,
                        preferences,
                        services,
                        invoke,
                        open,
                        skinChoices,
                    )
                } else {
                    AboutSettings(state, text, connected, invoke, services)
                }
            }
        }
        // Uses the same overflow test as the padding, so the bar and its reserved gap always
        // appear together.
        if (scroll.maxValue > 0) {
            PlatformVerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }

    if (tab.value == "general") {
        // Counts as failed only when an error is set and no save is running or queued. An error
        // while saves are pending shows the saving text instead.
        val failed = edit.value.error != null && !edit.value.busy && edit.value.queued.isEmpty()
        // The branch order sets the priority: invalid quantity, then saving, then failure, then
        // saved. For example, busy=true with invalidQuantity=true still shows the limit message.
        val status = if (edit.value.invalidQuantity) {
            text.tr("\u5355\u7b14\u4e0a\u9650\u987b\u4e3a 1 \u5230 1000 \u7684\u6574\u6570\uff1b\u5f53\u524d\u8f93\u5165\u672a\u5e94\u7528\u3002", "Order limit must be a whole number from 1 to 1000; this input is not applied.")
        } else if (edit.value.busy || edit.value.queued.isNotEmpty()) {
            text.tr("\u6b63\u5728\u81ea\u52a8\u4fdd\u5b58\u2026", "Saving automatically\u2026")
        } else if (failed) {
            // The code comes only from an EngineException and is empty for other errors. A null
            // message also becomes empty.
            text.tr("\u4fdd\u5b58\u672a\u786e\u8ba4\uff1a", "Save unconfirmed: ") + engineMessage((edit.value.error as? EngineException)?.code.orEmpty(), edit.value.error?.message.orEmpty(), text.language)
        } else if (edit.value.saved) {
            text.tr("\u5df2\u81ea\u52a8\u4fdd\u5b58", "Saved automatically")
        } else {
            text.tr("\u4fee\u6539\u5373\u81ea\u52a8\u4fdd\u5b58\uff0c\u65e0\u6548\u8f93\u5165\u4e0d\u4f1a\u5e94\u7528\u3002", "Changes save automatically; invalid inputs are not applied.")
        }
        // Uses the error colour for the invalid-quantity and failed states, matching the first and
        // third branches above.
        WText(
            text = status,
            size = 12,
            color = if (edit.value.invalidQuantity || failed) "Error" else "OnSurfaceVariant",
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp).testTag("settings-status"),
        )
    }
}
