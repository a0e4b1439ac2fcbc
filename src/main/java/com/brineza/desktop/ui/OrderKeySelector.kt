/*
 * Stores orderKey as a lambda, so callers can pass it as a function value for order JSON objects.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.orderKey
import kotlinx.serialization.json.JsonObject

private val orderKeySelector: (JsonObject) -> String = { orderKey(it) }
