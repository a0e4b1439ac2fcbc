/*
 * Checks group, schedule, multi-group review and Pine strategy drafts against a freshly started
 * engine in each test. engine runs the body with a started ProcessEngineClient and stops it in
 * finally, even after a failed assertion. Tests send drafts with client.call and then read the
 * saved result back through awaitState, which waits up to ten seconds for the first snapshot whose
 * state holds it.
 */
package com.brineza.desktop.model

import com.brineza.desktop.StandInProcess
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class GroupModelsTest {
    private fun engine(test: suspend (ProcessEngineClient) -> Unit) = runBlocking {
        val client = ProcessEngineClient(StandInProcess.launch())
        try {
            client.start()
            test(client)
        } finally {
            client.stop(true)
        }
    }

    /** Waits for the first state frame in which [pick] finds something. */
    private suspend fun <T : Any> EngineClient.awaitState(pick: (JsonObject) -> T?): T =
        withTimeout(10_000) { snapshots.mapNotNull { it?.state?.let(pick) }.first() }

    private fun JsonObject.group(id: String) = rows("groups").firstOrNull { it.text("id") == id }

    @Test
    fun aGroupDraftWithTwoFollowersSavesAtRevisionOneAndOneWithoutLeaderIsRefused() = engine { client ->
        val draft = GroupDraft(null, "Desk group", "SIM-1002",
            followers = listOf(FollowerDraft(0, "SIM-1001"), FollowerDraft(1, "SIM-1003", multiplier = "2")))
        // The new group's id comes from the save reply and keys the state lookup that follows.
        val id = client.call(EngineCommand.GroupSave, draft.payload()).jsonObject.text("id")
        val group = client.awaitState { it.group(id) }
        // A first save leaves the group at revision 1, compared as text.
        assertEquals("1", group.text("revision"))
        assertEquals(listOf("SIM-1001", "SIM-1003"), group.rows("followers").map { it.text("account") })
        // payload checks the draft locally, so an empty leader throws InputProblem before any
        // engine call.
        val refused = assertFailsWith<InputProblem> { draft.copy(leader = "").payload() }
        assertEquals("Choose the leader and every follower; each account must be different.", refused.en)
    }

    @Test
    fun scheduleEditsAreSavedOnceAfterTheDebounceAtTheNextRevision() = engine { client ->
        val calls = AtomicInteger()
        // Forwards every member to client but counts calls, so the test sees how many saves the
        // editor sends.
        val counting = object : EngineClient by client {
            override suspend fun call(command: EngineCommand, payload: JsonObject): JsonElement =
                client.call(command, payload).also { calls.incrementAndGet() }
        }
        // The editor's debounce runs in this scope, which finally cancels so no pending work
        // outlives the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val editor = PolicyEditors(counting, scope).forGroup(client.snapshots.value!!.state.group("sim-group")!!)
            val schedule = editor.state.value.schedule
            editor.changeSchedule(schedule.copy(dailyEnabled = true, dailyTime = "16:40"))
            // Two quick edits from the same base schedule; only the later 16:45 one should be
            // saved.
            editor.changeSchedule(schedule.copy(dailyEnabled = true, dailyTime = "16:45"))
            assertEquals(0, calls.get())
            withTimeout(10_000) { editor.state.first { it.saved } }
            // Exactly one call covers both edits.
            assertEquals(1, calls.get())
            assertEquals("2", editor.state.value.group.text("revision"))
            // Pushed state may lag the editor, so the test waits for the frame at revision 2
            // before reading the policy.
            val saved = client.awaitState { state -> state.group("sim-group")?.takeIf { it.text("revision") == "2" } }
            assertEquals("16:45", saved.obj("policy").obj("dailyFlatten").text("time"))
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun aMultiGroupReviewTakesOnlyParticipatingAccountsAndTheExactGroupName() = engine { client ->
        // Switch SIM-1003 off in the simulated group through the editor's draft.
        val group = client.snapshots.value!!.state.group("sim-group")!!
        val draft = GroupDraft.from(group, "")
        // Saves a copy of the draft in which only SIM-1003's follower is disabled.
        client.call(EngineCommand.GroupSave, draft.copy(followers = draft.followers.map { it.copy(enabled = it.account != "SIM-1003") }).payload())
        // Waits for revision 2, so the review reads the state with SIM-1003 disabled.
        val state = client.awaitState { it.takeIf { s -> s.group("sim-group")?.text("revision") == "2" } }
        fun target(account: String) = buildJsonObject { put("account", account); put("ratio", "0.5") }
        // A review whose only target is the disabled SIM-1003 is refused.
        assertFailsWith<InputProblem> { MultiGroupReview.capture(state, listOf(target("SIM-1003"))) }
        val review = MultiGroupReview.capture(state, listOf(target("SIM-1001"), target("SIM-1002")))
        // The name check is exact: Simulated Group differs only in case and is refused.
        val refused = assertFailsWith<InputProblem> { review.confirmations(mapOf("sim-group" to "Simulated Group")) }
        assertEquals("Type the exact name of every copy group.", refused.en)
        // With the exact name, a single confirmation comes back carrying the revision as the
        // number 2.
        val confirmation = review.confirmations(mapOf("sim-group" to "Simulated group")).single().jsonObject
        assertEquals(JsonPrimitive(2), confirmation["revision"])
    }

    @Test
    fun aSavedPineStrategyReadsBackWithItsInputOverrides() = engine { client ->
        val state = client.snapshots.value!!.state
        val inputs = buildJsonObject { put("length", 20); put("label", "Fast"); put("longs", true) }
        val draft = PineDraft.from(null, buildJsonObject {
            // The script declares only length as an input, while the saved inputs also hold label
            // and longs.
            put("script", "//@version=6\nstrategy(\"Cross\")\nlength = input.int(14, \"Length\")\n")
            put("inputs", inputs)
        }).copy(name = "Cross", symbol = "esh2027", targets = AccountTargets(mapOf("SIM-1002" to "1")))
        val id = client.call(EngineCommand.PineSave, draft.payload(state)).jsonObject.text("id")
        // Saved strategies live under state.pine.strategies, and the saved row carries its code
        // object.
        val row = client.awaitState { it.obj("pine").rows("strategies").firstOrNull { s -> s.text("id") == id } }
        val again = PineDraft.from(row, row.obj("code"))
        // All three inputs survive the round trip through save and reload.
        assertEquals(inputs, again.inspection()["inputs"])
        assertEquals("ESH2027", again.symbol)
        assertFailsWith<InputProblem> { again.copy(overrides = "length 20").inspection() }
    }
}
