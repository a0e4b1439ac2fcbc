/*
 * Sends GroupDisarmAll through the client as a suspend action and discards the reply.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.EngineClient
import com.brineza.desktop.protocol.EngineCommand

private class DisarmAllCall(private val client: EngineClient) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        client.call(EngineCommand.GroupDisarmAll)
    }
}
