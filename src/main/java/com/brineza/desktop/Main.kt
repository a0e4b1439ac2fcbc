/*
 * Starts the desktop client, but the same entry point also runs the engine subprocess, the
 * elevated login-profile cleaner and a pending self-update, chosen by command-line flags before
 * any window exists. On a normal launch it resolves a launch plan, then runs a Compose application
 * that builds shared editing and preference sessions and gates the workspace behind a stage value
 * moving License → Starting → Ready or Failed. The engine process starts only when the stage
 * becomes Starting. Close requests, the license and failure screens, and the updater all end in
 * one guarded shutdown that flushes sessions, stops the engine and deletes the owned directory.
 * Isolated plans skip the license, the updater, the watch-list store and on-disk skins.
 */
package com.brineza.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.model.WatchSymbolStore
import com.brineza.desktop.platform.AwtDesktopServices
import com.brineza.desktop.platform.EngineLoader
import com.brineza.desktop.platform.LaunchPlans
import com.brineza.desktop.platform.LaunchProblem
import com.brineza.desktop.platform.LoginProfileCleaner
import com.brineza.desktop.platform.PreferenceStore
import com.brineza.desktop.platform.PreferenceWatchStore
import com.brineza.desktop.platform.SelfUpdate
import com.brineza.desktop.platform.SelfUpdater
import com.brineza.desktop.platform.SkinFiles
import com.brineza.desktop.platform.UpdateLayout
import com.brineza.desktop.protocol.EngineStatus
import com.brineza.desktop.protocol.ProcessEngineClient
import com.brineza.desktop.protocol.emptyPayload
import com.brineza.desktop.ui.CloseConfirmDialog
import com.brineza.desktop.ui.DesktopTheme
import com.brineza.desktop.ui.LaunchFailure
import com.brineza.desktop.ui.LicenseDialog
import com.brineza.desktop.ui.LicenseTerms
import com.brineza.desktop.ui.UiText
import com.brineza.desktop.ui.Workspace
import com.brineza.desktop.ui.liveActivity
import com.brineza.desktop.ui.resolve
import java.awt.GraphicsEnvironment
import java.io.File
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock

