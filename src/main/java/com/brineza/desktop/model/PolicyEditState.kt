/*
 * Holds one group's edit session: a schedule draft derived from the group by default, plus save
 * flags and an error.
 */
package com.brineza.desktop.model

import kotlinx.serialization.json.JsonObject

data class PolicyEditState(
    val group: JsonObject,
    val schedule: ScheduleDraft = ScheduleDraft.from(group),
    val busy: Boolean = false,
    val pending: Boolean = false,
    val saved: Boolean = false,
    val error: Exception? = null,
)
