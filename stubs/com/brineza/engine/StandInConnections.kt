/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for connections, accounts, settings, push notifications and updates.
 * It reaches no broker, gateway, push service or update server: a login marks the connection
 * synced and brings its simulated accounts online, a systems query reads the gateway table in
 * StandInWorld.kt, a push test records the time without sending, and an update check reports the
 * stand-in's own version as current. Every answer comes from the state held in memory and the
 * request's own values; a refused request answers {"ok":false} with a code and leaves the state
 * as it was.
 */
package com.brineza.engine

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun StandInEngine.installConnections() {
    state["updates"] = section("updates").with("currentVersion" to JsonPrimitive(version))
    // Like the engine at its start, retry removing login browser profiles and list what remains.
    state["browserLoginLeftovers"] = cleanLoginProfiles()

    handlers["connection.add"] = { payload -> addConnection(payload) }
    handlers["connection.login"] = { payload -> login(payload, password = false) }
    handlers["connection.login.password"] = { payload -> login(payload, password = true) }
    handlers["connection.logout"] = { payload ->
        val row = findConnection(payload)
        setOnline(row.word("id"), false)
        saveConnection(row.with("status" to connectionStatus("stopped", row, synced = false)))
    }
    handlers["connection.rename"] = { payload ->
        val label = payload.need("label")
        if (label.length > 60) throw StandInError("INVALID_INPUT", "A connection name has at most 60 characters")
        saveConnection(findConnection(payload).with("label" to JsonPrimitive(label)))
    }
    handlers["connection.configure"] = { payload ->
        val row = findConnection(payload)
        if (row.word("source") != "rithmic") throw StandInError("INVALID_INPUT", "This connection has no settings")
        val config = rithmicSettings(payload["config"])
        val old = row["rithmic"] as? JsonObject ?: JsonObject(emptyMap())
        // A new system or user is another login: the saved password no longer belongs to it.
        val sameLogin = old.word("systemName") == config.word("systemName") && old.word("user") == config.word("user")
        val status = (row["status"] as? JsonObject ?: JsonObject(emptyMap())).with("userName" to JsonPrimitive(config.word("user")))
        saveConnection(row.with("rithmic" to config, "status" to status, "tokenSaved" to JsonPrimitive(sameLogin && row.flagOf("tokenSaved"))))
    }
    handlers["connection.forget_login"] = { payload ->
        saveConnection(findConnection(payload).with("tokenSaved" to JsonPrimitive(false), "loginRemembered" to JsonPrimitive(false)))
    }
    handlers["connection.remove"] = { payload ->
        val id = findConnection(payload).word("id")
        update("connections", JsonArray(connectionRows().filter { it.word("id") != id }))
        update("accounts", JsonArray(accountRows().filter { it.word("connection") != id }))
        buildJsonObject { put("id", id) }
    }
    handlers["connection.systems"] = { payload -> gatewayListing(payload) }
    handlers["connection.broker_query"] = { payload ->
        if (payload.word("source") != "rithmic" || payload.word("query") != "systems") {
            throw StandInError("INVALID_INPUT", "The stand-in answers only the Rithmic systems query")
        }
        gatewayListing(payload)
    }
    handlers["connection.login_leftovers.clean"] = {
        val leftovers = cleanLoginProfiles()
        update("browserLoginLeftovers", leftovers)
        buildJsonObject { put("leftovers", leftovers) }
    }

    handlers["account.alias"] = { payload ->
        val alias = payload.word("alias").trim()
        if (alias.length > 60) throw StandInError("INVALID_INPUT", "A name note has at most 60 characters")
        saveAccount(findAccount(payload).with("alias" to JsonPrimitive(alias)))
    }
    handlers["account.starting_balance"] = { payload ->
        val account = findAccount(payload)
        val cash = amount(payload["cash"]) ?: throw StandInError("INVALID_INPUT", "The starting balance must be a number")
        val balance = account["balance"] as? JsonObject ?: JsonObject(emptyMap())
        // Total P&L counts from the starting balance.
        val total = amount(balance["equity"])?.let { JsonPrimitive(it - cash) } ?: JsonNull
        saveAccount(account.with(
            "startingBalance" to buildJsonObject { put("cash", cash) },
            "balance" to balance.with("total" to total),
        ))
    }
    handlers["account.daily_limit"] = { payload ->
        val account = findAccount(payload)
        val broker = stateRows("brokers").firstOrNull { broker ->
            (broker["environments"] as? JsonArray)?.any { (it as? JsonPrimitive)?.content == account.word("environment") } == true
        }
        if (broker != null && (broker["capabilities"] as? JsonObject)?.flagOf("dailyLimits") == false) {
            throw StandInError("UNSUPPORTED", "${broker.word("name")} does not supply the broker trading day; daily limits are not available")
        }
        val mode = payload.word("mode")
        if (mode !in setOf("flatten", "alert")) throw StandInError("INVALID_INPUT", "Choose the daily-limit action")
        if (account.flagOf("live") && mode == "flatten" && payload.word("confirmationName") != account.word("name")) {
            throw StandInError("CONFIRMATION_MISMATCH", "Type the exact account name to confirm live automatic flattening")
        }
        val profit = amount(payload["profitTarget"])
        val loss = amount(payload["lossLimit"])
        if (profit == null && loss == null) throw StandInError("INVALID_INPUT", "Enter at least one limit")
        saveAccount(account.with("dailyLimit" to buildJsonObject {
            putJsonObject("rule") { put("profitTarget", profit); put("lossLimit", loss); put("mode", mode) }
            putJsonObject("state") { put("locked", false) }
        }))
    }
    handlers["account.daily_limit.clear"] = { payload -> saveAccount(findAccount(payload).with("dailyLimit" to JsonNull)) }
    handlers["positions.refresh"] = {
        val now = JsonPrimitive(Instant.now().toString())
        var refreshed = 0
        update("accounts", JsonArray(accountRows().map { account ->
            if (!account.flagOf("online")) account else {
                refreshed++
                val balance = account["balance"] as? JsonObject ?: JsonObject(emptyMap())
                account.with("balance" to balance.with("fundsUpdatedAt" to now, "fundsState" to JsonPrimitive("ready")))
            }
        }))
        buildJsonObject { put("accounts", refreshed) }
    }

    handlers["settings.save"] = { payload -> saveSettings(payload) }
    handlers["notify.key"] = { payload ->
        val key = payload.word("key").trim()
        val notify = section("notify")
        val saved = if (key.isEmpty()) {
            // Removing the key also turns pushes off.
            notify.with("hasKey" to JsonPrimitive(false), "keyHint" to JsonPrimitive(""), "enabled" to JsonPrimitive(false))
        } else {
            if (!(key.startsWith("SCT") || key.startsWith("sctp")) || key.length !in 8..256 || key.any { it.isWhitespace() }) {
                throw StandInError("INVALID_INPUT", "A SendKey starts with SCT or sctp")
            }
            notify.with(
                "hasKey" to JsonPrimitive(true),
                "keyHint" to JsonPrimitive(key.take(5) + "…" + key.takeLast(4)),
                "status" to pushStatus(notify).without("pausedUntil"),
            )
        }
        update("notify", saved)
        saved
    }
    handlers["notify.configure"] = { payload ->
        var notify = section("notify")
        payload["enabled"]?.let { value ->
            val enabled = (value as? JsonPrimitive)?.booleanOrNull ?: throw StandInError("INVALID_INPUT", "enabled must be true or false")
            if (enabled && !notify.flagOf("hasKey")) throw StandInError("NOTIFY_KEY_MISSING", "Save a SendKey before turning pushes on")
            notify = notify.with("enabled" to JsonPrimitive(enabled))
        }
        payload["scope"]?.let { value ->
            val scope = (value as? JsonPrimitive)?.content
            if (scope !in setOf("groups", "leaders", "all")) throw StandInError("INVALID_INPUT", "Unknown push scope $scope")
            notify = notify.with("scope" to JsonPrimitive(scope))
        }
        (payload["events"] as? JsonObject)?.let { events ->
            val known = notify["events"] as? JsonObject ?: JsonObject(emptyMap())
            events.forEach { (event, value) ->
                if (event !in known || (value as? JsonPrimitive)?.booleanOrNull == null) {
                    throw StandInError("INVALID_INPUT", "Unknown push event $event")
                }
            }
            notify = notify.with("events" to JsonObject(known + events))
        }
        update("notify", notify)
        notify
    }
    handlers["notify.test"] = {
        val notify = section("notify")
        if (!notify.flagOf("hasKey")) throw StandInError("NOTIFY_KEY_MISSING", "No SendKey is saved")
        val status = pushStatus(notify)
        // The stand-in sends nothing; it records the test as the engine's push history would.
        val sent = status.without("lastError", "pausedUntil").with(
            "lastSentAt" to JsonPrimitive(Instant.now().toString()),
            "sentToday" to JsonPrimitive(((status["sentToday"] as? JsonPrimitive)?.intOrNull ?: 0) + 1),
        )
        update("notify", notify.with("status" to sent))
        sent
    }
    handlers["updates.check"] = {
        val updates = section("updates").with(
            "state" to JsonPrimitive("current"),
            "error" to JsonPrimitive(""),
            "currentVersion" to JsonPrimitive(version),
            "checkedAt" to JsonPrimitive(Instant.now().toString()),
            "latest" to buildJsonObject { put("version", version); put("notes", ""); put("url", "") },
        )
        update("updates", updates)
        updates
    }
}

