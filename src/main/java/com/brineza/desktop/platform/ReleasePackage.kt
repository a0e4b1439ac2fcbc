/*
 * Holds a downloadable release's version, name, URL, byte size and SHA-256 value.
 */
package com.brineza.desktop.platform

data class ReleasePackage(
    val version: String,
    val name: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
)
