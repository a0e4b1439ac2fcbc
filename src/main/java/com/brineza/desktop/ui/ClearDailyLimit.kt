/*
 * Sends the daily-limit clear command for one reviewed account, closes the dialog on success and
 * reports a localized engine message on failure.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.emptyPayload
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 清除每日亏损上限：成功后关闭对话框，失败时报告引擎错误信息；结束后复位清除中状态。 */
internal suspend fun clearDailyLimit(
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    review: AccountReview,
    dismiss: () -> Unit,
    report: (String) -> Unit,
    text: UiText,
    clearing: MutableState<Boolean>,
) {
    try {
        // The payload comes from the review applied to an empty payload; if invoke throws, dismiss
        // is skipped.
        invoke(EngineCommand.AccountDailyLimitClear, review.payload(emptyPayload))
        dismiss()
    } catch (error: CancellationException) {
        // Rethrowing cancellation stops the coroutine instead of reporting it as an error.
        throw error
    } catch (error: Exception) {
        // The code is empty for failures that are not EngineException.
        report(engineMessage((error as? EngineException)?.code.orEmpty(), error.message.orEmpty(), text.language))
    } finally {
        // Runs on success, failure and cancellation alike.
        clearing.value = false
    }
}
