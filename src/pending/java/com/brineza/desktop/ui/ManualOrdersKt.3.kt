/*
 * Gives PickerList and ContractPickerDialog restart entry points that call each composable again
 * with its captured arguments. The suppression lets this file call Compose's internal
 * updateChangedFlags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brineza.desktop.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import kotlin.Unit
import kotlin.jvm.functions.Function2

// Restart helpers: re-invoke the composable with the caller's change flags marked as forced (bit 0).
private fun updatePickerList(heading: String, modifier: Modifier, table: Function2<Composer, Int, Unit>, changed: Int, composer: Composer, force: Int): Unit {
  // Setting bit 0 turns, for example, changed 6 into 7 before updateChangedFlags adjusts the
  // flags.
  return PickerList(heading, modifier, table, composer, updateChangedFlags(changed or 1))
}

private fun updateContractPickerDialog(account: String, accountLabel: String, forWatchlist: Boolean, invoke: (String, String, WatchlistItem?) -> Unit, text: UiText, connected: Boolean, stopAll: (String) -> Unit, dismiss: () -> Unit, chosen: (String, String) -> Unit, changed: Int, composer: Composer, force: Int): Unit {
  // Arguments go by position, so their order must keep matching ContractPickerDialog's parameter
  // list.
  return ContractPickerDialog(account, accountLabel, forWatchlist, invoke, text, connected, stopAll, dismiss, chosen, composer, updateChangedFlags(changed or 1))
}
