/*
 * Runs ManualDesk against a child-process engine through limit orders, an account going offline, a
 * dragged order line and an expiring main-contract mapping. withDesk feeds the desk every engine
 * event and every snapshot for sim-group from background coroutines, and runs the body only once
 * the desk reports ready. The wait and the body share one 30-second timeout; finally cancels the
 * scope, then stops the client.
 */
package com.brineza.desktop.model

import com.brineza.desktop.StandInProcess
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** ManualDesk against the stand-in engine's simulated world, fed the way the workspace feeds it. */
class ManualDeskTest {
    /**
     * now is the desk's clock, so a test can pass one that runs ahead of real time.
     */
    private fun withDesk(now: () -> Long = System::currentTimeMillis, body: suspend (ManualDesk, ProcessEngineClient) -> Unit) = runBlocking {
        val client = ProcessEngineClient(StandInProcess.launch())
        client.start()
        // The scope takes runBlocking's dispatcher but its own SupervisorJob, so a failing
        // collector does not cancel its sibling.
        val scope = CoroutineScope(coroutineContext + SupervisorJob())
        val desk = ManualDesk({ command, payload -> client.call(command, payload) }, scope, WatchSymbolStore.None, now)
        scope.launch { client.events.collect(desk::handle) }
        scope.launch { client.snapshots.collect { snapshot -> snapshot?.let { desk.observe(it.state, true, "sim-group") } } }
        try {
            withTimeout(30_000) {
                desk.state.first { it.ready }
                body(desk, client)
            }
        } finally {
            scope.cancel()
            client.stop(true)
        }
    }

    private suspend fun until(check: () -> Boolean) {
        // Polls every 20 ms; only the surrounding 30-second timeout ends a check that never
        // passes.
        while (!check()) delay(20)
    }

    // Enables the panel for the simulated group and opens the first ES contract's chart.
    private suspend fun tradeEs(desk: ManualDesk, client: ProcessEngineClient): String {
        // authorize takes the group's display name, and the flow is awaited until the desk reports
        // authorized.
        desk.authorize("Simulated group")
        desk.state.first { it.authorized }
        val catalogue = client.call(EngineCommand.ContractsBrowse, buildJsonObject { put("account", "SIM-1001"); put("query", "ES") }).jsonObject
        val contract = catalogue.rows("contracts").first { it.text("symbol").startsWith("ES") }
        // assertNotNull fails the test when no picker account exists, and otherwise yields the
        // account and fingerprint pair.
        val (account, fingerprint) = assertNotNull(desk.pickerAccount())
        desk.pickContract(contract, false, account, fingerprint)
        desk.chart.state.first { it.hasHistory }
        return contract.text("symbol")
    }

    private fun order(client: ProcessEngineClient, price: Double) =
        client.snapshots.value!!.state.obj("desk").rows("orders").firstOrNull { it.number("price") == price }

    @Test
    fun aLimitOrderIsPlacedAndCancelledAndAnEmptyQuantityIsRefused() = withDesk { desk, client ->
        tradeEs(desk, client)
        desk.editTicket { it.copy(type = "Limit", price = "4000", quantity = "") }
        desk.run("submit") { desk.submit("place") }
        // The empty quantity is refused through an error notice carrying both languages of the
        // message.
        val refused = desk.state.first { it.notice?.text != null }.notice!!
        assertEquals(Bilingual("数量须为正整数", "Quantity must be a positive integer"), refused.text)
        assertEquals("error", refused.tone)

        desk.editTicket { it.copy(quantity = "2") }
        desk.run("submit") { desk.submit("place") }
        assertEquals("success", desk.state.first { it.notice?.outcome == "confirmed" }.notice?.tone)
        // The order is polled for in the snapshot before it is selected.
        until { order(client, 4000.0) != null }
        desk.selectOrder(orderKey(order(client, 4000.0)!!))
        until { desk.selectedOrderRow != null }
        assertTrue(workingOrder(desk.selectedOrderRow))
        assertEquals(2L, desk.selectedOrderRow!!.long("quantity"))

        desk.run("cancel") { desk.submit("cancel") }
        // The cancel is done once the selected row stops being a working order; its status then
        // reads Canceled.
        until { !workingOrder(desk.selectedOrderRow) }
        assertEquals("Canceled", desk.selectedOrderRow!!.text("status"))
    }

    @Test
    fun anotherAccountOfTheGroupGoingOfflineKeepsTheTicketsContract() = withDesk { desk, client ->
        val symbol = tradeEs(desk, client)
        val state = client.snapshots.value!!.state
        // Only SIM-1003's row is copied with online set to false; the other rows pass through
        // unchanged.
        val accounts = state.rows("accounts").map { if (it.text("key") == "SIM-1003") JsonObject(it + ("online" to JsonPrimitive(false))) else it }
        // The edited state goes straight to observe, in the same form the snapshot collector uses.
        desk.observe(JsonObject(state + ("accounts" to JsonArray(accounts))), true, "sim-group")
        assertEquals(symbol, desk.state.value.ticket.symbol)
    }

    @Test
    fun draggingAnOrderLinePreviewsConfirmsAndExecutesTheMove() = withDesk { desk, client ->
        tradeEs(desk, client)
        val entry = desk.chart.state.value.bars.last().close - 10
        desk.editTicket { it.copy(type = "Limit", price = entry.plainDecimal(), quantity = "1") }
        desk.submit("place")
        // Waits for the first editable line, which must sit at the entry price.
        val line = desk.chart.state.first { view -> view.lines.any { it.editable } }.lines.first { it.editable }
        assertEquals(entry, line.price)

        assertTrue(desk.chart.startOrderDrag(line))
        desk.chart.moveDrag(entry - 5, true)
        // The finished drag is handed to gesture, which produces a protection prompt that is then
        // answered yes.
        desk.gesture(assertNotNull(desk.chart.finishDrag()))
        val prompt = assertNotNull(desk.prompt.first { it != null })
        assertEquals("protection", prompt.kind)
        desk.answer(prompt, true)

        desk.state.first { it.notice?.text?.en == "The broker confirmed the modification." }
        until { order(client, entry - 5) != null }
        // After the move, no protection is pending and no order remains at the old entry price.
        assertEquals(null, desk.chart.state.value.pendingProtection)
        assertEquals(null, order(client, entry))
    }

    @Test
    fun aMainContractMappingPastItsExpiryIsRejected() {
        // later is added to the real clock passed to withDesk, so raising it moves desk time
        // forward.
        var later = 0L
        withDesk({ System.currentTimeMillis() + later }) { desk, _ ->
            desk.selectWatchContract("ES!")
            val verified = desk.state.first { it.validTarget }
            assertTrue(TradingSymbols.aliasTarget("ES!", verified.ticket.symbol))
            assertEquals("exact", desk.chart.state.value.instrumentType)

            // Moves the clock one day ahead, then refreshes; the state is read right after with no
            // waiting.
            later = 86_400_000L
            desk.refreshMainContract()
            val expired = desk.state.value
            assertFalse(expired.validTarget)
            assertEquals("unavailable", expired.main.state)
            assertEquals(
                "Main-contract verification failed: The main-contract verification expired. Refresh it.",
                expired.main.message?.en,
            )
        }
    }
}
