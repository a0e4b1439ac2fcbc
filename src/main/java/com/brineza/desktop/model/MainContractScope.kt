/*
 * Names the chart, account, alias and group revision that a main-contract verification must match.
 */
package com.brineza.desktop.model

data class MainContractScope(
    val chartId: String,
    val account: String,
    val fingerprint: String,
    val alias: String,
    val groupId: String,
    val groupRevision: Long,
)
