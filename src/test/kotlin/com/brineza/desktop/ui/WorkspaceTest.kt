/*
 * Compose UI tests for the licence dialog and the main Workspace. The licence test needs no
 * engine: the submit button must stay disabled until the agree box is ticked, and only then call
 * the accept lambda. The workspace test starts a ProcessEngineClient and renders Workspace with a
 * DesktopPreferenceSession, waiting for the status to reach Connected. It then checks the page
 * tabs and hides the sizing columns through the preferences. Finally it arms one group by a direct
 * engine call and sends Ctrl+Shift+X, judging the result from the client's pushed snapshots.
 */
package com.brineza.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.test.withKeysDown
import com.brineza.desktop.StandInProcess
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.GroupStartReview
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalTestApi::class)
class WorkspaceTest {
    @Test
    fun theLicenceIsAcceptedOnlyAfterTickingAgreeBeforeAnyEngineRuns() = runComposeUiTest {
        var accepted = false
        // The first lambda is the one that sets accepted; the second does nothing in this test.
        setContent { LicenseDialog(UiText("en"), { accepted = true }, {}) }
        onNodeWithTag("dialog-submit").assertIsNotEnabled()
        onNodeWithTag("license-agree").performClick()
        onNodeWithTag("dialog-submit").assertIsEnabled().performClick()
        // The click's callback must have run before the plain var is read, which waitForIdle
        // ensures.
        waitForIdle()
        assertTrue(accepted)
    }

    @Test
    fun theWorkspaceListsItsPagesOpensGroupsHidesSizingWhenAskedAndCtrlShiftXDisarmsEveryGroup() = runComposeUiTest {
        val client = ProcessEngineClient(StandInProcess.launch())
        runBlocking { client.start() }
        try {
            val preferences = DesktopPreferenceSession(scope = MainScope())
            setContent { Workspace(client, "en", preferences = preferences) {} }
            // The page tags are checked only after the client reports Connected.
            waitUntil(timeoutMillis = 10_000) { client.status.value == EngineStatus.Connected }
            // Every WorkspacePage except Manual must have a tab tagged "page-" plus its name;
            // Manual is left out of this check.
            WorkspacePage.entries.filter { it != WorkspacePage.Manual }
                .forEach { onNodeWithTag("page-${it.name}").assertExists() }
            onNodeWithTag("page-Groups").performClick()
            onNodeWithTag("page-Groups").assertIsSelected()
            // Seeing "Max quantity" first shows the sizing columns were on screen, so their
            // absence below is caused by the preference change.
            waitUntilExactlyOneExists(hasText("Max quantity"), timeoutMillis = 10_000)
            // The preference is changed on the session object directly, not through the UI; both
            // the Multiplier and Max quantity labels are then expected to be gone.
            preferences.update(buildJsonObject { put("hideSizing", true) })
            onNodeWithText("Multiplier").assertDoesNotExist()
            onNodeWithText("Max quantity").assertDoesNotExist()

            // Reads the latest snapshot the client has received instead of calling the engine; the
            // !! fails if no snapshot has arrived yet.
            fun groups() = client.snapshots.value!!.state.rows("groups")
            val group = groups().first()
            runBlocking { client.call(EngineCommand.GroupArm, GroupStartReview(group).payload(group.text("name"))) }
            // A group counts as armed only when its "armed" field is a JSON object, so null or a
            // missing field both count as disarmed.
            waitUntil(timeoutMillis = 10_000) { groups().any { it["armed"] is JsonObject } }
            // The sequence is recorded after the armed state has been seen, so the wait below
            // needs a newer snapshot than that one.
            val armedAt = client.snapshots.value!!.sequence
            // The shortcut is sent to the node tagged workspace-root, so the workspace has to
            // handle it at that level.
            onNodeWithTag("workspace-root").performKeyInput {
                withKeysDown(listOf(Key.CtrlLeft, Key.ShiftLeft)) { pressKey(Key.X) }
            }
            waitUntil(timeoutMillis = 10_000) { client.snapshots.value!!.sequence > armedAt }
            // Every group must be disarmed in the first snapshot after the shortcut, not just the
            // one that was armed above.
            assertTrue(groups().none { it["armed"] is JsonObject })
        } finally {
            runBlocking { client.stop(true) }
        }
    }
}
