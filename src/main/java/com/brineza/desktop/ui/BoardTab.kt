/*
 * Board tabs, each carrying a Chinese and an English label.
 */
package com.brineza.desktop.ui

enum class BoardTab(val zh: String, val en: String) {
    Orders("订单", "Orders"),
    Positions("持仓", "Positions"),
    Unlinked("未关联订单", "Unlinked orders")
}
