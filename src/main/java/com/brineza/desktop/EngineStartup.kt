/*
 * Starts the engine process while the UI stage is Starting and checks that the engine's reported
 * version equals the launch plan's version, moving the stage to Ready or Failed. The --self-test
 * argument turns startup into a one-shot run: it prints the report or error, sets the exit code on
 * failure, and then calls shutdownMain.
 */
package com.brineza.desktop

import androidx.compose.runtime.MutableState
import com.brineza.desktop.model.DesktopPreferenceSession
import com.brineza.desktop.model.PolicyEditors
import com.brineza.desktop.model.SettingsSession
import com.brineza.desktop.platform.LaunchPlan
import com.brineza.desktop.platform.SelfTest
import com.brineza.desktop.protocol.EngineException
import com.brineza.desktop.protocol.ProcessEngineClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun startEngine(
    plan: LaunchPlan,
    client: ProcessEngineClient,
    args: Array<String>,
    scope: CoroutineScope,
    exitCode: Ref.IntRef, stage: MutableState<Stage>,
    failure: MutableState<Pair<String, String>>, closing: MutableState<Boolean>,
    confirmingClose: MutableState<Boolean>,
    application: androidx.compose.ui.window.ApplicationScope,
    editors: PolicyEditors, settings: SettingsSession,
    preferences: DesktopPreferenceSession,
) {
    // Any stage other than Starting returns at once, so a later call cannot start the engine
    // again.
    if (stage.value != Stage.Starting) return
    try {
                    // Only a non-isolated engine needs its directory created.
                    if (!plan.isolated) plan.engine.directory.mkdirs()
                    client.start()
        // A missing snapshot gives null, which fails the check unless plan.version is also null.
        val engineVersion = client.snapshots.value?.version
        if (engineVersion != plan.version) {
            throw EngineException(
                "ENGINE_VERSION_MISMATCH",
                "Engine " + engineVersion + " does not " +
                    "match the desktop " + plan.version,
            )
        }
        stage.value = Stage.Ready
                    if (args.contains("--self-test")) {
                        // The self-test runs in its own coroutine, so startEngine returns without
                        // waiting for it.
                        scope.launch {
                            try {
                                val report = SelfTest.run(client, plan)
                                println(report)
                            } catch (self: Exception) {
                                System.err.println(self.message)
                                // Only a failure writes the exit code; a passing test leaves the
                                // current value.
                                exitCode.element = 1
                            }
                            // Shutdown follows the self-test whether it passed or failed.
                            shutdownMain(scope, closing, confirmingClose, client, plan,
                                application, editors, settings, preferences)
                        }
                    }
    } catch (error: Exception) {
        // The pair holds the Chinese message first and the English one second; a null error
        // message leaves the suffix empty.
        failure.value =
            "交易引擎未能启动：" + (error.message ?: "") to
                "The trading engine did not start: " + (error.message ?: "")
        stage.value = Stage.Failed
        // Without --self-test, a failed start leaves the application open in the Failed stage.
        if (args.contains("--self-test")) {
            System.err.println(error.message)
            exitCode.element = 1
            // A failed self-test still shuts the application down.
            shutdownMain(scope, closing, confirmingClose, client, plan,
                application, editors, settings, preferences)
        }
    }
}
