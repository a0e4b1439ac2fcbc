/*
 * Checks how LaunchPlans turns command-line flags and environment values into a launch plan. The
 * simulate test resolves a plan, starts its engine through LoaderProcess with a
 * ProcessEngineClient, and checks that the engine reports the plan's version. The self-test case
 * checks the flags implied by --self-test and, outside the two named platforms, that a plain plan
 * fails with a bilingual problem that mentions --simulate.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.ProcessEngineClient
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Test helper: the engine child as `--desktop-engine` runs it, through EngineLoader. */
object LoaderProcess {
    @JvmStatic
    fun main(args: Array<String>) {
        // exitProcess makes the child JVM's exit status the value EngineLoader.run returns.
        exitProcess(EngineLoader.run(args.toList()))
    }
}

class LaunchPlansTest {
    @Test
    fun simulateGivesAnIsolatedPlanWhoseEngineReportsThePlansVersion() = runBlocking {
        val plan = LaunchPlans.resolve(listOf("--simulate"), mapOf("BT_ENGINE_VERSION" to "7.1.0"))
        // The plan's owned folder holds the engine directory and preferences, so deleting it in
        // finally removes everything the test created.
        val owned = plan.owned!!
        try {
            assertTrue(plan.isolated && plan.engine.simulated)
            assertFalse(plan.manualOrders)
            assertEquals("7.1.0", plan.version)
            assertTrue(plan.engine.directory.startsWith(owned) && plan.preferences.current.startsWith(owned.toPath()))
            // The plan's own command, with the program's main class swapped for the loader alone.
            val engine = plan.engine.copy(command = plan.engine.command.dropLast(1) + LoaderProcess::class.java.name)
            val client = ProcessEngineClient(engine)
            client.start()
            // The version came only from BT_ENGINE_VERSION, so a match shows the plan passed it
            // through to the engine.
            assertEquals("7.1.0", client.snapshots.value!!.version)
            client.stop(true)
        } finally {
            owned.deleteRecursively()
        }
    }

    @Test
    fun selfTestImpliesSimulationAndAPlainPlanNeedsAPreferenceFolder() {
        val selfTest = LaunchPlans.resolve(listOf("--self-test"), emptyMap())
        // Only the resolved flags are checked, so the owned folder is removed at once.
        selfTest.owned!!.deleteRecursively()
        // Unlike --simulate, --self-test also turns on manual orders.
        assertTrue(selfTest.isolated && selfTest.engine.simulated && selfTest.manualOrders)
        // On win32 and darwin the empty plan is not asserted to fail, so this check runs only on
        // other platforms.
        if (LaunchPlans.platform() !in setOf("win32", "darwin")) {
            val problem = assertFailsWith<LaunchProblem> { LaunchPlans.resolve(emptyList(), emptyMap()) }
            assertTrue("--simulate" in problem.zh && "--simulate" in problem.en)
        }
    }
}
