/*
 * Lists the workspace pages, each with a Chinese label, an English label and a one-character
 * glyph, in declaration order.
 */
package com.brineza.desktop.ui

enum class WorkspacePage(val zh: String, val en: String, val glyph: String) {
    Connections("连接", "Connections", "↔"),
    Accounts("账户", "Accounts", "◎"),
    Groups("跟单组", "Copy groups", "⇄"),
    Overview("总览", "Overview", "◫"),
    Board("订单对照", "Order board", "▦"),
    Manual("手动下单", "Manual orders", "⇵"),
    Webhook("Webhook", "Webhook", "⌘"),
    Pine("Pine 策略", "Pine strategies", "⌁"),
    Activity("活动日志", "Activity", "≡"),
    Settings("设置", "Settings", "⚙"),
}
