package com.brineza.desktop.model

/** A Main Contract resolution state. */
data class MainTarget(
    val binding: MainContractBinding? = null,
    val resolving: Boolean = false,
    /** Resolution state, e.g. "idle" or "expired". */
    val state: String = "idle",
    /** Bilingual message for this state. */
    val message: Bilingual? = null,
    /** Error code; empty when there is none. */
    val errorCode: String = ""
)
