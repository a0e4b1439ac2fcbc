/*
 * find scans available() in order and returns the first skin whose id matches, so with duplicate
 * ids the earlier entry wins.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.Skins

/** 皮肤目录：列出可用皮肤并提供各皮肤的图片。 */
interface SkinCatalog {
    fun available(): List<Skin>

    /** 指定皮肤的图片；默认无图。 */
    fun images(skin: Skin): SkinImages = SkinImages.None

    /** 按 ID 查找皮肤；未找到返回 null。 */
    fun find(id: String): Skin? = available().firstOrNull { it.id == id }

    /** 占位目录：两套内置皮肤，无图。 */
    object Fallback : SkinCatalog {
        /**
         * Lists the md3 variant of a default skin first.
         */
        override fun available() = listOf(Skins.md3(Skin()), Skin())
    }
}
