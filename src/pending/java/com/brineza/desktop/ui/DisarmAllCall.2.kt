/*
 * Wraps an EngineClient in a no-argument suspending callback that sends the group disarm-all
 * command.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand

private class DisarmAllCall(
    private val client: EngineClient
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Only the command is passed, and the call's result is discarded.
        client.call(EngineCommand.GroupDisarmAll)
    }
}
