/*
 * Bundles state, text and three MutableState holders into a no-argument callback that runs
 * newGroup.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class NewGroupAction(
    private val state: JsonObject,
    private val text: UiText,
    private val pageDelegate: MutableState<WorkspacePage>,
    private val messageDelegate: MutableState<String?>,
    private val dialogDelegate: MutableState<SetupDialog?>
) : () -> Unit {

    override fun invoke() {
        // Holders are passed rather than their values, so newGroup sees state current at invoke
        // time.
        newGroup(state, text, pageDelegate, messageDelegate, dialogDelegate)
    }
}
