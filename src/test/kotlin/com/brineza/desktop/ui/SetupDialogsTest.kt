/*
 * Runs the setup dialogs in Compose UI tests against a real engine process and checks what the
 * engine saved. Each test gets a started client from engine(). It renders SetupDialogs with
 * client::call as the command sender and a lambda that sets open to false. It then drives fields
 * by test tag and waits for that lambda to close the dialog. Afterwards state() fetches a fresh
 * snapshot so the stored values can be asserted.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.brineza.desktop.StandInProcess
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.EngineSnapshot
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.rows
import com.brineza.desktop.protocol.text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalTestApi::class)
class SetupDialogsTest {
    /**
     * Gives the test a client that is already started, and stops it in finally so a failed
     * assertion still ends the process.
     */
    private fun engine(test: (EngineClient) -> Unit) {
        val client = ProcessEngineClient(StandInProcess.launch())
        try {
            runBlocking { client.start() }
            test(client)
        } finally {
            runBlocking { client.stop(true) }
        }
    }

    /**
     * Blocks on a new snapshot call each time rather than reading a cached one, so it sees
     * whatever the dialog just saved; runBlocking lets it run from plain test code.
     */
    private fun EngineClient.state(): JsonObject = runBlocking { EngineSnapshot.decode(call(EngineCommand.Snapshot).jsonObject).state }

    @Test
    fun theDailyLimitDialogCanSaveAndTheLimitReachesTheEngine() = engine { client ->
        val account = client.state().rows("accounts").first()
        runComposeUiTest {
            // Compose state, so the close lambda removes the dialog from composition and the
            // waitUntil below can observe the change.
            var open by mutableStateOf(true)
            setContent {
                if (open) SetupDialogs(SetupDialog.DailyLimit(AccountReview(account)), UiText("en"), true, client::call, { open = false }, {})
            }
            onNodeWithTag("daily-profit").performTextInput("250")
            onNodeWithTag("dialog-submit").assertIsEnabled().performClick()
            // The dialog closes only through the lambda passed to SetupDialogs, so waiting for
            // open to turn false is what shows the submit finished.
            waitUntil(timeoutMillis = 10_000) { !open }
        }
        // The account is found again by its key, so the assertion holds wherever the saved row now
        // sits in the list.
        val saved = client.state().rows("accounts").first { it.text("key") == account.text("key") }
        // The text "250" typed into daily-profit must arrive as the number 250.0 under
        // dailyLimit.rule.profitTarget; the !! fails the test when that key is absent.
        assertEquals(250.0, saved.obj("dailyLimit").obj("rule")["profitTarget"]!!.jsonPrimitive.double)
    }

    @Test
    fun theGroupEditorCanMakeAnyAccountTheLeader() = engine { client ->
        runComposeUiTest {
            var open by mutableStateOf(true)
            // Read once before composing, so the editor's account choices come from the engine's
            // state as it was at this point.
            val state = client.state()
            setContent {
                if (open) SetupDialogs(SetupDialog.EditGroup(null, state), UiText("en"), true, client::call, { open = false }, {})
            }
            // The last account: a segmented leader field had no width left for it.
            onNodeWithTag("group-leader").performClick()
            // Option tags are the field tag, a colon and the account name; this assumes the engine
            // has an account named SIM-1003.
            onNodeWithTag("group-leader:SIM-1003").performClick()
            // Follower 0 is set to SIM-1001, which is a different account from the chosen leader.
            onNodeWithTag("follower-0-account").performClick()
            onNodeWithTag("follower-0-account:SIM-1001").performClick()
            onNodeWithTag("dialog-submit").performClick()
            waitUntil(timeoutMillis = 10_000) { !open }
        }
        // Takes the last group row, so this assumes the engine appends a newly saved group to the
        // end of the list.
        assertEquals("SIM-1003", client.state().rows("groups").last().text("leader"))
    }

    @Test
    fun theConfirmDialogShowsItsMessageAndRunsItsCommand() = engine { client ->
        runComposeUiTest {
            var open by mutableStateOf(true)
            // The texts come in pairs, Chinese first and English second; with UiText("en") the
            // English message is the one the check below expects.
            val dialog = SetupDialog.Confirm("全部停止", "Stop all", "解除全部跟单组。", "Every copy group is disarmed.", EngineCommand.GroupDisarmAll, emptyPayload)
            setContent {
                if (open) SetupDialogs(dialog, UiText("en"), true, client::call, { open = false }, {})
            }
            onNodeWithTag("confirm-message").assertTextEquals("Every copy group is disarmed.")
            onNodeWithTag("dialog-submit").performClick()
            // Nothing is read from the state afterwards; the dialog closing after submit is the
            // only check that GroupDisarmAll went through.
            waitUntil(timeoutMillis = 10_000) { !open }
        }
    }
}
