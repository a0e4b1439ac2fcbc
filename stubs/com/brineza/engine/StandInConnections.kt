/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for connections, accounts, settings, push notifications and updates.
 */
package com.brineza.engine

fun StandInEngine.installConnections() {
}