private fun StandInEngine.addConnection(payload: JsonObject): JsonObject {
    // The Tradovate dialog sends no source: Tradovate was the engine's first and default broker.
    val source = payload.word("source").ifEmpty { "tradovate" }
    val environment = payload.word("environment")
    if (environment !in setOf("demo", "live")) throw StandInError("INVALID_INPUT", "Unknown environment $environment")
    val label = payload.need("label")
    val rithmic = when (source) {
        "tradovate" -> null
        "rithmic" -> rithmicSettings(payload["rithmic"])
        else -> throw StandInError("INVALID_INPUT", "Unknown source $source")
    }
    val row = buildJsonObject {
        put("id", nextId("connection")); put("label", label); put("source", source)
        put("sourceName", if (rithmic == null) "Tradovate" else "Rithmic")
        put("login", if (rithmic == null) "browser" else "password")
        put("configurable", rithmic != null); put("tokenSaved", false); put("loginRemembered", false)
        put("environment", if (rithmic == null) environment else "rithmic-$environment"); put("live", environment == "live")
        if (rithmic != null) put("rithmic", rithmic)
    }
    val added = row.with("status" to connectionStatus("idle", row, synced = false))
    update("connections", JsonArray(connectionRows() + added))
    return added
}

/** Signs a connection in: it becomes synced and its simulated accounts (two, made on its first login) come online. */
private fun StandInEngine.login(payload: JsonObject, password: Boolean): JsonObject {
    val row = findConnection(payload)
    val id = row.word("id")
    val withPassword = row.word("login") == "password"
    if (password) {
        if (!withPassword) throw StandInError("INVALID_INPUT", "This connection signs in through its browser")
        if (payload.word("password").isEmpty()) throw StandInError("INVALID_INPUT", "Enter the password")
    } else if (withPassword && !row.flagOf("tokenSaved")) {
        throw StandInError("PASSWORD_REQUIRED", "No password is saved for this connection; sign in with the password")
    }
    if (accountRows().none { it.word("connection") == id }) {
        val made = List(2) { simulatedAccount(nextId("SIM"), id, row.word("sourceName"), row.word("environment")) }
        update("accounts", JsonArray(accountRows() + made))
    }
    setOnline(id, true)
    val tokenSaved = if (password) (payload["remember"] as? JsonPrimitive)?.booleanOrNull == true else row.flagOf("tokenSaved")
    return saveConnection(row.with(
        "tokenSaved" to JsonPrimitive(tokenSaved),
        // A browser login keeps its profile, so the next browser login is remembered.
        "loginRemembered" to JsonPrimitive(row.flagOf("loginRemembered") || row.word("login") == "browser"),
        "status" to connectionStatus("synced", row, synced = true),
    ))
}

