/*
 * Shows the About part of the settings as a wrapping row of buttons. One button opens an external
 * page through DesktopServices in a coroutine. The other buttons call aboutReadMd with a document
 * key, the mac flag and the UI text, and store its result in reading. The busy flag keeps the
 * external task to one run at a time. Any failure goes to the report callback.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.platform.DesktopServices
import com.brineza.desktop.protocol.EngineException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AboutSettings(
    services: DesktopServices,
    text: UiText,
    mac: Boolean,
    report: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // While true, this disables the author button; the document buttons ignore it.
    var busy by remember { mutableStateOf(false) }
    // Holds the pair returned by aboutReadMd, and stays null until a document button is pressed.
    var reading by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Runs one background task at a time; failures are reported as localized engine messages.
    fun action(work: suspend () -> Unit) {
        // Drops a second tap that lands before recomposition has disabled the button.
        if (busy) return
        busy = true
        scope.launch {
            try {
                work()
            } catch (cancelled: CancellationException) {
                // Rethrows cancellation, so a cancelled task, such as one whose scope left the
                // composition, ends quietly and is not reported as an error.
                throw cancelled
            } catch (failure: Exception) {
                // If the failure is not an EngineException, the code is empty, and a null message
                // becomes empty, so engineMessage always gets strings.
                report(engineMessage((failure as? EngineException)?.code ?: "", failure.message ?: "", text.language))
            } finally {
                // Clears busy after success, failure or cancellation, which enables the button
                // again.
                busy = false
            }
        }
    }

    @Composable
    fun Note(value: String) {
        WText(
            value, 13, "OnSurfaceVariant",
            modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
            lineHeight = 21.sp,
        )
    }

    FlowRow {
        Action("Author / Contributor \u00b7 Example Studio", "about-author", !busy, WStyle.Tonal, "external") {
            action { services.openExternalUrl("https://about.example/") }
        }
        // This and the next buttons run synchronously on click, so they need no busy guard.
        Action(text.tr("隐私", "Privacy"), "about-privacy", true, WStyle.Text, "shield") {
            reading = aboutReadMd("privacy", mac, text)
        }
        Action(text.tr("使用与风险", "Usage & risk"), "about-terms", true, WStyle.Text, "alert") {
            reading = aboutReadMd("risk", mac, text)
        }
        Action(text.tr("本地存储与 Cookies", "Local storage & cookies"), "about-storage", true, WStyle.Text, "settings") {
            reading = aboutReadMd("security", mac, text)
        }
    }
}
