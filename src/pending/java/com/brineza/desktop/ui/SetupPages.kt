/*
 * Renders the connections setup page from an engine state object by reading its "connections" and
 * "brokers" rows. It keeps the selection valid, derives flags for the action row, and shows a
 * leftover-login card and a filterable table. The caller owns the selection: the page reads
 * `selected` and reports changes only through `select`. Mutating actions depend on being connected
 * and on the state not being flagged "frozen".
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.UnavailableDesktopServices
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `services` and `invoke` are passed unchanged to LoginLeftoverCard, and `services` also goes to
 * tokenExpiryCell.
 */
@Composable
fun ColumnScope.ConnectionPage(state: JsonObject, selected: String, query: String, text: UiText, connected: Boolean, running: Set<String>, run: (EngineCommand, JsonObject) -> Unit, open: (SetupDialog?) -> Unit, services: DesktopServices? = UnavailableDesktopServices, invoke: (suspend (EngineCommand, JsonObject) -> JsonElement)? = null, select: (String) -> Unit) {
    val report = LocalReport.current
    val models = rows(state, "connections")
    // This is null when no row id equals `selected`, including when there are no connections. The
    // values derived below then become false, empty or null.
    val selectedConnection = models.firstOrNull { it.text("id") == selected }
    // Falls back to the first connection when the selected one is gone.
    LaunchedEffect(models.map { it.text("id") }, selected) {
        // The effect is keyed on the id list, so it reruns when connections are added or removed.
        // With no connections nothing is selected.
        if (selectedConnection == null && models.isNotEmpty()) select(models.first().text("id"))
    }
    val brokers = rows(state, "brokers")
    // This is true only when the selected row's "login" text is exactly "password", and false with
    // no selection.
    val password = selectedConnection?.text("login") == "password"
    val sourceName = selectedConnection?.text("sourceName").orEmpty()
    // `manage` is a settings dialog only for a selected connection flagged "configurable", and
    // null otherwise.
    val manage = selectedConnection?.takeIf { it.flag("configurable") }
        ?.let { connectionSettingsDialog(it) }
    val canMutate = connected && !state.flag("frozen")
    // A top-up is offered only when mutation is allowed and newConnectionDialog returns a dialog
    // for the connection's "source".
    val topUpSource = selectedConnection?.takeIf {
        canMutate && newConnectionDialog(it.text("source")) != null
    }
    val topUpConnection = topUpSource != null
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        connectionPageBody(text = text, canMutate = canMutate, open = open, brokers = brokers, password = password, sourceName = sourceName, topUpConnection = topUpConnection,
            running = running, selected = selected, topUpSource = topUpSource, run = run, report = report, manage = manage, wrap = this)
    }
    LoginLeftoverCard(state, text, canMutate, services, invoke)
    // True when some connection comes from a source other than the first broker.
    val platformOptions = models.any { it.text("source") != brokers.firstOrNull()?.text("id") }
    // The Platform column receives platformOptions as its third argument.
    val columns = listOf(
        TableColumn(text.tr("\u8fde\u63a5\u540d\u79f0", "Connection"), 150) { connectionNameCell(it) },
        TableColumn(text.tr("\u5e73\u53f0", "Platform"), 100, platformOptions) { platformCell(it) },
        TableColumn(text.tr("\u73af\u5883", "Environment"), 100) { environmentCell(text, it) },
        TableColumn(text.tr("\u72b6\u6001", "Status"), 150, color = CellColor.Status) { statusCell(text, it) },
        TableColumn(text.tr("\u8d26\u6237", "Accounts"), 80) { accountsCell(it) },
        TableColumn(text.tr("\u7528\u6237", "User"), 115) { userCell(it) },
        TableColumn(text.tr("\u51ed\u636e\u5230\u671f", "Token expiry"), 130) { tokenExpiryCell(services, it) },
        TableColumn(text.tr("\u8bb0\u4f4f\u767b\u5f55", "Saved login"), 90) { savedLoginCell(text, it) },
        TableColumn(text.tr("\u8bf4\u660e", "Details"), 0) { detailsCell(text, it) },
    )
    // Rows are filtered by `query` before display, so the selected id can stay selected while its
    // row is hidden. Row identity is the "id" text.
    DataTable(rows = models.filter { it.matches(query) }, rowId = { it.text("id") },
        selectedRowId = selected, onSelectRow = select, columns = columns, instanceKey = "connection-table",
        emptyText = text.tr("\u6dfb\u52a0\u8fde\u63a5\u540e\uff0c\u5728\u72ec\u7acb\u6d4f\u89c8\u5668\u4e2d\u767b\u5f55\u3002", "Add a connection and sign in through its isolated browser."),
        frozenColumns = 1, modifier = Modifier.weight(1f).fillMaxWidth())
}