private fun StandInEngine.connectionStatus(state: String, row: JsonObject, synced: Boolean): JsonObject = buildJsonObject {
    val id = row.word("id")
    put("state", state)
    put("accounts", accountRows().count { it.word("connection") == id })
    val user = (row["rithmic"] as? JsonObject)?.word("user")
        ?: (row["status"] as? JsonObject)?.word("userName")?.takeIf { it.isNotEmpty() }
        ?: if (synced) "simulation" else ""
    put("userName", user); put("expiresAt", ""); put("synced", synced); put("error", JsonNull)
}

private fun StandInEngine.setOnline(connection: String, online: Boolean) = update("accounts", JsonArray(accountRows().map {
    if (it.word("connection") == connection) it.with("online" to JsonPrimitive(online)) else it
}))

private val gatewayPattern = Regex("^wss://([A-Za-z0-9][A-Za-z0-9.-]*\\.rithmic\\.com)(?::[0-9]{1,5})?/?$", RegexOption.IGNORE_CASE)

/** The gateway's host, lower-cased, or a refusal when it is no wss://….rithmic.com address. */
private fun gatewayHost(gateway: String): String = gatewayPattern.find(gateway.trim())?.groupValues?.get(1)?.lowercase()
    ?: throw StandInError("INVALID_INPUT", "The gateway must be wss://<host>.rithmic.com[:port]")

private fun gatewayListing(payload: JsonObject): JsonObject = buildJsonObject {
    put("systems", JsonArray(gatewaySystems[gatewayHost(payload.word("gateway"))].orEmpty().map { JsonPrimitive(it) }))
}

private fun rithmicSettings(value: JsonElement?): JsonObject {
    val settings = value as? JsonObject ?: throw StandInError("INVALID_INPUT", "Missing Rithmic settings")
    val gateway = settings.need("gateway")
    gatewayHost(gateway)
    return buildJsonObject {
        put("gateway", gateway); put("systemName", settings.need("systemName")); put("user", settings.need("user"))
    }
}

