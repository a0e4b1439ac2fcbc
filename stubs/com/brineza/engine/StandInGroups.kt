/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for copy groups, the order board (and the opposing positions in hedges[]), schedules, flattening, Pine strategies, the webhook and the log export.
 * Every answer comes from the state held in memory and the request's own values: nothing is sent
 * to a broker, no schedule fires, no strategy runs and the webhook listens on no port. A flatten
 * marks the group's working orders cancelled and removes its open positions from the state.
 */
package com.brineza.engine

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun StandInEngine.installGroups() {
    // Flatten reviews wait here, by id, until they are executed.
    val reviews = mutableMapOf<String, JsonObject>()
    var secret = ""

    handlers["group.save"] = { p -> saveGroup(p) }
    handlers["group.arm"] = { p ->
        val group = group(p.str("id"))
        checkRevision(group, p)
        confirmName(group, p)
        val mode = p.str("mode")
        if (mode !in Modes) refuse("INVALID_INPUT", "Unknown mode $mode")
        putGroup(group.with("armed" to buildJsonObject { put("mode", mode); put("armedAt", now()) }, "starting" to JsonPrimitive(false), "stopping" to JsonPrimitive(false)))
    }
    handlers["group.disarm_all"] = {
        val armed = groups().count { it["armed"] is JsonObject }
        update("groups", JsonArray(groups().map { it.disarmed() }))
        revoke { true }
        val schedules = section("schedules")
        update("schedules", schedules.with("groups" to JsonArray(schedules.rows("groups").map { JsonObject(it - "authorization") })))
        buildJsonObject { put("disarmed", armed) }
    }
    handlers["group.stop_entries"] = { p ->
        val group = group(p.str("id"))
        revoke { it.str("groupId") == group.str("id") }
        putGroup(group.disarmed())
    }
    handlers["group.policy"] = { p ->
        val group = group(p.str("id"))
        checkRevision(group, p)
        val patch = p["patch"] as? JsonObject ?: refuse("INVALID_INPUT", "patch is required")
        val policy = group.section("policy")
        (patch.keys - PolicyKeys).firstOrNull()?.let { refuse("INVALID_INPUT", "Unknown policy field $it") }
        val saved = putGroup(group.with("policy" to merge(policy, patch), "revision" to JsonPrimitive(group.revision + 1)))
        revoke { it.str("groupId") == group.str("id") }
        val schedules = section("schedules")
        update("schedules", schedules.with("groups" to JsonArray(schedules.rows("groups").map { row ->
            if (row.str("groupId") == group.str("id")) scheduleRow(saved, row["authorization"]) else row
        })))
        saved
    }
    handlers["schedule.authorize"] = { p ->
        val group = group(p.str("groupId"))
        checkRevision(group, p)
        confirmName(group, p)
        val mode = p.str("mode")
        if (mode !in Modes) refuse("INVALID_INPUT", "Unknown mode $mode")
        val daily = group.section("policy").section("dailyFlatten")
        val news = group.section("policy").section("news")
        if (!daily.flag("enabled") && !(news.flag("enabled") && (news["types"] as? JsonArray).orEmpty().isNotEmpty())) {
            refuse("SCHEDULE_DISABLED", "Configure a daily plan or select news categories")
        }
        val row = scheduleRow(group, buildJsonObject {
            put("name", group.str("name")); put("mode", mode); put("armedAt", now()); put("revision", group.revision)
        })
        val schedules = section("schedules")
        update("schedules", schedules.with("groups" to JsonArray(schedules.rows("groups").filter { it.str("groupId") != group.str("id") } + row)))
        row
    }
    handlers["group.flatten.preview"] = { p ->
        val group = group(p.str("groupId"))
        val members = participants(group)
        val review = buildJsonObject {
            put("id", nextId("flatten-review")); put("groupId", group.str("id")); put("name", group.str("name"))
            put("revision", group.revision); put("mode", p.str("mode").ifEmpty { "live" })
            put("accounts", JsonArray(members.map(::JsonPrimitive)))
            put("positions", JsonArray(accounts().filter { it.str("key") in members }.flatMap { account ->
                account.rows("positions").filter { it.net() != 0L }.map { it.with("account" to JsonPrimitive(account.str("key"))) }
            }))
            put("orders", JsonArray(deskOrders().filter { it.str("account") in members && working(it) }))
        }
        reviews[review.str("id")] = review
        review
    }
    handlers["group.flatten.execute"] = { p ->
        val review = reviews[p.str("reviewId")] ?: refuse("STALE_REVIEW", "The flatten review expired; review again")
        val group = groups().firstOrNull { it.str("id") == review.str("groupId") }
        if (group == null || group.revision != review.revision) {
            reviews.remove(review.str("id"))
            refuse("STALE_REVIEW", "The group changed after the review; review again")
        }
        confirmName(group, p)
        reviews.remove(review.str("id"))
        val members = participants(group)
        val startedAt = now()
        val steps = mutableListOf<JsonObject>()
        revoke { it.str("groupId") == group.str("id") }
        putGroup(group.disarmed())
        update("desk", section("desk").with("orders" to JsonArray(deskOrders().map { order ->
            if (order.str("account") !in members || !working(order)) order
            else order.with("status" to JsonPrimitive("Canceled")).also {
                steps += step("cancel", order.str("account"), order.str("symbol")).with("orderId" to JsonPrimitive(order.str("id")))
            }
        })))
        update("accounts", JsonArray(accounts().map { account ->
            if (account.str("key") !in members) account
            else account.with("positions" to JsonArray(account.rows("positions").filter { position ->
                (position.net() == 0L).also { flat ->
                    if (!flat) steps += step("close", account.str("key"), position.str("symbol")).with("quantity" to JsonPrimitive(-position.net()))
                }
            }))
        }))
        val plan = buildJsonObject {
            put("id", nextId("flatten")); put("groupId", group.str("id")); put("name", group.str("name")); put("mode", review.str("mode"))
            put("state", "completed"); put("startedAt", startedAt); put("finishedAt", now()); put("error", "")
            put("steps", JsonArray(steps))
        }
        val close = section("groupClose")
        update("groupClose", close.with("plans" to JsonArray((close.rows("plans") + plan).takeLast(50))))
        plan
    }
    handlers["pine.inspect"] = { p -> inspect(p.str("script"), p.section("inputs")) }
    handlers["pine.save"] = { p -> savePine(p) }
    handlers["webhook.save"] = { p ->
        val port = (p["port"] as? JsonPrimitive)?.longOrNull ?: 0L
        val enabled = p.flag("enabled")
        if (p.str("host").isBlank() || (enabled && port !in 1L..65535L)) refuse("INVALID_INPUT", "Choose a host and a port from 1 to 65535")
        val targets = targetRows(p)
        revoke { it.str("source") == "webhook" }
        val webhook = section("webhook").with(
            "enabled" to JsonPrimitive(enabled), "starting" to JsonPrimitive(false), "port" to JsonPrimitive(port),
            "settings" to buildJsonObject { put("host", p.str("host").trim()); put("accounts", JsonArray(targets)) },
        )
        update("webhook", webhook)
        webhook
    }
    handlers["webhook.secret"] = { p ->
        if (secret.isEmpty() || p.flag("rotate")) {
            secret = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            update("webhook", section("webhook").with("hasSecret" to JsonPrimitive(true)))
        }
        buildJsonObject { put("secret", secret) }
    }
    handlers["strategy.authorize"] = { p -> authorizeStrategy(p) }
    handlers["log.export"] = { p -> exportLog(p.str("folder")) }

    board = {
        // Opposing positions are derived from the positions held, so they are refreshed with every
        // frame; the frame's state wraps this same map, so it carries them.
        state["hedges"] = JsonArray(groups().flatMap { hedges(it) })
        buildJsonObject { put("groups", JsonArray(groups().map { boardGroup(it) })) }
    }
}

