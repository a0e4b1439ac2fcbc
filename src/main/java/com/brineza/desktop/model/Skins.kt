/*
 * Turns skin manifests and deployment config into Skin values and works out the color map a skin
 * draws with. parse reads a manifest JSON object and drops or clamps any field that fails its
 * check instead of failing, and branded then lays deployment brand overrides over the result; md3
 * builds the fixed Material Design 3 skin instead. palette stacks three color maps, with later
 * ones winning: the light or dark base, the skin's own palette, and, when the skin's md3 flag is
 * set, the Material kit built by md3Kit. preferredId picks which skin id to load from the saved
 * choice and the deployment config.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.round

object Skins {
    const val Island = "island"
    const val Md3 = "md3"
    /**
     * Saved or configured ids with this value are turned into Md3 by current.
     */
    const val LegacyFluent = "fluent"

    /**
     * Every other id, including unknown ones, passes through unchanged.
     */
    fun current(id: String): String = if (id == LegacyFluent) Md3 else id

    // "#RRGGBB" gets an opaque alpha, "#AARRGGBB" is taken as is.
    fun color(value: String): Long? {
        // Anything other than '#' plus exactly 6 or 8 hex digits gives null, so callers can filter
        // on color(it) != null and then use !! safely on the same string.
        if (!value.matches(Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$"))) return null
        val rgb = value.drop(1).toLong(16)
        // Example: "#F5F7FB" parses to 0xF5F7FB and becomes 0xFFF5F7FB. A Long holds every 8-digit
        // value as a positive number, so the alpha byte never flips the sign.
        return if (value.length == 7) 0xff00_0000 or rgb else rgb
    }

    /**
     * Accepts only https URLs of at most 200 characters, with a host of letters, digits, dots and
     * hyphens, an optional port of 1 to 5 digits, and an optional path that starts with '/' and
     * has no whitespace or backslash. Anything else, including a query with no path, becomes "".
     */
    fun safeLink(url: String): String = if (url.length <= 200 && Regex("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s\\\\]*)?$").matches(url)) url else ""

    /**
     * True only for a non-empty relative path under 200 characters that has no "..", no ':' and no
     * leading slash or backslash.
     */
    fun safePath(path: String): Boolean =
        path.length in 1..199 && !path.contains("..") && !path.contains(':') && !path.startsWith('/') && !path.startsWith('\\')

    fun clip(value: String, max: Int): String = if (value.length <= max) value else value.take(max)

    /**
     * Keeps only entries whose value is a JSON string that passes accept. Numbers, booleans,
     * nulls, arrays and objects are dropped silently, and no entry is ever rejected as an error.
     */
    private fun strings(source: JsonObject, key: String, accept: (String) -> Boolean): Map<String, String> =
        obj(source, key).mapNotNull { (name, value) ->
            val text = value.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: return@mapNotNull null
            if (accept(text)) name to text else null
        }.toMap()

    /**
     * Values stored as JSON strings are rejected even when they look numeric, so "12" gives null
     * but 12 gives 12.0.
     */
    private fun number(source: JsonObject, key: String): Double? = (source[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /**
     * A plain string fills both languages. An object fills each language from its own key and
     * falls back to the given default when that key is empty. Anything else, such as a missing
     * value or a number, gives both defaults.
     */
    private fun bilingual(value: JsonElement?, zh: String, en: String): Pair<String, String> = when (value) {
        is JsonPrimitive -> if (value.isString) value.content to value.content else zh to en
        is JsonObject -> text(value, "zh").ifEmpty { zh } to text(value, "en").ifEmpty { en }
        else -> zh to en
    }

    fun parse(id: String, builtin: Boolean, manifest: JsonObject): Skin {
        val nameValue = manifest["name"]
        // A name object without "zh" and a non-string name both fall back to the skin id.
        val nameZh = when (nameValue) {
            is JsonObject -> text(nameValue, "zh").ifEmpty { id }
            is JsonPrimitive -> if (nameValue.isString) nameValue.content else id
            else -> id
        }
        // English falls back to the Chinese name, which may itself be the id.
        val nameEn = if (nameValue is JsonObject) text(nameValue, "en").ifEmpty { nameZh } else nameZh
        val brandRaw = obj(manifest, "brand")
        val defaultBrand = SkinBrand()
        // Only the subtitle falls back to the SkinBrand defaults. Contact label and notice fall
        // back to empty strings.
        val (subtitleZh, subtitleEn) = bilingual(brandRaw["subtitle"], defaultBrand.subtitleZh, defaultBrand.subtitleEn)
        val contact = obj(brandRaw, "contact")
        val (contactZh, contactEn) = bilingual(contact["label"], "", "")
        val (noticeZh, noticeEn) = bilingual(brandRaw["notice"], "", "")
        // The link label is kept as given even when safeLink blanks the url, so a label can exist
        // with no url.
        val brand = SkinBrand(
            title = text(brandRaw, "title").takeIf(String::isNotEmpty)?.take(40) ?: defaultBrand.title,
            subtitleZh = subtitleZh,
            subtitleEn = subtitleEn,
            linkLabel = text(obj(brandRaw, "link"), "label"),
            linkUrl = safeLink(text(obj(brandRaw, "link"), "url")),
            contactLabelZh = contactZh,
            contactLabelEn = contactEn,
            contactText = text(contact, "text"),
            copyright = clip(text(brandRaw, "copyright"), 120),
            noticeZh = clip(noticeZh, 400),
            noticeEn = clip(noticeEn, 400),
        )
        // Each numeric entry is clamped into 0..1, and entries that are not primitives are dropped
        // before the size check below.
        val band = (obj(manifest, "header")["band"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.coerceIn(0.0, 1.0) }.orEmpty()
        // Example: [0.1, 0.5] is valid because 0.5 >= 0.2 and the sum is 0.6. [0.7, 0.5] sums to
        // 1.2, so it falls back to 0.0 and 1.0. So does any array that does not end up with
        // exactly 2 entries.
        val valid = band.size == 2 && band[1] >= .2 && band[0] + band[1] <= 1.0
        // Scheme is "dark" or "light" only when spelled exactly so, otherwise "both". Gradients
        // keep only their valid colors and are dropped when fewer than 2 remain. Radii must be
        // JSON numbers and are clamped to 0..32. A header height is clamped to 120..240, and a
        // missing one gives 0.0.
        return Skin(
            id,
            nameZh,
            nameEn,
            text(manifest, "scheme").takeIf { it in setOf("dark", "light") } ?: "both",
            builtin,
            brand,
            strings(manifest, "palette", { color(it) != null }).mapValues { color(it.value)!! },
            obj(manifest, "gradients").mapNotNull { (name, value) -> (value as? JsonArray)?.mapNotNull { item -> (item as? JsonPrimitive)?.contentOrNull?.let(::color) }?.takeIf { it.size >= 2 }?.let { name to it } }.toMap(),
            obj(manifest, "radius").mapNotNull { (name, value) -> (value as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.coerceIn(0.0, 32.0)?.let { name to it } }.toMap(),
            strings(manifest, "images", ::safePath),
            strings(manifest, "navIcons", ::safePath),
            strings(manifest, "metricIcons", ::safePath),
            if (valid) band[0] else 0.0,
            if (valid) band[1] else 1.0,
            number(obj(manifest, "header"), "height")?.coerceIn(120.0, 240.0) ?: 0.0,
        )
    }

    /**
     * Builds the fixed Material Design 3 skin and takes only the brand and the "logo" image from
     * the given skin. Passing null gives the default SkinBrand and no images.
     */
    fun md3(skin: Skin?): Skin {
        val brand = skin?.brand ?: SkinBrand()
        return Skin(
            Md3,
            "Material Design 3",
            "Material Design 3",
            "both",
            true,
            brand,
            radius = mapOf("card" to 12.0, "button" to 9999.0, "input" to 4.0, "chip" to 8.0, "tooltip" to 4.0, "dialog" to 28.0),
            images = skin?.images?.filterKeys { it == "logo" }.orEmpty(),
        )
    }

    /**
     * Overlays deployment brand settings onto an already parsed skin. A field changes only when
     * the config gives it a non-empty value, so a partial config leaves the rest of the brand as
     * it was.
     */
    fun branded(skin: Skin, config: JsonObject): Skin {
        // An empty config returns the very same skin object without copying it.
        if (config.isEmpty()) return skin
        val brandConfig = obj(config, "brand")
        var brand = skin.brand
        text(brandConfig, "title").takeIf(String::isNotEmpty)?.let { brand = brand.copy(title = it.take(40)) }
        val (subtitleZh, subtitleEn) = bilingual(brandConfig["subtitle"], "", "")
        subtitleZh.takeIf(String::isNotEmpty)?.let { brand = brand.copy(subtitleZh = it) }
        subtitleEn.takeIf(String::isNotEmpty)?.let { brand = brand.copy(subtitleEn = it) }
        // Label and url are replaced together and only when the url passes safeLink. A label with
        // a rejected url changes nothing.
        safeLink(text(obj(brandConfig, "link"), "url")).takeIf(String::isNotEmpty)?.let {
            brand = brand.copy(linkLabel = text(obj(brandConfig, "link"), "label"), linkUrl = it)
        }
        val contact = obj(brandConfig, "contact")
        // The contact block is replaced as a whole once its text is non-empty. A missing label
        // then sets both labels to "" rather than keeping the old ones.
        if (text(contact, "text").isNotEmpty()) {
            val (zh, en) = bilingual(contact["label"], "", "")
            brand = brand.copy(contactLabelZh = zh, contactLabelEn = en, contactText = text(contact, "text"))
        }
        text(brandConfig, "copyright").takeIf(String::isNotEmpty)?.let { brand = brand.copy(copyright = clip(it, 120)) }
        val (noticeZh, noticeEn) = bilingual(brandConfig["notice"], "", "")
        noticeZh.takeIf(String::isNotEmpty)?.let { brand = brand.copy(noticeZh = clip(it, 400)) }
        noticeEn.takeIf(String::isNotEmpty)?.let { brand = brand.copy(noticeEn = clip(it, 400)) }
        return skin.copy(brand = brand)
    }

    // Blends top over base per RGB channel; the result is opaque.
    private fun over(top: Long, alpha: Double, base: Long): Long {
        // Example: blending 0x1D at 0.08 over 0xFE gives round(29*0.08 + 254*0.92) = round(236.0)
        // = 236, that is 0xEC.
        fun channel(shift: Int) = (round(((top shr shift) and 0xff) * alpha + ((base shr shift) and 0xff) * (1 - alpha)).toLong() shl shift)
        // The alpha bytes of top and base are never read, and the result always has alpha 0xFF.
        return 0xff00_0000 or channel(16) or channel(8) or channel(0)
    }

    /**
     * Expands Material role colors into the per-component keys the UI reads. getValue throws when
     * a needed role such as Surface, Outline or InverseSurface is missing, so roles must contain
     * them all.
     */
    private fun md3Kit(roles: Map<String, String>): Map<String, Long> {
        // !! throws at startup if any role string is not valid hex.
        val role = roles.mapValues { color(it.value)!! }
        // With map +, the keys on the right win.
        return role + componentColors(role)
    }

    /**
     * The per-component keys the UI reads, each taken from the Material role it follows (the kit
     * theme also fills them for palettes that lack them). 0L has an alpha of zero, so those parts
     * are fully transparent.
     */
    fun componentColors(role: Map<String, Long>): Map<String, Long> {
        return mapOf(
            "SurfaceLowest" to role.getValue("Surface"),
            "CardBackground" to role.getValue("Surface"),
            "CardBorder" to role.getValue("OutlineVariant"),
            "SidebarBackground" to role.getValue("Surface"),
            "NavActiveBackground" to role.getValue("SecondaryContainer"),
            "NavActiveForeground" to role.getValue("OnSecondaryContainer"),
            "ButtonPrimaryBorder" to 0L,
            "ButtonAccentBorder" to 0L,
            "ButtonDangerBorder" to 0L,
            "ButtonTonalBorder" to 0L,
            "ButtonTonalBackground" to role.getValue("SecondaryContainer"),
            "ButtonTonalForeground" to role.getValue("OnSecondaryContainer"),
            "ButtonDefaultBackground" to 0L,
            "ButtonDefaultBorder" to role.getValue("Outline"),
            "FieldBackground" to 0L,
            "FieldBorder" to role.getValue("Outline"),
            "FieldHover" to role.getValue("OnSurface"),
            "MenuBackground" to role.getValue("SurfaceContainer"),
            "MenuSelected" to role.getValue("SecondaryContainer"),
            "MenuSelectedForeground" to role.getValue("OnSecondaryContainer"),
            "TooltipBackground" to role.getValue("InverseSurface"),
            "TooltipForeground" to role.getValue("InverseOnSurface"),
            "TooltipBorder" to 0L,
            "DialogBackground" to role.getValue("SurfaceHigh"),
            "DialogBorder" to 0L,
            "DialogFooter" to 0L,
            "DialogFooterRule" to 0L,
            "TableHeader" to role.getValue("Surface"),
            "RowSelected" to role.getValue("SurfaceHighest"),
            "RowHover" to over(role.getValue("OnSurface"), 0.08, role.getValue("Surface")),
        )
    }

    /**
     * Base light colors that every skin starts from. !! runs while the object initializes, so one
     * bad hex string here would fail the whole object.
     */
    val LightColors: Map<String, Long> = mapOf(
        "Surface" to "#F5F7FB",
        "SurfaceLow" to "#EEF1F7",
        "SurfaceHigh" to "#E7EBF3",
        "SurfaceHighest" to "#DEE4EE",
        "SurfaceLowest" to "#FFFFFF",
        "OnSurface" to "#202738",
        "OnSurfaceVariant" to "#626B7D",
        "Outline" to "#929BAD",
        "OutlineVariant" to "#DEE3ED",
        "Primary" to "#6651B8",
        "OnPrimary" to "#FFFFFF",
        "PrimaryContainer" to "#EDE7FC",
        "OnPrimaryContainer" to "#3D287D",
        "SecondaryContainer" to "#E9EDF6",
        "OnSecondaryContainer" to "#39465F",
        "Error" to "#B73546",
        "OnError" to "#FFFFFF",
        "ErrorContainer" to "#FBE8EB",
        "OnErrorContainer" to "#8D2332",
        "WarningContainer" to "#FFF1D8",
        "OnWarningContainer" to "#865715",
        "Warning" to "#9A5B00",
        "Success" to "#18794E",
        "SuccessContainer" to "#E3F3EA",
        "OnSuccessContainer" to "#16613F",
    ).mapValues { color(it.value)!! }

    /**
     * Has the same keys as LightColors, so switching to dark replaces every base entry and leaves
     * none of the light values behind.
     */
    val DarkColors: Map<String, Long> = mapOf(
        "Surface" to "#11151F",
        "SurfaceLow" to "#171D29",
        "SurfaceHigh" to "#272F40",
        "SurfaceHighest" to "#354058",
        "SurfaceLowest" to "#1B2230",
        "OnSurface" to "#E7ECF5",
        "OnSurfaceVariant" to "#A6B1C5",
        "Outline" to "#718099",
        "OutlineVariant" to "#30394C",
        "Primary" to "#C5B8FF",
        "OnPrimary" to "#302365",
        "PrimaryContainer" to "#383153",
        "OnPrimaryContainer" to "#E7DFFF",
        "SecondaryContainer" to "#2B3549",
        "OnSecondaryContainer" to "#C5D1E7",
        "Error" to "#FFA9B2",
        "OnError" to "#611C2B",
        "ErrorContainer" to "#452A35",
        "OnErrorContainer" to "#FFC1C8",
        "WarningContainer" to "#403522",
        "OnWarningContainer" to "#F4CE8D",
        "Warning" to "#F2C66D",
        "Success" to "#85D8AE",
        "SuccessContainer" to "#233D36",
        "OnSuccessContainer" to "#9FE3BE",
    ).mapValues { color(it.value)!! }

    /**
     * Material role hex strings. md3Kit parses them and reads several of them with getValue.
     */
    private val Md3Light = mapOf(
        "Surface" to "#FEF7FF", "OnSurface" to "#1D1B20", "SurfaceVariant" to "#E7E0EC", "OnSurfaceVariant" to "#49454F",
        "SurfaceDim" to "#DED8E1", "SurfaceBright" to "#FEF7FF", "SurfaceContainerLowest" to "#FFFFFF", "SurfaceLow" to "#F7F2FA",
        "SurfaceContainer" to "#F3EDF7", "SurfaceHigh" to "#ECE6F0", "SurfaceHighest" to "#E6E0E9", "Outline" to "#79747E",
        "OutlineVariant" to "#CAC4D0", "InverseSurface" to "#322F35", "InverseOnSurface" to "#F5EFF7", "InversePrimary" to "#D0BCFF",
        "Primary" to "#6750A4", "OnPrimary" to "#FFFFFF", "PrimaryContainer" to "#EADDFF", "OnPrimaryContainer" to "#21005D",
        "Secondary" to "#625B71", "OnSecondary" to "#FFFFFF", "SecondaryContainer" to "#E8DEF8", "OnSecondaryContainer" to "#1D192B",
        "Tertiary" to "#7D5260", "OnTertiary" to "#FFFFFF", "TertiaryContainer" to "#FFD8E4", "OnTertiaryContainer" to "#31111D",
        "Error" to "#B3261E", "OnError" to "#FFFFFF", "ErrorContainer" to "#F9DEDC", "OnErrorContainer" to "#410E0B",
        "Success" to "#006D43", "OnSuccess" to "#FFFFFF", "SuccessContainer" to "#92F7BC", "OnSuccessContainer" to "#002111",
        "Warning" to "#8B5000", "OnWarning" to "#FFFFFF", "WarningContainer" to "#FFDCBE", "OnWarningContainer" to "#2D1600",
    )

    private val Md3Dark = mapOf(
        "Surface" to "#141218", "OnSurface" to "#E6E0E9", "SurfaceVariant" to "#49454F", "OnSurfaceVariant" to "#CAC4D0",
        "SurfaceDim" to "#141218", "SurfaceBright" to "#3B383E", "SurfaceContainerLowest" to "#0F0D13", "SurfaceLow" to "#1D1B20",
        "SurfaceContainer" to "#211F26", "SurfaceHigh" to "#2B2930", "SurfaceHighest" to "#36343B", "Outline" to "#938F99",
        "OutlineVariant" to "#49454F", "InverseSurface" to "#E6E0E9", "InverseOnSurface" to "#322F35", "InversePrimary" to "#6750A4",
        "Primary" to "#D0BCFF", "OnPrimary" to "#381E72", "PrimaryContainer" to "#4F378B", "OnPrimaryContainer" to "#EADDFF",
        "Secondary" to "#CCC2DC", "OnSecondary" to "#332D41", "SecondaryContainer" to "#4A4458", "OnSecondaryContainer" to "#E8DEF8",
        "Tertiary" to "#EFB8C8", "OnTertiary" to "#492532", "TertiaryContainer" to "#633B48", "OnTertiaryContainer" to "#FFD8E4",
        "Error" to "#F2B8B5", "OnError" to "#601410", "ErrorContainer" to "#8C1D18", "OnErrorContainer" to "#F9DEDC",
        "Success" to "#76DAA1", "OnSuccess" to "#003920", "SuccessContainer" to "#005231", "OnSuccessContainer" to "#92F7BC",
        "Warning" to "#FFB871", "OnWarning" to "#4A2800", "WarningContainer" to "#6A3C00", "OnWarningContainer" to "#FFDCBE",
    )

    /**
     * Object properties initialize in declaration order, so these must stay below Md3Light and
     * Md3Dark. If moved above them, md3Kit would receive an uninitialized map.
     */
    private val Md3LightPalette = md3Kit(Md3Light)

    private val Md3DarkPalette = md3Kit(Md3Dark)

    /**
     * Later maps override earlier ones. A skin's own palette overrides the base, and for md3 skins
     * the Material kit then overrides that palette for every key it defines.
     */
    fun palette(skin: Skin, dark: Boolean): Map<String, Long> =
        (if (dark) DarkColors else LightColors) + skin.palette + if (skin.md3) if (dark) Md3DarkPalette else Md3LightPalette else emptyMap()

    fun preferredId(saved: String, deployment: JsonObject): String {
        // A configured id longer than 40 characters counts as absent. It is not checked against
        // the known skins.
        val configured = text(deployment, "skin").takeIf { it.length in 1..40 }.orEmpty()
        // With the setting hidden, the deployment's skin wins over the user's saved choice. With
        // it shown, the order is saved, then configured, then Island. Example: a saved "fluent"
        // with the setting shown comes back as "md3" through current.
        val candidate = if (!flag(deployment, "showSkinSetting")) configured.ifEmpty { Island } else saved.ifEmpty { configured.ifEmpty { Island } }
        return current(candidate)
    }
}