private fun StandInEngine.saveSettings(patch: JsonObject): JsonObject {
    var settings = section("settings")
    patch.forEach { (key, value) ->
        val primitive = value as? JsonPrimitive ?: throw StandInError("INVALID_INPUT", "Invalid value for $key")
        settings = when (key) {
            "language" -> {
                if (!primitive.isString || primitive.content !in setOf("auto", "zh", "en")) throw StandInError("INVALID_INPUT", "Unknown language ${primitive.content}")
                settings.with(key to primitive)
            }
            "maxOrderQuantity" -> {
                val quantity = primitive.takeIf { !it.isString }?.intOrNull
                if (quantity == null || quantity !in 1..1000) throw StandInError("INVALID_INPUT", "The order limit must be a whole number from 1 to 1000")
                settings.with(key to JsonPrimitive(quantity))
            }
            "dayPnl", "totalPnl" -> settings.with(key to JsonPrimitive(primitive.booleanOrNull ?: throw StandInError("INVALID_INPUT", "$key must be true or false")))
            "browser" -> {
                if (!primitive.isString || primitive.content.isBlank()) throw StandInError("INVALID_INPUT", "Choose a browser")
                settings.with(key to primitive)
            }
            else -> throw StandInError("INVALID_INPUT", "Unknown setting $key")
        }
    }
    update("settings", settings)
    return settings
}

/** Retries removing the login browser profiles (browser-login/profile-*) and returns the ones left, as {path} rows. */
private fun StandInEngine.cleanLoginProfiles(): JsonArray {
    if (dataDirectory.isEmpty()) return EmptyArray
    val root = File(dataDirectory, "browser-login").toPath()
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return EmptyArray
    val profiles = try {
        Files.list(root).use { list -> list.toList() }
    } catch (_: IOException) {
        return EmptyArray
    }.filter {
        Regex("^profile-[A-Za-z0-9_-]+$").matches(it.fileName.toString()) && Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS)
    }
    return JsonArray(profiles.filterNot(::removeTree).map { buildJsonObject { put("path", it.toAbsolutePath().toString()) } })
}

/** Deletes a folder without following links (a link inside is removed, never its target); false when something stays. */
private fun removeTree(folder: Path): Boolean = try {
    Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(directory: Path, failure: IOException?): FileVisitResult {
            if (failure != null) throw failure
            Files.delete(directory)
            return FileVisitResult.CONTINUE
        }
    })
    true
} catch (_: IOException) {
    !Files.exists(folder, LinkOption.NOFOLLOW_LINKS)
}


private fun pushStatus(notify: JsonObject): JsonObject = notify["status"] as? JsonObject ?: JsonObject(emptyMap())

private fun StandInEngine.connectionRows() = stateRows("connections")

private fun StandInEngine.accountRows() = stateRows("accounts")

private fun StandInEngine.findConnection(payload: JsonObject): JsonObject {
    val id = payload.need("id")
    return connectionRows().firstOrNull { it.word("id") == id } ?: throw StandInError("NOT_FOUND", "No connection $id")
}

private fun StandInEngine.saveConnection(row: JsonObject): JsonObject {
    update("connections", JsonArray(connectionRows().map { if (it.word("id") == row.word("id")) row else it }))
    return row
}

/** The payload's account by key; a fingerprint that no longer matches is refused. */
private fun StandInEngine.findAccount(payload: JsonObject): JsonObject {
    val key = payload.need("key")
    val account = accountRows().firstOrNull { it.word("key") == key } ?: throw StandInError("NOT_FOUND", "No account $key")
    val fingerprint = payload["identityFingerprint"] as? JsonPrimitive
    if (fingerprint != null && fingerprint.isString && fingerprint.content != account.word("identityFingerprint")) {
        throw StandInError("ACCOUNT_IDENTITY_CHANGED", "The account identity changed")
    }
    return account
}

private fun StandInEngine.saveAccount(account: JsonObject): JsonObject {
    update("accounts", JsonArray(accountRows().map { if (it.word("key") == account.word("key")) account else it }))
    return account
}

/** A JSON number (never a string), or null for a missing value or JSON null. */
private fun amount(value: JsonElement?): Double? {
    if (value == null || value is JsonNull) return null
    val number = (value as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.takeIf { it.isFinite() }
    return number ?: throw StandInError("INVALID_INPUT", "Amounts must be numbers")
}

private fun JsonObject.word(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

private fun JsonObject.need(key: String): String =
    word(key).trim().ifEmpty { throw StandInError("INVALID_INPUT", "Missing $key") }

private fun JsonObject.flagOf(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

private fun JsonObject.with(vararg entries: Pair<String, JsonElement>): JsonObject = JsonObject(this + entries)

private fun JsonObject.without(vararg keys: String): JsonObject = JsonObject(this - keys.toSet())
