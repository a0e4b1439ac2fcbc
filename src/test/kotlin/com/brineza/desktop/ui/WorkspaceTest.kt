package com.brineza.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WorkspaceTest {
    @Test
    fun theLicenceIsAcceptedOnlyAfterTickingAgreeBeforeAnyEngineRuns() = runComposeUiTest {
        var accepted = false
        setContent { LicenseDialog(UiText("en"), { accepted = true }, {}) }
        onNodeWithTag("dialog-submit").assertIsNotEnabled()
        onNodeWithTag("license-agree").performClick()
        onNodeWithTag("dialog-submit").assertIsEnabled().performClick()
        waitForIdle()
        assertTrue(accepted)
    }
}
