/*
 * A callable that exits the whole Compose application when invoked.
 */
package com.brineza.desktop

import androidx.compose.ui.window.ApplicationScope

class ExitOnClose(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
