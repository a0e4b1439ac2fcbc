/*
 * Maps a ScrollState onto the v2 ScrollbarAdapter by adding the frozen width to both the viewport
 * size and the content size.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter

/**
 * 带冻结列的 ScrollState 包一层，让悬浮滚动条只管「滚动内容」（冻结列永不滚走，
 * 不该被算进滚动范围）。viewportSize = 视口 + 冻结列宽 → 游标/可拖动范围/滚到底
 * 都以滚动内容区为准。
 */
private class FrozenScrollbarAdapter(
    private val state: ScrollState,
    private val frozen: Double,
) : ScrollbarAdapter {
    override val scrollOffset: Double get() = state.value.toDouble()
    override val viewportSize: Double get() = state.viewportSize + frozen
    /**
     * For example, maxValue 300, viewportSize 500 and frozen 100 give a content size of 900 and a
     * viewport of 600, so the draggable range stays 300.
     */
    override val contentSize: Double get() = state.maxValue + state.viewportSize + frozen

    override suspend fun scrollTo(scrollOffset: Double) {
        // Truncates the offset to Int and clamps it, so dragging past either end stops at 0 or
        // maxValue.
        state.scrollTo(scrollOffset.toInt().coerceIn(0, state.maxValue))
    }
}
