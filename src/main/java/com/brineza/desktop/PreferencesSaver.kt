/*
 * Writes desktop preferences through the store on the IO dispatcher, suspending the caller until
 * the save returns.
 */
package com.brineza.desktop

import com.brineza.desktop.model.DesktopPreferences
import com.brineza.desktop.platform.PreferenceStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePreferences(store: PreferenceStore, value: DesktopPreferences) {
    withContext(Dispatchers.IO) { store.saveDesktop(value) }
}
