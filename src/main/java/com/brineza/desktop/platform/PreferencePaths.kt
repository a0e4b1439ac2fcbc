/*
 * Maps a platform string to the product's preference directory. On "win32" the directory sits
 * under LocalAppData, and the BatchTradovate sibling is kept as the legacy location. On "darwin"
 * it sits under Library/Application Support with no legacy location, and any other platform
 * throws.
 */
package com.brineza.desktop.platform

import java.nio.file.Path

/**
 * Preference directory of the product and, where one exists, its legacy location.
 */
data class PreferencePaths(
  val current: Path,
  val legacy: Path?,
) {
  companion object {
    fun forPlatform(
      platform: String,
      userHome: Path,
      localAppData: Path?,
    ): PreferencePaths =
      when (platform) {
        "win32" -> {
          // A null LocalAppData on Windows throws IllegalArgumentException.
          val base = requireNotNull(localAppData) { "Windows LocalAppData is unavailable" }
          PreferencePaths(
            base.resolve("BrineZa-Tradovate"),
            base.resolve("BatchTradovate"),
          )
        }
        "darwin" ->
          PreferencePaths(
            userHome.resolve("Library/Application Support/BrineZa-Tradovate"),
            null,
          )
        else -> error("Unsupported desktop platform: $platform")
      }
  }
}
