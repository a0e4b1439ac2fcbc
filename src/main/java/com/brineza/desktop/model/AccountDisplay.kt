/*
 * The extension form of accountDisplay (SetupDrafts.kt) that callers write as row.accountDisplay().
 */
package com.brineza.desktop.model

import kotlinx.serialization.json.JsonObject

@JvmName("accountDisplayOf") internal fun JsonObject.accountDisplay(): String = accountDisplay(this)
