/*
 * Holds one bilingual confirmation prompt; whoever awaits reply stays suspended until it is
 * completed with true or false.
 */
package com.brineza.desktop.model

import kotlinx.coroutines.CompletableDeferred

/**
 * Since reply is a val, copy() keeps the same deferred, so every copy answers the same waiter.
 */
data class DeskPrompt(
    val kind: String,
    val title: Bilingual,
    val body: Bilingual,
    val accept: Bilingual,
    val warning: Bilingual? = null,
    val reply: CompletableDeferred<Boolean> = CompletableDeferred(),
)
