/*
 * Turns each incoming AlertEpisode into at most one user notice. Notices are throttled through the
 * lastNotice timestamp. The collector first tries a desktop notification whose action navigates to
 * the episode's target. It falls back to the attention signal, and puts a warning on the status
 * line if a wanted system notification failed. Preferences, language and skin are read from State
 * at each emit, so later changes apply without building a new collector.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.Skin
import com.brineza.desktop.platform.DesktopServices

import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

private class AlertCollector(
    private val isolated: Boolean,
    private val lastNotice: Ref.ObjectRef<Long?>,
    private val services: DesktopServices,
    private val latestPrefs: State<DesktopPreferences>,
    private val latestLanguage: State<String>,
    private val latestSkin: State<Skin>,
    private val manualOrders: Boolean,
    private val pages: List<WorkspacePage>,
    private val searches: SnapshotStateMap<WorkspacePage, String>,
    private val selections: SnapshotStateMap<WorkspacePage, String>,
    private val state: JsonObject,
    private val page: MutableState<WorkspacePage>,
    private val showOfflineAccounts: MutableState<Boolean>,
    private val navigationSequence: MutableState<Long>,
    private val navigation: MutableState<NavigationRequest?>,
    private val statusLine: MutableState<Pair<String, String>>,
) : FlowCollector<AlertEpisode> {
    override suspend fun emit(value: AlertEpisode): Unit {
        if (isolated) return
        val instant = Clock.System.now().toEpochMilliseconds()
        // Alerts arriving within two seconds of the previous notice are dropped.
        val last = lastNotice.element
        // Example: last 10_000 and now 11_500 gives 1_500, below 2_000, so the alert is dropped.
        // The stored time stays at 10_000, so the window runs from the last accepted notice, not
        // the last arrival.
        if (last != null && instant - last < 2_000L) return
        // The time is recorded before delivery is tried, so a failed notification still starts a
        // new two-second window.
        lastNotice.element = instant
        val latestPreferences = latestPrefs.value
        val text = UiText(latestLanguage.value)
        // delivered is false either when system alerts are off or when notify reports it could not
        // show the notice; both cases lead to the fallback below.
        var delivered =
            if (latestPreferences.systemAlerts) {
                services.notify(
                    text.tr(
                        " · 需要核对",
                        " · Review needed",
                    ).let { latestSkin.value.brand.title + it },
                    text.tr(
                        "交易或连接状态需要核对。点击回到应用查看当前状态。",
                        "Trading or connection status needs review. Click to inspect the current state.",
                    ),
                    latestPreferences.soundAlerts,
                ) {
                    // The trailing lambda given to notify captures the episode and calls navigate
                    // with value.target, the same routing NavigateHandler performs.
                    navigate(
                        manualOrders,
                        pages,
                        searches,
                        selections,
                        state,
                        page,
                        showOfflineAccounts,
                        navigationSequence,
                        navigation,
                        value.target,
                    )
                }
            } else {
                false
            }
        // Runs for both undelivered cases, passing the sound preference through.
        if (!delivered) services.attention(latestPreferences.soundAlerts)
        // The warning appears only when system alerts were wanted but failed. With system alerts
        // turned off, the status line is left as it was.
        if (latestPreferences.systemAlerts && !delivered) {
            statusLine.value =
                text.tr(
                    "系统通知暂不可用；请查看应用内提醒。",
                    "System notification unavailable; review the in-app alerts.",
                ) to "warning"
        }
        return
    }
}
