/*
 * Lists the tabs of the group screen, each with a Chinese and an English label.
 */
package com.brineza.desktop.ui

/**
 * entries and values() return these in declaration order.
 */
enum class GroupTab(val zh: String, val en: String) {
    Members("全部跟单组", "All groups"),
    Rules("跟单规则", "Copy rules"),
    Schedule("定时计划", "Schedules"),
    News("新闻日历", "News"),
    Occurrences("计划记录", "Schedule history"),
    Requests("请求记录", "Request history"),
    Flatten("全平任务", "Flatten tasks"),
}
