/*
 * Holds a parameterless composable slot that calls WIcon with "search", 16dp and
 * "OnSurfaceVariant".
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object `ComposableSingletons$WpfKitKt` {
    internal val `lambda$-386814406`: @Composable () -> Unit = {
        WIcon("search", 16.dp, "OnSurfaceVariant")
    }
}
