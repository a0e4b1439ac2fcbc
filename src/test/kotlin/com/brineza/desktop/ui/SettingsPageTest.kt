/*
 * Checks two parts of the settings page. The first composes SettingsPage with an update available
 * and an armed group, and checks that the install button stays disabled until the state changes to
 * disarmed. Its engine client throws on any property read and returns an empty payload from call.
 * The second calls the author and changelog openers with a recording service and checks that both
 * URLs pass allowedProjectLink.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.platform.AppUpdates
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.platform.ReleasePackage
import com.brineza.desktop.platform.UpdateProgress
import com.brineza.desktop.platform.allowedProjectLink
import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.emptyPayload
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

@OptIn(ExperimentalTestApi::class)
class SettingsPageTest {
    /**
     * An updater stub that stays Idle and ignores start, cancel and restart.
     */
    private val updater = object : AppUpdates {
        override val progress = MutableStateFlow<UpdateProgress>(UpdateProgress.Idle)
        override fun start(release: ReleasePackage) {}
        override fun cancel() {}
        override fun restart() {}
    }
    private val services = object : DesktopServices {
        override val updates = updater
        override suspend fun chooseDirectory(title: String): String? = null
        override suspend fun copyText(value: String) {}
    }

    /**
     * Builds the state with an available release; armed adds a live mode to the single group,
     * otherwise armed is JSON null.
     */
    private fun state(armed: Boolean) = buildJsonObject {
        putJsonObject("updates") {
            put("state", "available")
            putJsonObject("latest") {
                put("version", "1.2.0")
                putJsonObject("package") {
                    put("name", "app.zip"); put("bytes", 1024); put("sha256", "a".repeat(64))
                    put("url", "https://github.com/example-vendor/example-releases/releases/download/v1.2.0/app.zip")
                }
            }
        }
        put("groups", buildJsonArray { add(buildJsonObject { put("id", "g"); put("armed", if (armed) buildJsonObject { put("mode", "live") } else JsonNull) }) })
    }

    @Test
    fun installStaysDisabledWhileAGroupTradesAndEnablesOnceItStops() = runComposeUiTest {
        val scope = CoroutineScope(Dispatchers.Default)
        // Reading status, snapshots or events throws, so the test fails if the page or session
        // reads them.
        val client = object : EngineClient {
            override val status get() = error("unused")
            override val snapshots get() = error("unused")
            override val events get() = error("unused")
            override suspend fun start() {}
            override suspend fun call(command: EngineCommand, payload: JsonObject) = emptyPayload
            override suspend fun stop(deliberate: Boolean) {}
        }
        // Compose state, so assigning a new value recomposes the page with it.
        var state by mutableStateOf(state(armed = true))
        setContent {
            Column {
                SettingsPage(state, UiText("en"), true, SettingsSession(client, scope), DesktopPreferenceSession(scope = scope), services, { _, _ -> emptyPayload }, {})
            }
        }
        onNodeWithTag("settings-tab:about").performClick()
        // Disabled while the group is armed.
        onNodeWithTag("updates-install").assertIsNotEnabled()
        state = state(armed = false)
        // Enabled after recomposition with armed set to null.
        onNodeWithTag("updates-install").assertIsEnabled()
    }

    @Test
    fun theAuthorAndChangelogLinksPassTheProjectLinkCheck() = runBlocking {
        val opened = mutableListOf<String>()
        val links = object : DesktopServices {
            // Records each URL and returns Unit, a non-null result.
            override suspend fun openProjectLink(url: String): Unit? = Unit.also { opened += url }
            override suspend fun chooseDirectory(title: String): String? = null
            override suspend fun copyText(value: String) {}
        }
        openAuthorProfile(links)
        openChangelog(links, emptyPayload)
        // Two URLs must be opened, and both must pass the check.
        assertEquals(listOf(true, true), opened.map(::allowedProjectLink))
    }
}
