/*
 * Immutable branding text for the desktop skin, holding Chinese and English variants of the
 * subtitle, contact label and notice; only the title and subtitles have non-empty defaults.
 */
package com.brineza.desktop.model

data class SkinBrand(
    val title: String = "BrineZa Tradovate",
    val subtitleZh: String = "账户跟单工作台",
    val subtitleEn: String = "Account copy workspace",
    val linkLabel: String = "",
    val linkUrl: String = "",
    val contactLabelZh: String = "",
    val contactLabelEn: String = "",
    val contactText: String = "",
    val copyright: String = "",
    val noticeZh: String = "",
    val noticeEn: String = ""
)