/**
 * One hedges[] row per enabled follower and symbol where the follower's net position and the
 * leader's point opposite ways.
 */
private fun StandInEngine.hedges(group: JsonObject): List<JsonObject> {
    val accounts = accounts().associateBy { it.str("key") }
    fun net(key: String, symbol: String) = accounts[key]?.rows("positions").orEmpty().filter { it.str("symbol") == symbol }.sumOf { it.net() }
    val leader = group.str("leader")
    val symbols = accounts[leader]?.rows("positions").orEmpty().map { it.str("symbol") }.distinct()
    return group.rows("followers").filter { it["enabled"] != JsonPrimitive(false) }.flatMap { follower ->
        val account = follower.str("account")
        symbols.filter { net(leader, it) * net(account, it) < 0 }.map { symbol ->
            buildJsonObject {
                put("id", "${group.str("id")}:$account:$symbol"); put("groupId", group.str("id")); put("symbol", symbol)
                put("leaderNet", net(leader, symbol)); put("follower", account); put("followerNet", net(account, symbol))
                put("reverseCopy", group.section("policy").flag("reverseCopy"))
            }
        }
    }
}

private val Modes = setOf("live", "dry-run")
private val PolicyKeys = setOf("onlyLeader", "reverseCopy", "confirmProtectionChanges", "dailyFlatten", "news")
private val FinishedOrders = setOf("Canceled", "Filled", "Rejected", "Expired", "Completed")

