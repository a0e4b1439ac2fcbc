/*
 * Checks three parts of the UI kit with Compose UI tests: FormDialog, DataTable and DesktopTheme.
 * The dialog test makes onSubmit throw an EngineException once, then succeed, and checks that the
 * message is shown and the dialog closes only after success. The table test checks that a click
 * selects a row and a double-click both selects and opens it. The theme test loads the island skin
 * manifest from resources and compares the dark palette against the theme the content receives.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.Skins
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalTestApi::class)
class KitTest {
    @Test
    fun aFormDialogShowsTheEngineFailureAndStaysOpenThenClosesOnSuccess() = runComposeUiTest {
        // Compose state, so setting it to false in onDismiss removes the dialog from the tree.
        var open by mutableStateOf(true)
        // A plain variable is enough, since onSubmit reads it on each submit.
        var fail = true
        setContent {
            if (open) FormDialog(title = "Save", text = UiText("en"), connected = true, onDismiss = { open = false }, onSubmit = {
                if (fail) throw EngineException("ACCOUNT_LOCKED", "The broker locked this account")
            }) {}
        }
        onNodeWithTag("dialog-submit").performClick()
        waitForIdle()
        // The error line shows the exception's message, not its code.
        onNodeWithTag("dialog-error").assertTextEquals("The broker locked this account")
        // A failed submit leaves the dialog open.
        assertTrue(open)
        fail = false
        onNodeWithTag("dialog-submit").performClick()
        waitForIdle()
        assertFalse(open)
    }

    @Test
    fun aDataTableSelectsOnClickAndOpensOnDoubleClick() = runComposeUiTest {
        val rows = listOf("a", "b").map { id -> buildJsonObject { put("id", id); put("name", "Row $id") } }
        var selected by mutableStateOf("")
        var opened: String? = null
        setContent {
            // Row tags are the "rows" prefix and the row id joined by a colon, which the clicks
            // below target.
            DataTable(rows, { it.text("id") }, selected, { selected = it }, listOf(TableColumn("Name", 120) { it.text("name") }), "", "rows", onOpen = { opened = it })
        }
        onNodeWithTag("rows:b").performClick()
        waitForIdle()
        assertEquals("b", selected)
        // A single click only selects; onOpen is not called.
        assertNull(opened)
        onNodeWithTag("rows:a").performTouchInput { doubleClick() }
        waitForIdle()
        assertEquals("a", opened)
        // The double-click also moved the selection from b to a.
        assertEquals("a", selected)
    }

    @Test
    fun theIslandSkinWithADarkPreferenceDrawsTheDarkPalette() = runComposeUiTest {
        val manifest = javaClass.getResourceAsStream("/skins/island/skin.json")!!.use { Json.parseToJsonElement(it.readBytes().decodeToString()).jsonObject }
        val island = Skins.parse("island", true, manifest)
        var drawn: WpfTheme? = null
        setContent {
            DesktopTheme(DesktopPreferences(JsonObject(mapOf("theme" to JsonPrimitive("dark")))), island, SkinImages.None) {
                // Captures the theme the content receives, so it can be checked after composition.
                drawn = LocalWpf.current
            }
        }
        waitForIdle()
        val palette = Skins.palette(island, true)
        // Every palette key is compared against the drawn theme, and the key is the failure
        // message.
        palette.forEach { (key, value) -> assertEquals(Color(value), drawn!!.c(key), key) }
    }
}
