/*
 * Cleans leftover login folders in up to three steps: an engine cleanup, an administrator removal
 * only if rows remain, then a second engine pass. Only rows still left after that pass produce a
 * localized report. Engine failures are not caught here and reach the caller.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.rows
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** 清理登录残留：先重试清理，仍有残留则以管理员权限删除，再复查并报告未能删除的目录。 */
internal suspend fun cleanLoginLeftovers(
    invoke: suspend (EngineCommand, JsonObject) -> JsonElement,
    services: DesktopServices,
    report: (String) -> Unit,
    text: UiText,
) {
    val retry = invoke(EngineCommand.ConnectionCleanLoginLeftovers, emptyPayload).jsonObject
    // An empty leftovers list ends the job with no report.
    if (rows(retry, "leftovers").isEmpty()) return
    services.removeLoginLeftoversAsAdministrator()
    // This second pass rechecks what remains after the administrator removal.
    val remaining = invoke(EngineCommand.ConnectionCleanLoginLeftovers, emptyPayload).jsonObject
    if (rows(remaining, "leftovers").isNotEmpty()) {
        report(text.tr(
            "仍有目录未能删除：请关闭残留的独立浏览器窗口后重试，或打开所在文件夹手动删除。",
            "Some folders could not be removed: close any remaining isolated browser window and retry, or open the folder and delete them by hand.",
        ))
    }
}
