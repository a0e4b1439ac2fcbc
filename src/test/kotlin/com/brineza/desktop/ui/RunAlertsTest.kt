/*
 * Checks the alerts buildWorkspaceAlerts makes for a running group whose news policy is enabled.
 * The same state is built with only the calendar state changed: when it is stale the one alert
 * reports the news feed as unavailable and needs action, and when it is ready the one alert names
 * the group's protected window. Both alerts point at the group's News tab.
 */
package com.brineza.desktop.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class RunAlertsTest {
    /**
     * Only the calendar state is filled in from the argument; the group, its policy and its window
     * stay the same in every call.
     */
    private fun state(calendar: String) = Json.parseToJsonElement(
        """{"groups":[{"id":"g1","name":"Desk","armed":{"mode":"live"},"leader":"A","policy":{"news":{"enabled":true,"types":["cpi"]}}}],
            "schedules":{"calendar":{"state":"$calendar"},"groups":[{"groupId":"g1","windows":[{"id":"w1","title":"CPI","endsAt":"10:30","protected":true}]}]}}""",
    ).jsonObject

    // buildWorkspaceAlerts has no rule for an offline leader; a running group's news guard is one it has.
    @Test
    fun aRunningGroupsNewsGuardAlertsWhileTheCalendarIsUnavailableThenShowsItsProtectedWindows() {
        val text = UiText("en")
        // Exactly one alert for the stale calendar, with an id made from the group id.
        val unavailable = buildWorkspaceAlerts(state("stale"), text, 0, emptySet()).single()
        assertEquals("news-unavailable:g1", unavailable.id)
        assertEquals(WorkspaceTarget("Groups", "g1", tab = "News"), unavailable.target)
        assertTrue(unavailable.needsAction)
        val window = buildWorkspaceAlerts(state("ready"), text, 0, emptySet()).single()
        assertEquals("news-window:g1:w1", window.id)
        // The detail joins group name, window title and end time with middle dots.
        assertEquals("Desk · CPI · 10:30", window.detail)
        assertEquals(WorkspaceTarget("Groups", "g1", tab = "News"), window.target)
    }
}
