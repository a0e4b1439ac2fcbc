package com.brineza.desktop.model

import com.brineza.desktop.StandInProcess
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class SettingsAndConnectionsTest {
    /**
     * Stopping in finally ends the child engine process even when the test body throws, so a
     * failed test does not leave it running.
     */
    private fun engine(test: suspend (EngineClient) -> Unit) = runBlocking {
        val client = ProcessEngineClient(StandInProcess.launch())
        try {
            client.start()
            test(client)
        } finally {
            client.stop(true)
        }
    }

    /**
     * Asks the engine for a fresh snapshot and keeps only its state object, so each assertion sees
     * data the engine holds after the preceding calls.
     */
    private suspend fun EngineClient.state(): JsonObject = EngineSnapshot.decode(call(EngineCommand.Snapshot).jsonObject).state

    @Test
    fun settingsSaveALanguageAndAQuantityOnceEachAfterTheDebounceAndRefuseZeroAnd1001() = engine { engine ->
        val saves = mutableListOf<JsonObject>()
        // Delegates every member to the real client and only overrides call, noting SettingsSave
        // payloads before passing each call on unchanged.
        val client = object : EngineClient by engine {
            override suspend fun call(command: EngineCommand, payload: JsonObject): JsonElement {
                if (command == EngineCommand.SettingsSave) saves += payload
                return engine.call(command, payload)
            }
        }
        coroutineScope {
            val session = SettingsSession(client, this)
            // The non-null assertion relies on start having already published a first snapshot.
            session.observe(engine.snapshots.value!!, connected = true)
            // Waits for the session to report saved, idle and with an empty queue; the 5 second
            // timeout fails the test rather than hanging it.
            suspend fun settled() = withTimeout(5_000) { session.state.first { it.saved && !it.busy && it.queued.isEmpty() } }

            // Both values must raise invalidQuantity, and the empty saves list checked below shows
            // neither was sent.
            for (refused in listOf("0", "1001")) {
                session.quantityChanged(refused)
                assertTrue(session.state.value.invalidQuantity)
            }
            // Three quick edits inside one debounce window; the expected saves list holds only the
            // last value, 125.
            listOf("1", "12", "125").forEach(session::quantityChanged)
            assertEquals(emptyList<JsonObject>(), saves, "a quantity waits for the debounce")
            assertEquals("125", settled().quantity)
            session.queue("language", JsonPrimitive("en"))
            val saved = settled()

            // Exactly two saves, in this order: the quantity arrives as the number 125, not the
            // string, and the language goes in a separate payload.
            assertEquals(listOf(buildJsonObject { put("maxOrderQuantity", 125) }, buildJsonObject { put("language", "en") }), saves)
            assertEquals("en", saved.choice)
            assertEquals(null, saved.quantityDraft)
            assertEquals("en", engine.state().obj("settings").text("language"))
            // A new session that only calls refresh must read the language back from the engine,
            // not from the first session's memory.
            assertEquals("en", SettingsSession(client, this).apply { refresh() }.state.value.choice, "a reopened page shows the saved language")
        }
    }

    @Test
    fun aRithmicDraftWithoutAUserIsRefusedAndAFullOneIsAddedAndSignsIn() = engine { client ->
        val draft = RithmicConnectionDraft().choose("test").copy(password = "secret", remember = true)
        // The draft has a password but no user, so payload throws before any engine call, and the
        // English message is checked.
        assertEquals("Enter the Rithmic username.", assertFailsWith<InputProblem> { draft.payload() }.en)

        val full = draft.copy(user = "trader1")
        // The chosen system name must be one the broker query returns for the draft's gateway.
        assertTrue(full.systemName in rithmicSystemNames(client.call(EngineCommand.ConnectionBrokerQuery, rithmicSystemsQuery(full.gateway))))
        val id = client.call(EngineCommand.ConnectionAdd, full.payload()).jsonObject.text("id")
        client.call(EngineCommand.ConnectionLoginPassword, full.getLogin().payload(id))

        val state = client.state()
        val row = state.rows("connections").single { it.text("id") == id }
        assertEquals("Rithmic Demo", row.text("label"))
        assertEquals("trader1", row.obj("rithmic").text("user"))
        // With remember set, the stored row must report a saved token and a synced status after
        // the password login.
        assertTrue(row.flag("tokenSaved") && row.obj("status").flag("synced"))
        // Requires at least one account for the new connection; all alone would pass on an empty
        // list.
        assertTrue(state.rows("accounts").filter { it.text("connection") == id }.let { it.isNotEmpty() && it.all { a -> a.flag("online") } })
    }

    @Test
    fun dailyLimitsRefuseLiveFlatteningWithoutTheTypedName() = engine { client ->
        val id = client.call(EngineCommand.ConnectionAdd, buildJsonObject { put("environment", "live"); put("label", "Live") }).jsonObject.text("id")
        client.call(EngineCommand.ConnectionLogin, buildJsonObject { put("id", id) })
        val account = client.state().rows("accounts").first { it.text("connection") == id }
        val review = AccountReview(account)

        // On a live connection, flatten mode with an empty typed name is refused before anything
        // is sent.
        assertFailsWith<InputProblem> { review.dailyLimits("100", "", "flatten", "") }
        // Alert mode needs no typed name, so the same empty field is accepted here.
        review.dailyLimits("100", "", "alert", "")
        client.call(EngineCommand.AccountDailyLimit, review.dailyLimits("100", "", "flatten", account.text("name")))

        val rule = client.state().rows("accounts").single { it.text("key") == account.text("key") }.obj("dailyLimit").obj("rule")
        assertEquals("flatten", rule.text("mode"))
        // Comparing as a double accepts "100" or "100.0" from the engine.
        assertEquals(100.0, rule.text("profitTarget").toDouble())
    }
}
