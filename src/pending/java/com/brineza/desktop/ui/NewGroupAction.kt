/*
 * Wraps newGroup as a no-argument action holding its state, text, page, message and dialog, for
 * use where only a () -> Unit fits.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonObject

private class NewGroupAction(
    private val state: JsonObject,
    private val text: UiText,
    private val page: MutableState<WorkspacePage>,
    private val message: MutableState<String?>,
    private val dialog: MutableState<SetupDialog?>,
) : () -> Unit {
    override fun invoke() {
        // Holders are passed rather than their values, so newGroup sees state current at invoke
        // time.
        newGroup(state, text, page, message, dialog)
    }
}
