/*
 * Desk tabs, each with a Chinese and an English label.
 */
package com.brineza.desktop.ui

enum class DeskTab(val zh: String, val en: String) {
    Orders("订单", "Orders"),
    Positions("持仓", "Positions"),
    Requests("请求记录", "Request history"),
    Flatten("全平任务", "Flatten tasks"),
}
