/*
 * Holds a Rithmic password and remember choice, validates them, and turns them into a JSON request
 * tied to a connection id.
 */
package com.brineza.desktop.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class RithmicLoginDraft(
    val password: String = "",
    val remember: Boolean = false,
) {
    /**
     * Accepts 1 to 256 characters; anything else throws InputProblem.
     */
    fun check() {
        if (password.isEmpty() || password.length > 256) {
            throw InputProblem("请输入 Rithmic 密码。", "Enter the Rithmic password.")
        }
    }

    fun payload(connectionId: String): JsonObject {
        check()
        return buildJsonObject {
            put("id", connectionId)
            put("password", password)
            put("remember", remember)
        }
    }
}
