/*
 * Feeds JSON messages collected from a flow into the manual desk, choosing the receiver by the
 * message's event text.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.protocol.text
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class ManualDeskCollector(private val desk: ManualDesk) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // Any other event value is ignored without error.
        when (text(value, "event")) {
            "chart" -> desk.receiveChart(value)
            "watchlist" -> desk.receiveWatch(value)
        }
    }
}
