/*
 * Supplies a row action that deletes an account's independent daily limits through the invoker,
 * locking itself while the request runs and reporting the outcome.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.AccountReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Draws nothing unless the account's dailyLimit is a JSON object; the action is enabled only when
 * the caller allows it and no clear is already in flight.
 */
@Composable
private fun RowScope.dailyLimitEditorAction(
    review: AccountReview,
    text: UiText,
    scope: kotlinx.coroutines.CoroutineScope,
    invoke: Invoker,
    dismiss: () -> Unit,
    report: (String) -> Unit,
    clearing: MutableState<Boolean>,
    enabled: Boolean
) {
    // Only offered when the account already has its own daily limits.
    if (review.account["dailyLimit"] is JsonObject) {
        Action(text.tr("删除上限", "Remove limits"), "daily-clear", enabled && !clearing.value, WStyle.Text, "delete") {
            // Set before launching so the button disables at once, keeping a second click from
            // sending a duplicate request.
            clearing.value = true
            scope.launch {
                // runCatching routes any thrown failure to onFailure, so the dialog closes only on
                // success.
                runCatching { invoke("clear_daily_limits", buildJsonObject { put("slaveAccountId", review.slaveAccountId) }) }
                    .onSuccess {
                        dismiss()
                        report(text.tr("独立上限配置已删除，账户只通过本地风控。", "The independent limits were removed; this account now relies on local risk controls."))
                    }
                    .onFailure { report(it.message ?: text.tr("删除失败", "Delete failed")) }
                // Reset after either outcome, so a failed delete leaves the button usable again.
                clearing.value = false
            }
        }
    }
}
