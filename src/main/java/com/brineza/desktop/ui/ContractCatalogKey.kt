/*
 * Wraps the catalog's key lookup as a function from a contract JSON object to its string key.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.model.ContractCatalog

import kotlinx.serialization.json.JsonObject

internal class ContractCatalogKey(private val catalog: ContractCatalog) : (JsonObject) -> String {
  override fun invoke(contract: JsonObject): String = catalog.key(contract)
}
