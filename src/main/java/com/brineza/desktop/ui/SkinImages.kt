/*
 * Image lookups return null when nothing matches; implementations must supply only image, while
 * nav and metric icons default to null.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

interface SkinImages {
    fun image(key: String): ImageBitmap?

    /** 按页取导航图标；默认无。 */
    fun navIcon(page: String): ImageBitmap? = null

    /** 按指标 key 取指标面板图标；默认无。 */
    fun metricIcon(key: String): ImageBitmap? = null

    /**
     * Returns null for every lookup.
     */
    object None : SkinImages {
        override fun image(key: String): ImageBitmap? = null
    }
}
