/*
 * Runs a fixed sequence of engine calls through an already connected client and returns a JSON
 * report. Each check either passes and adds its name to a local list, or throws
 * IllegalStateException and ends the run. The steps run in this order: wait for the first
 * snapshot, take the first group and its leader account, browse contracts, open and close a chart
 * subscription, authorize the desk, preview an order with retries, and stop the desk.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Smoke test that drives an isolated engine through the engine protocol and fails if any step
 * fails. It requests an order preview but never executes an order. Executes only against the
 * simulated engine.
 */
object SelfTest {

    /**
     * The plan guard runs before any engine call, so a plan that is not isolated or not simulated
     * throws before any command is sent.
     */
    suspend fun run(client: EngineClient, plan: LaunchPlan): JsonObject {
        val checks = mutableListOf<String>()
        check(plan.isolated && plan.engine.simulated) {
            "The self-test runs only against the simulated engine"
        }

        // Polls the client's snapshot value every 50 ms until it is non-null; after 30 s,
        // withTimeout throws TimeoutCancellationException and the run fails.
        val snapshot: EngineSnapshot = withTimeout(30_000L) {
            var snap = client.snapshots.value
            while (snap == null) {
                delay(50L)
                snap = client.snapshots.value
            }
            snap
        }
        // The snapshot's version must equal the plan's version exactly, and the snapshot must
        // report that it is simulated.
        requireCheck(checks, snapshot.simulated && snapshot.version == plan.version,
            "engine version ${snapshot.version} and simulation identity")

        // Only the first group row is used; an empty groups list aborts the run here.
        val group = rows(snapshot.state, "groups").firstOrNull()
            ?: error("Self-test failed: no simulated group")
        val leader = text(group, "leader")

        val accounts = rows(snapshot.state, "accounts")
        // At least two account rows must have the online flag set, for example the leader plus one
        // other account.
        requireCheck(checks, accounts.count { flag(it, "online") } >= 2, "simulated accounts synchronized")

        val contracts = client.call(
            EngineCommand.ContractsBrowse,
            buildJsonObject {
                put("account", leader)
                put("query", "ES")
            },
        ).jsonObject
        // Takes the first returned row, in catalog order, whose symbol starts with "ES".
        val contract = rows(contracts, "contracts").firstOrNull { text(it, "symbol").startsWith("ES") }
            ?: error("Self-test failed: no ES contract")
        // The catalog must name the expected source and echo the leader account it was requested
        // for.
        requireCheck(checks, text(contracts, "source") == "Tradovate" && text(contracts, "account") == leader,
            "account-bound contract catalog")

        val chart = client.call(
            EngineCommand.ChartSubscribe,
            buildJsonObject {
                put("id", "selftest")
                put("account", leader)
                put("groupId", text(group, "id"))
                put("symbol", text(contract, "symbol"))
                put("timeframe", "1")
            },
        ).jsonObject
        // A tickSize that is missing, not numeric, or not positive falls back to 0.0 or fails the
        // comparison, so the check fails.
        requireCheck(
            checks,
            text(chart, "instrumentType") == "exact" &&
                ((chart["tickSize"] as? JsonPrimitive)?.doubleOrNull ?: 0.0) > 0.0,
            "verified chart metadata",
        )
        // Uses the same "selftest" id that was subscribed above; the reply is ignored.
        client.call(EngineCommand.ChartUnsubscribe, buildJsonObject { put("id", "selftest") })

        client.call(
            EngineCommand.DeskAuthorize,
            buildJsonObject {
                put("groupId", text(group, "id"))
                put("mode", "live")
                // The group's revision is passed through unchanged, and it is sent as JSON null
                // when the group has none.
                put("revision", group["revision"] ?: JsonNull)
                put("confirmationName", text(group, "name"))
            },
        )

        // Retry the preview within one bounded window while the engine reports missing or
        // not yet synchronized data; any other engine error fails the test.
        val preview = withTimeout(30_000L) {
            var result: JsonObject? = null
            while (result == null) {
                try {
                    result = client.call(
                        EngineCommand.DeskPreview,
                        buildJsonObject {
                            put("groupId", text(group, "id"))
                            put(
                                "order",
                                buildJsonObject {
                                    put("kind", "place")
                                    put("account", leader)
                                    put("symbol", text(contract, "symbol"))
                                    put("action", "Buy")
                                    put("orderQty", 1)
                                    put("orderType", "Limit")
                                    put("price", 1000)
                                },
                            )
                        },
                    ).jsonObject
                } catch (error: EngineException) {
                    // Only these two codes are retried, every 500 ms, which allows at most about
                    // 60 attempts in the 30 s window; any other code is rethrown at once.
                    if (error.code !in setOf("DATA_MISSING", "NOT_SYNCED")) {
                        throw error
                    }
                    delay(500L)
                }
            }
            result
        }
        // The preview must belong to the leader account and carry a non-empty id.
        requireCheck(checks, text(preview, "account") == leader && text(preview, "id").isNotEmpty(),
            "reviewed order preview (not executed)")

        // This call is reached only if every earlier step succeeded.
        client.call(EngineCommand.DeskStop, buildJsonObject { put("groupId", text(group, "id")) })

        return buildJsonObject {
            // ok is always true here, because every failure throws before this point.
            put("ok", true)
            put("version", snapshot.version)
            put("checks", JsonArray(checks.map { JsonPrimitive(it) }))
        }
    }

    /**
     * Adds the name only after check passes, so the list holds the passed checks in the order they
     * ran.
     */
    private fun requireCheck(checks: MutableList<String>, ok: Boolean, name: String) {
        check(ok) { "Self-test failed: $name" }
        checks.add(name)
    }
}
