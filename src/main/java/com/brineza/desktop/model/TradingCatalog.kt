/*
 * Validation helpers that return false or null instead of throwing: a GUID shape pattern, a strict
 * calendar-date check and a zoned timestamp parser giving epoch milliseconds.
 */
package com.brineza.desktop.model

import kotlin.time.Instant

val guidPattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
private val datePattern = Regex("^([0-9]{4})-([0-9]{2})-([0-9]{2})$")

/**
 * Checks for real days, not just the shape: 2024-02-29 passes because 2024 is a leap year, but
 * 1900-02-29 fails because 1900 divides by 100 and not by 400.
 */
fun calendarDate(value: String): Boolean {
    val match = datePattern.matchEntire(value) ?: return false
    val (yearText, monthText, dayText) = match.destructured
    val year = yearText.toInt()
    val month = monthText.toInt()
    val day = dayText.toInt()
    if (year < 1 || month !in 1..12) return false
    val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    val maxDay = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)[month - 1]
    return day in 1..maxDay
}

// Only timestamps with an explicit zone (Z or +hh:mm) are accepted.
fun zonedTime(value: String): Long? =
    if (value.length > 40 || !Regex("(Z|[+-][0-9]{2}:[0-9]{2})$").containsMatchIn(value)) {
        null
    } else {
        runCatching { Instant.parse(value).toEpochMilliseconds() }.getOrNull()
    }