fun main(args: Array<String>) {
    // Helper modes are checked first so a child process started with these flags never reaches
    // window setup; the value each returns becomes the process exit code.
    if (args.contains("--desktop-engine")) exitProcess(EngineLoader.run(args.toList()))
    if (args.contains("--remove-login-profiles")) {
        exitProcess(LoginProfileCleaner.removeElevated(args.toList()))
    }

    // A pending update is installed only on a bare launch, so any argument, including the helper
    // flags, bypasses it; the jpackage app-path property may be absent, which passes null.
    if (args.isEmpty()) {
        val pending = SelfUpdate.pendingJob(System.getProperty("jpackage.app-path")?.let(::File))
        if (pending != null) exitProcess(SelfUpdate.install(pending))
    }

    // On a LaunchProblem the English message goes to stderr and a minimal window shows the message
    // pair in the system language; main then returns without touching preferences or the engine.
    val plan = try {
        LaunchPlans.resolve(args.toList(), System.getenv())
    } catch (problem: LaunchProblem) {
        System.err.println(problem.en)
        // `--version` reports the failure through the exit code, not a window.
        if (args.contains("--version")) exitProcess(1)

        val ui = UiText(LaunchPlans.systemLanguage())
        application {
            Window(onCloseRequest = ExitOnClose(this), title = "Acme Desk Tradovate") {
                LaunchFailure(ui, problem.zh, problem.en, ExitOnDismiss(this@application))
            }
        }
        return
    }

    // This is reached only after the plan resolved, so a failed resolution with --version exits
    // with code 1 instead of printing.
    if (args.contains("--version")) {
        println(plan.version)
        return
    }

    val preferenceStore = PreferenceStore(plan.preferences, plan.isolated)
    val forcedExit = Ref.IntRef()
    // The client is created here but not started; starting waits for the Starting stage in the
    // effect below.
    val engine = ProcessEngineClient(plan.engine)
    // No updater exists in isolated mode or when no layout is found; its lambda yields true while
    // the engine is not Connected, or when the latest snapshot state (an empty payload if none)
    // shows live activity.
    val updater = if (plan.isolated) null else UpdateLayout.locate(
        System.getProperty("jpackage.app-path"), LaunchPlans.platform(),
    )?.let { layout ->
        SelfUpdater(layout, {
            // Evaluated on each call against the engine's current state.
            engine.status.value != EngineStatus.Connected ||
                liveActivity(engine.snapshots.value?.state ?: emptyPayload)
        })
    }

    // Compose would end the process with 0 on exit; returning lets the self-test's code reach the
    // exitProcess below.
    application(exitProcessOnExit = false) {
        val scope = rememberCoroutineScope()
        // Keyed on engine and scope so recomposition keeps the same sessions, which Workspace
        // edits and shutdown flushes.
        val editors = remember(engine, scope) { PolicyEditors(engine, scope) }
        val settings = remember(engine, scope) { SettingsSession(engine, scope) }
        val desktopPreferences = remember(scope) {
            // An unreadable preferences file falls back to defaults.
            val loaded = runCatching { preferenceStore.loadDesktop() }
                .getOrDefault(DesktopPreferences())
            DesktopPreferenceSession(loaded, scope) { savePreferences(preferenceStore, it) }
        }
        // Observing this state re-resolves the skin whenever preferences.skin changes, and
        // skinImages reloads whenever the resolved skin changes.
        val preferences by desktopPreferences.state.collectAsState()
        val watchStore =
            remember { if (plan.isolated) WatchSymbolStore.None else PreferenceWatchStore(preferenceStore) }
        // In isolated mode no data directory is passed and the second argument is false.
        val skinCatalog = remember { SkinFiles(plan.engine.dataDirectory.takeUnless { plan.isolated }, !plan.isolated) }
        val skin = remember(preferences.skin) {
            resolve(skinCatalog, preferences.skin, plan.deployment)
        }
        val skinImages = remember(skin) { skinCatalog.images(skin) }
        // Starts from the plan's language and changes through the Workspace callback; it drives
        // UiText and the window title.
        var language by remember { mutableStateOf(plan.engine.language) }
        val stageState = remember {
            // Outside simulation the stored agreement has to cover the current terms.
            val accepted = plan.isolated || LicenseTerms.current(
                runCatching { preferenceStore.loadLicense() }.getOrDefault(emptyPayload),
            )
            mutableStateOf(if (accepted) Stage.Starting else Stage.License)
        }
        var stage by stageState
        // Holds the zh and en failure messages, empty until a LaunchProblem moves the stage to
        // Failed.
        val failureState = remember { mutableStateOf("" to "") }
        val failure by failureState
        val closingState = remember { mutableStateOf(false) }
        var closing by closingState
        val confirmCloseState = remember { mutableStateOf(false) }
        var confirmClose by confirmCloseState
        val snapshot by engine.snapshots.collectAsState()
        val statusState = engine.status.collectAsState()
        val status by statusState

        // Runs once: flushes every session best-effort, stops the engine,
        // removes the owned directory and leaves the application.
        fun shutdown() = shutdownMain(
            scope, closingState, confirmCloseState, engine, plan, this@application, editors, settings,
            desktopPreferences,
        )

        // The updater calls back once its helper is ready, and the normal shutdown path runs.
        LaunchedEffect(updater) {
            setUpExitHandler(
                updater, scope, closingState, confirmCloseState, engine, plan, this@application,
                editors, settings, desktopPreferences,
            )
        }

        // The effect restarts on every stage change, but only Starting launches the engine, so
        // accepting the license starts it. Success gives Ready; a failed start gives Failed with
        // its messages, and --self-test runs and then shuts down.
        LaunchedEffect(stage) {
            startEngine(
                plan, engine, args, scope, forcedExit, stageState, failureState, closingState,
                confirmCloseState, this@application, editors, settings, desktopPreferences,
            )
        }

        // A work area too small for the default size opens maximized.
        val area = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Example: a 1920×1040 work area opens floating at 1400×920 dp. A 1280×720 area opens
        // maximized, with a floating size of 1264×704 dp, since 1280−16 and 720−16 exceed the 880
        // and 600 floors. Isolated windows are never maximized by this rule.
        val screen = rememberWindowState(
            placement = if (!plan.isolated && (area.width < 1416 || area.height < 936)) {
                WindowPlacement.Maximized
            } else {
                WindowPlacement.Floating
            },
            position = WindowPosition(Alignment.Center),
            size = DpSize(
                minOf(1400, maxOf(880, area.width - 16)).dp,
                minOf(920, maxOf(600, area.height - 16)).dp,
            ),
        )
        // The icon stays null when the resource is missing, and the window is then shown without
        // one.
        val icon = remember {
            SkinFiles::class.java.getResourceAsStream("/skins/island/brand/avatar.png")?.use {
                BitmapPainter(ImageIO.read(it).toComposeImageBitmap())
            }
        }
        Window(
            onCloseRequest = {
                if (status == EngineStatus.Connected && stage == Stage.Ready) {
                    if (liveActivity(snapshot?.state ?: emptyPayload)) {
                        confirmClose = true
                    } else {
                        shutdown()
                    }
                } else {
                    shutdown()
                }
            },
            state = screen,
            title = skin.brand.title + if (plan.isolated) " · ${
                UiText(
                    language,
                ).tr("模拟", "Simulation")
            }" else "",
            icon = icon,
            onPreviewKeyEvent = remember(engine) { DisarmAllShortcut(scope, statusState, engine) },
        ) {
            // Keyed on window, so the minimum size is set once per native window.
            LaunchedEffect(window) {
                setMinimumWindowSize()
            }
            // Services are bound to the native window and disposed when they leave composition.
            val services = remember(window) {
                AwtDesktopServices(
                    window,
                    plan.isolated,
                    plan.engine.dataDirectory,
                    updater,
                )
            }
            DisposableEffect(services) { ServicesDisposer(services) }
            val ui = UiText(language)
            // Remembered so the confirm dialog receives the same suspend lambda on every
            // recomposition.
            val stopAll: suspend () -> Unit = remember(engine) { suspend { com.brineza.desktop.stopAll(engine) } }

            // Both Starting and Ready fall to the else branch, so the workspace shows while the
            // engine is still starting.
            when (stage) {
                Stage.License -> DesktopTheme(preferences, skin, skinImages) {
                    LicenseDialog(
                        ui,
                        {
                            // A failed save is ignored, and the stage still moves to Starting, so
                            // this run continues either way.
                            runCatching {
                                preferenceStore.saveLicense(buildJsonObject {
                                    put("accepted", LicenseTerms.Version)
                                    put("at", Clock.System.now().toString())
                                })
                            }
                            stage = Stage.Starting
                        },
                        {
                            // Declining exits directly without flushing; in the License stage the
                            // engine has not been started, and closing blocks any later shutdown
                            // call.
                            closing = true
                            exitApplication()
                        },
                    )
                }

                Stage.Failed -> DesktopTheme(preferences, skin, skinImages) {
                    // Dismissing the failure screen uses shutdown, so the engine is stopped and
                    // the owned directory is removed.
                    LaunchFailure(ui, failure.first, failure.second) { shutdown() }
                }

                else -> {
                    Workspace(
                        engine,
                        language,
                        services,
                        editors,
                        settings,
                        desktopPreferences,
                        plan.manualOrders,
                        watchStore,
                        plan.deployment,
                        plan.isolated,
                        skinCatalog,
                    ) { chosen ->
                        language = chosen
                    }
                    // The dialog overlays the workspace; confirming shuts down, and cancelling
                    // only clears the flag so a later close asks again.
                    if (confirmClose) {
                        DesktopTheme(preferences, skin, skinImages) {
                            CloseConfirmDialog(
                                ui,
                                status == EngineStatus.Connected,
                                stopAll,
                                { shutdown() },
                                { confirmClose = false },
                            )
                        }
                    }
                }
            }
        }
    }

    // The process ends with the code recorded while the application ran (0 unless the self-test
    // failed), as Compose's own exit would have ended it.
    exitProcess(forcedExit.element)
}
