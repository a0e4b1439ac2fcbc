/*
 * Manual orders come from self-test or a --manual-orders argument when isolated, otherwise from
 * the deployment's showManualOrders flag.
 */
@file:JvmName("DesktopPreferencesKt")

package com.brineza.desktop.model

import com.brineza.desktop.protocol.flag
import kotlinx.serialization.json.JsonObject

internal fun manualOrdersAvailable(
    isolated: Boolean,
    selfTest: Boolean,
    arguments: Set<String>,
    deployment: JsonObject,
): Boolean = if (isolated) selfTest || "--manual-orders" in arguments else deployment.flag("showManualOrders")
