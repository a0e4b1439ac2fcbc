/*
 * Describes one table column: its title, width and visibility, plus functions that turn a row's
 * JsonObject into cell text, tone or composable content.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

data class TableColumn(
    val title: String,
    val width: Int,
    val visible: Boolean = true,
    val tone: ((JsonObject) -> String)? = null,
    val numeric: Boolean = false,
    val color: CellColor = CellColor.Plain,
    val content: @Composable ((JsonObject) -> Unit)? = null,
    val value: (JsonObject) -> String,
)
