/*
 * STAND-IN, not the trading engine: the state that the stand-in engine starts with. An empty
 * world, or with --simulate the small simulated world (one connection, three online accounts,
 * one group whose leader is the first of them). Both worlds list the two brokers a connection can
 * come from; a Rithmic connection's environment is "rithmic-demo" or "rithmic-live", so that each
 * account's environment names its broker.
 */
package com.brineza.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

val EmptyArray = JsonArray(emptyList())

fun initialState(simulated: Boolean): Map<String, JsonElement> {
    val accounts = if (simulated) listOf("SIM-1001", "SIM-1002", "SIM-1003") else emptyList()
    return mapOf(
        "frozen" to kotlinx.serialization.json.JsonPrimitive(false),
        "settings" to buildJsonObject {
            put("language", "auto"); put("maxOrderQuantity", 10); put("dayPnl", true); put("totalPnl", true); put("browser", "auto")
        },
        "notify" to buildJsonObject {
            put("available", true); put("encryption", "aes-256-gcm"); put("hasKey", false); put("keyHint", ""); put("enabled", false)
            put("scope", "groups")
            putJsonObject("events") { put("fills", true); put("orders", true); put("alerts", true); put("groups", true) }
            putJsonObject("status") {}
        },
        "updates" to buildJsonObject { put("state", "idle"); put("error", ""); put("checkedAt", ""); put("changelogUrl", "") },
        "brokers" to buildJsonArray {
            add(broker("tradovate", "Tradovate", listOf("demo", "live"), dailyLimits = true))
            add(broker("rithmic", "Rithmic", listOf("rithmic-demo", "rithmic-live"), dailyLimits = false))
        },
        "connections" to if (simulated) buildJsonArray {
            add(buildJsonObject {
                put("id", "sim-connection"); put("label", "Simulation"); put("source", "tradovate"); put("sourceName", "Tradovate")
                put("login", "simulation"); put("configurable", false); put("tokenSaved", false); put("loginRemembered", false)
                put("environment", "demo"); put("live", false)
                putJsonObject("status") {
                    put("state", "synced"); put("accounts", accounts.size); put("userName", "simulation"); put("expiresAt", ""); put("synced", true)
                    put("error", JsonNull)
                }
            })
        } else EmptyArray,
        "connectionAlerts" to EmptyArray,
        "browserLoginLeftovers" to EmptyArray,
        "accounts" to JsonArray(accounts.map { simulatedAccount(it, "sim-connection") }),
        "groups" to if (simulated) buildJsonArray {
            add(buildJsonObject {
                put("id", "sim-group"); put("name", "Simulated group"); put("revision", 1); put("leader", accounts[0]); put("flatSync", false)
                put("armed", JsonNull); put("starting", false); put("stopping", false)
                putJsonArray("followers") {
                    accounts.drop(1).forEach { account ->
                        add(buildJsonObject {
                            put("account", account); put("enabled", true); put("copyMode", "orders"); put("multiplier", "1")
                            put("contractMode", "same"); put("maxQuantity", "")
                        })
                    }
                }
                put("policy", defaultPolicy())
            })
        } else EmptyArray,
        "hedges" to EmptyArray,
        "desk" to buildJsonObject {
            put("orders", EmptyArray); put("authorizations", EmptyArray); put("commands", EmptyArray); put("unresolved", EmptyArray)
        },
        "schedules" to buildJsonObject {
            putJsonObject("calendar") { put("state", "ready") }
            put("groups", EmptyArray); put("occurrences", EmptyArray)
        },
        "groupClose" to buildJsonObject { put("active", EmptyArray); put("plans", EmptyArray) },
        "pine" to buildJsonObject { put("strategies", EmptyArray) },
        "webhook" to buildJsonObject {
            put("enabled", false); put("starting", false); put("port", 0)
            putJsonObject("settings") { put("host", "127.0.0.1"); put("accounts", EmptyArray) }
            putJsonObject("history") { put("unresolved", EmptyArray) }
        },
    )
}

fun defaultPolicy(): JsonObject = buildJsonObject {
    put("onlyLeader", false); put("reverseCopy", false); put("confirmProtectionChanges", true)
    putJsonObject("dailyFlatten") { put("enabled", false); put("time", "") }
    putJsonObject("news") {
        put("enabled", false); put("autoFlatten", false); put("types", EmptyArray); put("windowMinutes", 5); put("advanceMinutes", 5)
    }
}

/** A broker a connection can come from, with the environments its accounts carry. */
fun broker(id: String, name: String, environments: List<String>, dailyLimits: Boolean): JsonObject = buildJsonObject {
    put("id", id); put("label", name); put("name", name)
    putJsonArray("environments") { environments.forEach { add(JsonPrimitive(it)) } }
    putJsonObject("capabilities") { put("dailyLimits", dailyLimits); put("wholeContracts", true); put("copying", true) }
}

/** Gateway host to the system names it lists; any other *.rithmic.com gateway lists none. */
val gatewaySystems: Map<String, List<String>> = mapOf(
    "rituz00100.rithmic.com" to listOf("Rithmic Test"),
    "rprotocol.rithmic.com" to listOf("Rithmic Paper Trading", "Rithmic 01"),
)

/** An online simulated account of a connection, with a flat balance, no daily limit and no positions. */
fun simulatedAccount(
    key: String, connection: String, brokerName: String = "Tradovate", environment: String = "demo",
): JsonObject = buildJsonObject {
    put("key", key); put("name", key); put("alias", ""); put("brokerName", brokerName); put("connection", connection)
    put("environment", environment); put("online", true); put("live", environment.endsWith("live")); put("identityFingerprint", "sim-$key")
    putJsonObject("startingBalance") { put("cash", 50000) }
    put("dailyLimit", JsonNull)
    putJsonObject("balance") {
        put("currency", "UsDollar"); put("equity", 50000); put("cash", 50000); put("unrealized", 0); put("day", 0); put("total", 0)
    }
    put("positions", EmptyArray)
}
