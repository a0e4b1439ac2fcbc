/*
 * Serves as a DisposableEffect result that flushes the group policy editor on disposal. A null
 * editor makes disposal do nothing.
 */
package com.brineza.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brineza.desktop.model.GroupPolicyEditor

/** Flushes any pending policy edit when the page is left. */
internal class EditorFlushOnDispose(private val editor: GroupPolicyEditor?) : DisposableEffectResult {
    override fun dispose() {
        editor?.flushOnLeave()
    }
}
