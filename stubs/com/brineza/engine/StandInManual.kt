/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for the manual desk: contracts, charts, the desk's orders and the watchlist.
 */
package com.brineza.engine

fun StandInEngine.installManual() {
}
