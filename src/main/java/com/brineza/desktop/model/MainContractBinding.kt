/*
 * Holds one verified main-contract mapping with its scope, validity window, volume and comparison
 * counts, and reads the mapping id and target symbol from the raw mapping.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

data class MainContractBinding(val data: JsonObject, val scope: MainContractScope, val verifiedAt: Long, val expiresAt: Long, val volume: Double, val candidateCount: Int, val comparedCount: Int, val excluded: List<String>, val tradeDate: String) {
    /**
     * Uses "id" and falls back to "mappingId" when "id" is empty, the same rule that bind applies.
     */
    val mappingId get() = text(data, "id").ifEmpty { text(data, "mappingId") }
    val target get() = text(data, "targetSymbol")
    /**
     * Is true only when no candidate was left out of the comparison.
     */
    val complete get() = excluded.isEmpty()
}
