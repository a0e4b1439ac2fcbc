/*
 * Sends the group disarm-all command; any exception from the call reaches the caller.
 */
package com.brineza.desktop

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.ProcessEngineClient

suspend fun stopAll(client: ProcessEngineClient) {
    client.call(EngineCommand.GroupDisarmAll)
}