private fun refuse(code: String, message: String): Nothing = throw StandInError(code, message)
private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
private fun JsonObject.section(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
private fun JsonObject.with(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(this + pairs)
private fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private val JsonObject.revision: Long get() = (this["revision"] as? JsonPrimitive)?.longOrNull ?: 0L
/** A position's signed size: "net", else "quantity" with a sell "side" counted negative. */
private fun JsonObject.net(): Long = number("net")?.toLong()
    ?: ((number("quantity") ?: 0.0).toLong() * if (str("side").equals("sell", true)) -1 else 1)
private fun JsonObject.disarmed() = with("armed" to JsonNull, "starting" to JsonPrimitive(false), "stopping" to JsonPrimitive(false))
private fun working(order: JsonObject) = order.str("status") !in FinishedOrders

private fun StandInEngine.groups() = stateRows("groups")
private fun StandInEngine.accounts() = stateRows("accounts")
private fun StandInEngine.deskOrders() = section("desk").rows("orders")

private fun StandInEngine.group(id: String): JsonObject =
    groups().firstOrNull { it.str("id") == id } ?: refuse("STALE_CONFIGURATION", "The group no longer exists")

/** Replaces the group with the same id, or adds it, and returns it. */
private fun StandInEngine.putGroup(group: JsonObject): JsonObject {
    val others = groups().filter { it.str("id") != group.str("id") }
    val index = groups().indexOfFirst { it.str("id") == group.str("id") }.let { if (it < 0) others.size else it }
    update("groups", JsonArray(others.take(index) + group + others.drop(index)))
    return group
}

private fun checkRevision(group: JsonObject, payload: JsonObject) {
    if ((payload["revision"] as? JsonPrimitive)?.longOrNull != group.revision) {
        refuse("STALE_CONFIGURATION", "The group was changed at revision ${group.revision}; review it again")
    }
}

private fun confirmName(group: JsonObject, payload: JsonObject) {
    if (payload.str("confirmationName") != group.str("name")) refuse("INVALID_INPUT", "The typed name does not match the group")
}

/** The leader and the followers not switched off. */
private fun participants(group: JsonObject): List<String> =
    listOf(group.str("leader")) + group.rows("followers").filter { it["enabled"] != JsonPrimitive(false) }.map { it.str("account") }

private fun StandInEngine.participatingGroup(account: String): JsonObject? = groups().firstOrNull { account in participants(it) }

private fun merge(base: JsonObject, patch: JsonObject): JsonObject = JsonObject(base + patch.mapValues { (key, value) ->
    val old = base[key]
    if (old is JsonObject && value is JsonObject) merge(old, value) else value
})

private fun step(kind: String, account: String, symbol: String) = buildJsonObject {
    put("kind", kind); put("account", account); put("symbol", symbol); put("state", "confirmed")
}

/**
 * Removes the desk authorizations that [revoked] picks (panel, Pine and webhook grants alike) and
 * stops every Pine strategy left without a grant.
 */
private fun StandInEngine.revoke(revoked: (JsonObject) -> Boolean) {
    val desk = section("desk")
    val kept = desk.rows("authorizations").filterNot(revoked)
    update("desk", desk.with("authorizations" to JsonArray(kept)))
    val granted = kept.filter { it.str("source") == "pine" }.map { it.str("strategyId") }.toSet()
    val pine = section("pine")
    update("pine", pine.with("strategies" to JsonArray(pine.rows("strategies").map { strategy ->
        if (strategy.str("id") in granted || strategy.section("run").str("state") == "stopped") strategy
        else strategy.with("run" to stoppedRun())
    })))
}

private fun stoppedRun() = buildJsonObject { put("state", "stopped"); put("mode", ""); put("startedAt", "") }

private fun StandInEngine.saveGroup(p: JsonObject): JsonObject {
    val form = p["group"] as? JsonObject ?: refuse("INVALID_INPUT", "group is required")
    val old = if (p.str("id").isEmpty()) null else group(p.str("id")).also { checkRevision(it, p) }
    val name = form.str("name").trim()
    val members = listOf(form.str("leader")) + form.rows("followers").map { it.str("account") }
    val known = accounts().map { it.str("key") }.toSet()
    if (name.isEmpty() || groups().any { it.str("name") == name && it.str("id") != old?.str("id") }) {
        refuse("INVALID_INPUT", "Choose a group name no other group uses")
    }
    if (members.any { it !in known } || members.distinct().size != members.size || members.size < 2) {
        refuse("INVALID_INPUT", "Choose known accounts: one leader and at least one different follower")
    }
    val saved = buildJsonObject {
        put("id", old?.str("id") ?: nextId("group")); put("name", name); put("revision", (old?.revision ?: 0L) + 1)
        put("leader", form.str("leader")); put("flatSync", form["flatSync"] ?: JsonPrimitive(true))
        put("armed", old?.get("armed") ?: JsonNull); put("starting", false); put("stopping", false)
        put("followers", JsonArray(form.rows("followers")))
        put("policy", merge(old?.section("policy") ?: defaultPolicy(), form.section("policy")))
    }
    if (old != null) revoke { it.str("groupId") == old.str("id") }
    return putGroup(saved)
}

/** A schedules.groups[] row: the grant (if any) and the next daily flatten its policy names. */
private fun scheduleRow(group: JsonObject, authorization: JsonElement?) = buildJsonObject {
    put("groupId", group.str("id"))
    if (authorization is JsonObject) put("authorization", authorization)
    val daily = group.section("policy").section("dailyFlatten")
    val time = runCatching { LocalTime.parse(daily.str("time")) }.getOrNull()
    if (daily.flag("enabled") && time != null) {
        val zone = ZoneId.systemDefault()
        var at = LocalDateTime.now(zone).with(time).atZone(zone)
        if (!at.toInstant().isAfter(Instant.now())) at = at.plusDays(1)
        put("next", buildJsonObject {
            put("countdownAt", at.minusSeconds(30).toInstant().toString()); put("at", at.toInstant().toString())
            put("title", "Daily flatten ${daily.str("time")}")
        })
    }
    put("windows", JsonArray(emptyList()))
}

/** Checks a list of {account, ratio} rows: each account known and taking part in a group. */
private fun StandInEngine.targetRows(p: JsonObject): List<JsonObject> {
    val rows = p.rows("accounts")
    rows.forEach { row ->
        val ratio = row.number("ratio")
        if (participatingGroup(row.str("account")) == null || ratio == null || ratio !in 0.01..100.0) {
            refuse("INVALID_INPUT", "Each account must be a leader or enabled follower of a group, at a ratio of 0.01–100")
        }
    }
    if (rows.map { it.str("account") }.distinct().size != rows.size) refuse("INVALID_INPUT", "An account is listed twice")
    return rows
}

private val Declaration = Regex("""\b(strategy|indicator|library)\s*\(\s*(?:title\s*=\s*)?(["'])(.*?)\2""")
private val Version = Regex("""//\s*@version\s*=\s*(\d+)""")
private val InputLine = Regex("""^\s*(?:var\s+)?(?:[A-Za-z_]\w*\s+)?([A-Za-z_]\w*)\s*=\s*input(?:\.(\w+))?\s*\((.*)$""")
private val QuotedTitle = Regex("""title\s*=\s*(["'])(.*?)\1""")
private val Quoted = Regex("""(["'])(.*?)\1""")

/** What a plain line-by-line scan of the script finds: the declaration, its title and the inputs. */
private fun inspect(script: String, overrides: JsonObject): JsonObject {
    val declaration = Declaration.find(script)
    if (declaration == null || declaration.groupValues[1] != "strategy") refuse("PINE_SYNTAX", "No strategy(\"…\") declaration was found")
    val inputs = script.lines().mapNotNull { InputLine.find(it) }.map { match ->
        val (name, kind, rest) = match.destructured
        val first = rest.trim().let { args ->
            Quoted.matchAt(args, 0)?.value ?: args.substringBefore(',').substringBefore(')').trim()
        }
        val quoted = first.startsWith('"') || first.startsWith('\'')
        val type = kind.ifEmpty {
            when {
                quoted -> "string"
                first == "true" || first == "false" -> "bool"
                first.toLongOrNull() != null -> "int"
                first.toDoubleOrNull() != null -> "float"
                else -> "source"
            }
        }
        val value = when {
            quoted -> JsonPrimitive(first.drop(1).dropLast(1))
            first == "true" || first == "false" -> JsonPrimitive(first.toBoolean())
            else -> first.toLongOrNull()?.let(::JsonPrimitive) ?: first.toDoubleOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(first)
        }
        // A title is named (title="…") or is the first string argument after the default.
        val title = QuotedTitle.find(rest)?.groupValues?.get(2)
            ?: Quoted.findAll(rest).drop(if (quoted) 1 else 0).firstOrNull()?.groupValues?.get(2).orEmpty()
        buildJsonObject { put("name", name); put("type", type); put("default", value); put("title", title) }
    }
    val names = inputs.map { it.str("name") }.toSet()
    return buildJsonObject {
        put("kind", declaration.groupValues[1]); put("title", declaration.groupValues[3])
        put("version", Version.find(script)?.groupValues?.get(1).orEmpty())
        put("inputs", JsonArray(inputs))
        put("overrides", JsonObject(overrides.filterKeys { it in names }))
        put("unknown", JsonArray(overrides.keys.filter { it !in names }.map(::JsonPrimitive)))
    }
}

private fun StandInEngine.savePine(p: JsonObject): JsonObject {
    val form = p["strategy"] as? JsonObject ?: refuse("INVALID_INPUT", "strategy is required")
    val pine = section("pine")
    val old = if (p.str("id").isEmpty()) null else pine.rows("strategies").firstOrNull { it.str("id") == p.str("id") }
        ?: refuse("STALE_CONFIGURATION", "The strategy no longer exists")
    if (old != null && (p["revision"] as? JsonPrimitive)?.longOrNull != old.revision) {
        refuse("STALE_CONFIGURATION", "The strategy was changed at revision ${old.revision}; review it again")
    }
    val warmup = (form["warmupBars"] as? JsonPrimitive)?.longOrNull ?: 0L
    if (form.str("name").isBlank() || form.str("symbol").isBlank() || warmup !in 200L..5000L) {
        refuse("INVALID_INPUT", "Name, symbol and 200–5000 warm-up bars are required")
    }
    val scan = inspect(form.str("script"), form.section("inputs"))
    val id = old?.str("id") ?: nextId("pine")
    val saved = buildJsonObject {
        put("id", id); put("revision", (old?.revision ?: 0L) + 1); put("name", form.str("name").trim()); put("title", scan.str("title"))
        listOf("symbol", "timeframe", "calcMode", "entryMode").forEach { put(it, form.str(it)) }
        put("warmupBars", warmup)
        put("accounts", JsonArray(targetRows(form)))
        put("code", buildJsonObject { put("script", form.str("script")); put("inputs", form.section("inputs")) })
        put("run", stoppedRun())
    }
    update("pine", pine.with("strategies" to JsonArray(pine.rows("strategies").filter { it.str("id") != id } + saved)))
    revoke { it.str("source") == "pine" && it.str("strategyId") == id }
    return saved
}

/**
 * Grants a Pine strategy or the webhook the right to trade through the groups the user confirmed
 * by name: one desk.authorizations row per group; a Pine strategy starts running.
 */
private fun StandInEngine.authorizeStrategy(p: JsonObject): JsonObject {
    val source = p.str("source")
    val mode = p.str("mode")
    if (mode !in Modes) refuse("INVALID_INPUT", "Unknown mode $mode")
    val strategy = section("pine").rows("strategies").firstOrNull { it.str("id") == p.str("strategyId") }
    val saved = when (source) {
        "pine" -> strategy?.rows("accounts") ?: refuse("STALE_CONFIGURATION", "The strategy no longer exists")
        "webhook" -> section("webhook").section("settings").rows("accounts")
        else -> refuse("INVALID_INPUT", "Unknown source $source")
    }
    val confirmed = p.rows("confirmations").map { confirmation ->
        val group = group(confirmation.str("groupId"))
        checkRevision(group, confirmation)
        confirmName(group, confirmation)
        group
    }
    val targets = targetRows(p)
    if (confirmed.isEmpty() || targets.map { it.str("account") }.toSet() != saved.map { it.str("account") }.toSet() ||
        targets.any { target -> confirmed.none { it.str("id") == participatingGroup(target.str("account"))?.str("id") } }
    ) refuse("STALE_CONFIGURATION", "The accounts or their groups changed; review again")
    val grants = confirmed.distinctBy { it.str("id") }.map { group ->
        buildJsonObject {
            put("source", source); put("groupId", group.str("id")); put("mode", mode); put("revision", group.revision)
            put("name", strategy?.str("name") ?: "Webhook"); put("grantedAt", now())
            if (source == "pine") put("strategyId", strategy!!.str("id"))
            put("accounts", JsonArray(targets.map { it.str("account") }.filter { participatingGroup(it)?.str("id") == group.str("id") }.map(::JsonPrimitive)))
        }
    }
    revoke { it.str("source") == source && it.str("strategyId") == p.str("strategyId") }
    val desk = section("desk")
    update("desk", desk.with("authorizations" to JsonArray(desk.rows("authorizations") + grants)))
    if (strategy != null && source == "pine") {
        val pine = section("pine")
        update("pine", pine.with("strategies" to JsonArray(pine.rows("strategies").map {
            if (it.str("id") != strategy.str("id")) it else it.with("run" to buildJsonObject {
                put("state", "running"); put("mode", mode); put("startedAt", now())
                put("emulator", buildJsonObject { put("positionSize", 0); put("closedTrades", 0) })
            })
        })))
    }
    return buildJsonObject { put("authorizations", JsonArray(grants)) }
}

/** Writes a redacted summary (no account keys, names, scripts or secrets) into [folder]. */
private fun StandInEngine.exportLog(folder: String): JsonObject {
    val directory = File(folder)
    if (folder.isBlank() || !directory.isDirectory) refuse("INVALID_INPUT", "The chosen folder does not exist")
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    val file = generateSequence(1) { it + 1 }.map { File(directory, if (it == 1) "engine-log-$stamp.txt" else "engine-log-$stamp-$it.txt") }
        .first { !it.exists() }
    val lines = buildList {
        add("Stand-in engine log (redacted: account identifiers, names, scripts and secrets left out)")
        add("version $version · simulated $simulated · exported ${now()}")
        add("accounts ${accounts().size} · online ${accounts().count { it.flag("online") }}")
        groups().forEach { group ->
            add("group ${group.str("id")} · revision ${group.revision} · armed ${group.section("armed").str("mode").ifEmpty { "off" }} · followers ${group.rows("followers").size}")
        }
        add("desk orders ${deskOrders().size} · working ${deskOrders().count(::working)} · authorizations ${section("desk").rows("authorizations").size}")
        section("groupClose").rows("plans").forEach { add("flatten ${it.str("id")} · ${it.str("state")} · steps ${it.rows("steps").size} · ${it.str("startedAt")}") }
        section("pine").rows("strategies").forEach { add("pine ${it.str("id")} · ${it.section("run").str("state")}") }
        add("webhook enabled ${section("webhook").flag("enabled")}")
    }
    runCatching { file.writeText(lines.joinToString("\n", postfix = "\n")) }
        .onFailure { refuse("INVALID_INPUT", "The log could not be written: ${it.message}") }
    return buildJsonObject { put("path", file.absolutePath) }
}

/**
 * One board.groups[] row: the leader's working orders with the copy each enabled follower holds,
 * the follower orders no leader order explains, and per symbol each follower's position against
 * the leader's scaled by its multiplier (negated under reverse copying).
 */
private fun StandInEngine.boardGroup(group: JsonObject): JsonObject {
    val accounts = accounts().associateBy { it.str("key") }
    fun online(key: String) = accounts[key]?.flag("online") == true
    val leader = group.str("leader")
    val followers = group.rows("followers").filter { it["enabled"] != JsonPrimitive(false) }
    val armed = group["armed"] is JsonObject
    val reverse = group.section("policy").flag("reverseCopy")
    val orders = deskOrders().filter(::working)
    val linked = mutableSetOf<String>()
    fun worst(states: List<String>) = listOf("unknown", "missing", "warn", "ok").firstOrNull { it in states } ?: "idle"
    fun ratio(follower: JsonObject) = follower.number("multiplier") ?: 1.0
    val orderRows = orders.filter { it.str("account") == leader }.map { source ->
        val action = source.str("action").let { if (reverse) (if (it.equals("buy", true)) "Sell" else "Buy") else it }
        val cells = followers.map { follower ->
            val account = follower.str("account")
            val copy = orders.firstOrNull {
                it.str("account") == account && it.str("id") !in linked && it.str("symbol") == source.str("symbol") &&
                    it.str("action").equals(action, true) && it.str("orderType") == source.str("orderType")
            }?.also { linked += it.str("id") }
            val expected = Math.round((source.number("quantity") ?: 0.0) * ratio(follower))
            val state = when {
                !armed || follower.str("copyMode") == "fills" -> "idle"
                !online(account) -> "unknown"
                copy == null -> "missing"
                copy.number("quantity")?.toLong() != expected -> "warn"
                else -> "ok"
            }
            buildJsonObject {
                put("account", account); put("state", state); put("orderId", copy?.str("id").orEmpty())
                put("quantity", copy?.get("quantity") ?: JsonNull); put("expected", expected)
            }
        }
        source.with("state" to JsonPrimitive(worst(cells.map { it.str("state") })), "cells" to JsonArray(cells))
    }
    val members = followers.map { it.str("account") }.toSet()
    val unlinked = orders.filter { it.str("account") in members && it.str("id") !in linked }
    fun net(key: String, symbol: String) = accounts[key]?.rows("positions").orEmpty().filter { it.str("symbol") == symbol }.sumOf { it.net() }
    val symbols = (listOf(leader) + members).flatMap { key -> accounts[key]?.rows("positions").orEmpty().filter { it.net() != 0L }.map { it.str("symbol") } }.distinct()
    val positionRows = symbols.map { symbol ->
        val lead = net(leader, symbol)
        val cells = followers.map { follower ->
            val account = follower.str("account")
            val known = online(account) && online(leader)
            val expected = if (armed && known) Math.round(lead * ratio(follower)) * (if (reverse) -1 else 1) else null
            val actual = if (online(account)) net(account, symbol) else null
            buildJsonObject {
                put("account", account); put("actual", actual); put("expected", expected)
                put("state", when { !known -> "unknown"; !armed -> "idle"; actual == expected -> "ok"; else -> "missing" })
            }
        }
        buildJsonObject {
            put("symbol", symbol); put("leader", if (online(leader)) JsonPrimitive(lead) else JsonNull)
            put("state", worst(cells.map { it.str("state") })); put("cells", JsonArray(cells))
        }
    }
    return buildJsonObject {
        put("groupId", group.str("id")); put("name", group.str("name")); put("leader", leader); put("armed", armed)
        put("positionsKnown", (listOf(leader) + members).all(::online))
        put("followers", JsonArray(group.rows("followers")))
        put("orders", JsonArray(orderRows)); put("unlinked", JsonArray(unlinked)); put("positions", JsonArray(positionRows))
    }
}
