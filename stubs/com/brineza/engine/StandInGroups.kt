/*
 * STAND-IN, not the trading engine: the stand-in engine's answers for copy groups, the order board, schedules, flattening, Pine strategies, the webhook and the log export.
 */
package com.brineza.engine

fun StandInEngine.installGroups() {
}
