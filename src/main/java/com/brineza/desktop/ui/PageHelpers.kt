/*
 * The row search and the toolbar action that the run pages share, written as Workspace.2.kt (the
 * workspace's file, still in src/pending) writes them, so these pages build before it does. Once
 * Workspace.2.kt's copies are in the build, one of the two goes.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Serializes the whole row to JSON text and searches it for the trimmed query, ignoring case, so
 * keys and quotes can match as well as values. A blank query keeps every row; the query " abc "
 * matches a row whose JSON contains "ABC" anywhere.
 */
fun matches(row: JsonObject, query: String): Boolean =
    query.isBlank() || row.toString().contains(query.trim(), ignoreCase = true)

/**
 * Adds 8 dp of bottom padding under the button and passes the tag through to WButton.
 */
@Composable
fun Action(label: String, tag: String, enabled: Boolean, style: WStyle = WStyle.Default, glyph: String? = null, onClick: () -> Unit) {
    WButton(label, onClick, Modifier.padding(bottom = 8.dp), style, glyph, enabled, tag)
}
