/*
 * Carries one engine launch's settings; as a data class, it gets value-based equals, hashCode and
 * copy.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.EngineLaunch
import java.io.File
import kotlinx.serialization.json.JsonObject

data class LaunchPlan(
    val engine: EngineLaunch,
    val isolated: Boolean,
    val preferences: PreferencePaths,
    val deployment: JsonObject,
    val manualOrders: Boolean,
    val version: String,
    val owned: File?
)
