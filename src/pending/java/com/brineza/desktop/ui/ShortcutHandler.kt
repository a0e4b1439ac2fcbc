/*
 * Handles keyboard shortcuts and returns true when a key press was consumed. Only key-down events
 * are considered, and only while connected is true. connected is fixed at construction, so a
 * change in connection state needs a new handler. Ctrl+Shift+X sends GroupDisarmAll and F5 sends
 * Snapshot, both through command with the shared running map, status line and message state.
 * Ctrl+N opens the new-group flow through newGroup.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private class ShortcutHandler(
    private val connected: Boolean,
    private val running: SnapshotStateMap<String, Boolean>,
    private val text: UiText,
    private val scope: CoroutineScope,
    private val statusLine: MutableState<Pair<String, String>>,
    private val client: EngineClient,
    private val language: String,
    private val services: DesktopServices,
    private val message: MutableState<String>,
    private val state: JsonObject,
    private val page: MutableState<WorkspacePage>,
    private val dialog: MutableState<SetupDialog?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(value: KeyEvent): Boolean =
        if (value.type == KeyEventType.KeyDown && connected) {
            when {
                // This case is checked before Ctrl+N, so the shift requirement only matters for X.
                value.key == Key.X && value.isCtrlPressed && value.isShiftPressed -> {
                    command(
                        running,
                        text,
                        scope,
                        statusLine,
                        client,
                        language,
                        services,
                        message,
                        EngineCommand.GroupDisarmAll,
                    )
                    true
                }
                // Shift is not checked, so Ctrl+Shift+N also opens a new group.
                value.key == Key.N && value.isCtrlPressed -> {
                    newGroup(state, text, page, message, dialog)
                    true
                }
                // F5 ignores modifiers, so Ctrl+F5 or Shift+F5 also requests a snapshot.
                value.key == Key.F5 -> {
                    command(
                        running,
                        text,
                        scope,
                        statusLine,
                        client,
                        language,
                        services,
                        message,
                        EngineCommand.Snapshot,
                    )
                    true
                }
                else -> false
            }
        } else {
            false
        }
}
