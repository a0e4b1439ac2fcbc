/*
 * Reads typed preference values from a raw JSON object, falling back to auto for unknown theme or
 * density values, and merges them with deployment settings.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class DesktopPreferences(val raw: JsonObject = emptyPayload) {
    val theme = raw.text("theme").takeIf { it in listOf("light", "dark") } ?: "auto"
    val density = raw.text("density").takeIf { it in listOf("compact", "comfortable") } ?: "auto"
    /**
     * A missing key, or any value other than the JSON literal false, leaves the alert on.
     */
    val soundAlerts = raw["soundAlerts"] != JsonPrimitive(false)
    val systemAlerts = raw["systemAlerts"] != JsonPrimitive(false)
    val hideSizing = raw.flag("hideSizing")
    val sidebarCollapsed = raw.flag("sidebarCollapsed")
    val skin = Skins.current(raw.text("skin"))

    /**
     * Keys in the patch replace existing keys, and other keys keep their values.
     */
    fun patched(patch: JsonObject): DesktopPreferences = DesktopPreferences(JsonObject(raw + patch))

    fun effectiveSkin(deployment: JsonObject): String {
        val forced = deployment.text("skin")
        return Skins.current(
            if (deployment.flag("showSkinSetting") && skin.isNotEmpty()) skin else forced,
        ).ifEmpty { "island" }
    }

    fun effectiveTheme(deployment: JsonObject): String =
        if (theme != "auto") {
            theme
        } else {
            deployment.text("theme").takeIf { it in listOf("light", "dark") } ?: "auto"
        }
}
