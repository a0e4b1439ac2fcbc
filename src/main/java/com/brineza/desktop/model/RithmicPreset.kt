/*
 * Describes a Rithmic preset: key, environment, gateway and system name.
 */
package com.brineza.desktop.model

data class RithmicPreset(val key: String, val environment: String, val gateway: String, val systemName: String)
