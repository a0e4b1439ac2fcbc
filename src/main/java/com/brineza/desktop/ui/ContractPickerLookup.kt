/*
 * Contract lookup request tagged with the edit generation that issued it.
 */
package com.brineza.desktop.ui

data class ContractPickerLookup(val generation: Long, val query: String, val productId: Long?)
