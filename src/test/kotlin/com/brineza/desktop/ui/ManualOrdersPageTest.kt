/*
 * Checks that clicking an order row on the manual orders page selects it so the load button
 * becomes enabled. The state holds one group, one online account and one working order; a
 * ManualDesk with an engine call that returns an empty payload observes it on an unconfined scope.
 * The page is composed with stub services, and the load button is checked before and after the row
 * click.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.brineza.desktop.model.ManualDesk
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.emptyPayload
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalTestApi::class)
class ManualOrdersPageTest {
    @Test
    fun clickingAnOrderRowSelectsItByAccountAndIdSoItCanBeLoaded() = runComposeUiTest {
        val state = Json.parseToJsonElement(
            """{"groups":[{"id":"g1","name":"G","revision":1,"leader":"A1","followers":[]}],
               "accounts":[{"key":"A1","name":"A1","online":true,"identityFingerprint":"f"}],
               "desk":{"orders":[{"id":5,"account":"A1","groupId":"g1","symbol":"ESH2027","action":"Buy",
                 "orderType":"Limit","quantity":1,"filled":0,"price":5000,"status":"Working"}]}}""",
        ).jsonObject
        // The unconfined dispatcher runs any work the desk launches in place, on the calling
        // thread, so the test needs no other dispatcher.
        val desk = ManualDesk({ _, _ -> emptyPayload }, CoroutineScope(Dispatchers.Unconfined))
        desk.observe(state, true, "g1")
        val services = object : DesktopServices {
            override suspend fun chooseDirectory(title: String): String? = null
            override suspend fun copyText(value: String) {}
        }
        setContent {
            Column {
                ManualOrdersPage(state, desk, "g1", "", UiText("en"), true, false, { _, _ -> }, { _, _ -> null }, {}, services, null, {})
            }
        }
        // No row is selected yet, so load starts disabled.
        onNodeWithTag("manual-load").assertIsNotEnabled()
        // Rows carry the desk's order key, so the click selects a row the desk can find.
        onNodeWithTag("manual-orders:A1|5").performClick()
        waitForIdle()
        // Enabled only if the selection key matches an order the desk holds.
        onNodeWithTag("manual-load").assertIsEnabled()
    }
}
