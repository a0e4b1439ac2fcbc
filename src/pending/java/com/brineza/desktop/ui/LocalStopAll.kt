/*
 * Supplies the stop-all action to compositions; the default does nothing.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalStopAll: ProvidableCompositionLocal<suspend () -> Unit> =
    staticCompositionLocalOf { {} }
