/*
 * Invoking it exits the whole Compose application.
 */
package com.brineza.desktop

import androidx.compose.ui.window.ApplicationScope

class ExitOnDismiss(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
