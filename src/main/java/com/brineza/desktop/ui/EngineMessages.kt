/*
 * Turns a status code from the private engine or the desktop layer into a one-line message in
 * English or Chinese. Known codes get fixed wording, and any other code falls back to the detail
 * text passed through displayText, so detail is read only in that fallback case.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.displayText

/**
 * The language check is an exact string match, so "EN" or "en-US" also gets the Chinese text. For
 * example, "ENGINE_STOPPED" with "en" returns "The private engine stopped.", while the same code
 * with "fr" returns the Chinese sentence.
 */
internal fun engineMessage(code: String, detail: String, language: String): String {
  // Picks the English text only for "en"; every other language gets the Chinese text.
  fun tr(zh: String, en: String): String = if (language == "en") en else zh

  // Codes match by exact, case-sensitive equality. WRONG_ENGINE, INVALID_FRAME, EVENT_OVERFLOW and
  // FRAME_TOO_LARGE all share one transport-failure message. Any code not listed here reaches the
  // else branch, so adding a new code needs its own branch to get fixed wording.
  return when (code) {
    "INVALID_SECRET" ->
      tr(
        "密钥返回值无法核实，请关闭窗口后重新核对。",
        "The secret response could not be verified; close and review again.",
      )
    "SIMULATED_EXTERNAL_LINK" ->
      tr("模拟模式不会打开外部浏览器。", "Simulation does not open an external browser.")
    "INVALID_EXTERNAL_LINK" ->
      tr(
        "链接不属于允许的公开项目页面，未打开。",
        "The link is outside the allowed public project pages and was not opened.",
      )
    "SIMULATED_DESKTOP_ACTION" ->
      tr(
        "模拟模式不会打开文件夹或请求管理员权限。",
        "Simulation does not open folders or request administrator rights.",
      )
    "STALE_CONFIGURATION" ->
      tr(
        "已核对的配置发生变化，请重新核对当前设置。",
        "The reviewed configuration changed; review the current settings again.",
      )
    "TEXT_FILE_TOO_LARGE" ->
      tr("文本文件超过大小上限。", "The text file exceeds its size limit.")
    "REQUEST_TOO_LARGE" ->
      tr(
        "操作参数超过桌面通信大小上限。",
        "The request exceeds the desktop transport size limit.",
      )
    "DESKTOP_SERVICE_UNAVAILABLE" ->
      tr(
        "系统文件选择或剪贴板服务不可用。",
        "The system file picker or clipboard service is unavailable.",
      )
    "ENGINE_STOPPED" -> tr("私有引擎已停止。", "The private engine stopped.")
    "CHART_TIMEOUT" ->
      tr(
        "图表请求超时；可重新选择图表或重新核实主力合约。",
        "The chart request timed out; reselect the chart or re-verify the main contract.",
      )
    "ACCOUNT_IDENTITY_CHANGED" ->
      tr(
        "账户身份已变化，请重新打开后再试。",
        "The account identity changed; reopen and try again.",
      )
    "STALE_REVIEW" ->
      tr(
        "确认资料已过期，请重新打开并核对。",
        "The review expired; reopen and review it again.",
      )
    "OUTCOME_UNCONFIRMED" ->
      tr(
        "操作未及时确认；不会重发，请核对账户状态。",
        "The operation was not confirmed in time; it will not be resent. Reconcile account state.",
      )
    "ENGINE_DISCONNECTED" ->
      tr(
        "私有引擎已断开，请核对账户状态后重新打开程序。",
        "The private engine disconnected. Reconcile account state before reopening the application.",
      )
    "ELEVATION_CANCELLED" ->
      tr("已取消管理员删除，目录仍保留。", "Administrator removal was cancelled; the folders remain.")
    "ELEVATION_UNAVAILABLE" ->
      tr("管理员删除未能启动", "Administrator removal could not start")
    "LOGIN_FOLDER_MISSING" ->
      tr("登录浏览器临时目录已不存在", "The login browser folder no longer exists")
    "WRONG_ENGINE",
    "INVALID_FRAME",
    "EVENT_OVERFLOW",
    "FRAME_TOO_LARGE" ->
      tr(
        "引擎通信校验失败，连接已关闭。请核对账户状态。",
        "Engine transport validation failed and the connection closed. Reconcile account state.",
      )
    else -> displayText(detail)
  }
}
