/*
 * Holds a theme skin: brand, colour and radius overrides, image and icon file names, and header
 * layout ratios. The defaults form the built-in dark-only island skin. The scheme field limits
 * which modes the skin allows, and dark() combines that limit with the user's theme and the system
 * setting to pick the render mode.
 */
package com.brineza.desktop.model

/** 皮肤包：品牌 + 令牌覆盖 + 资源路径 + 版式提示。 */
data class Skin(
    val id: String = "island",
    val nameZh: String = "海岛冒险",
    val nameEn: String = "Island adventure",
    /** 配色面：dark=仅深色 / light=仅浅色 / 其它=随用户模式 */
    val scheme: String = "dark",
    val builtin: Boolean = true,
    val brand: SkinBrand = SkinBrand(),
    val palette: Map<String, Long> = emptyMap(),
    /** 角色 → 渐变颜色列表 */
    val gradients: Map<String, List<Long>> = emptyMap(),
    val radius: Map<String, Double> = emptyMap(),
    /** 种类 → 资源文件名 */
    val images: Map<String, String> = emptyMap(),
    val navIcons: Map<String, String> = emptyMap(),
    val metricIcons: Map<String, String> = emptyMap(),
    /** 主标题条：纵向起点与高度占比 */
    val headerBandTop: Double = 0.0,
    val headerBandHeight: Double = 1.0,
    /** 标题条基准高 */
    val headerHeight: Double = 0.0,
) {
    val md3: Boolean get() = id == "md3"
    val supportsLight: Boolean get() = scheme != "dark"
    val supportsDark: Boolean get() = scheme != "light"

    /** 给定用户模式（light/dark/其它）与系统暗色推断本次是否深色渲染 */
    fun dark(theme: String, systemDark: Boolean): Boolean = when {
        // The skin's scheme wins over the user's choice, so a "dark" scheme renders dark even when
        // theme is "light". The user's theme, and then the system setting, apply only when both
        // modes are supported.
        !supportsLight -> true
        !supportsDark -> false
        theme == "dark" -> true
        theme == "light" -> false
        else -> systemDark
    }
}
