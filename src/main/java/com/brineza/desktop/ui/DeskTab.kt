/*
 * Desk tabs, each with a Chinese and an English label.
 */
package com.brineza.desktop.ui

/**
 * Dock tabs with Chinese and English labels; the enum name is the WTabs key and is turned back
 * with valueOf, so renaming an entry changes that key.
 */
enum class DeskTab(val zh: String, val en: String) {
    Orders("订单", "Orders"),
    Positions("持仓", "Positions"),
    Requests("请求记录", "Request history"),
    Flatten("全平任务", "Flatten tasks"),
}
