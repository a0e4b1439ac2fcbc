/*
 * Validates update metadata and external links. releasePackage reads a release JSON object into a
 * ReleasePackage and returns it only when every field passes its checks, including the
 * allowedProjectLink allow-list on the download URL.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.obj
import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

fun releasePackage(latest: JsonObject): ReleasePackage? {
    val pkg = latest.obj("package")
    // A missing or non-numeric byte count returns null before any other field is read.
    val bytes = (pkg["bytes"] as? JsonPrimitive)?.longOrNull ?: return null
    val value = ReleasePackage(
        version = latest.text("version"),
        name = pkg.text("name"),
        url = pkg.text("url"),
        bytes = bytes,
        sha256 = pkg.text("sha256")
    )
    // The hash must be exactly 64 lowercase hex digits. The URL must end with "/" plus the file
    // name, contain a release download path and pass the link allow-list.
    val ok = value.version.isNotEmpty() && value.name.isNotEmpty() && bytes > 0 &&
        value.sha256.matches(Regex("^[0-9a-f]{64}$")) &&
        value.url.endsWith("/" + value.name) &&
        value.url.contains("/releases/download/") &&
        allowedProjectLink(value.url)
    return value.takeIf { ok }
}

// Only the project's own release and source pages may be opened.
fun allowedProjectLink(url: String): Boolean {
    val root = "https://github.com/example-vendor/example-releases"
    val exact = url == "https://github.com/example-vendor" || url == root
    val path = url.removePrefix(root + "/")
    // segments is null unless url starts with root followed by a slash, so in that case only the
    // exact matches can succeed.
    val segments = path.split('/').takeIf { url.startsWith("$root/") }
    val safeSegments = segments?.all { it.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")) } == true
    // The accepted shapes are releases, releases/tag/X, releases/download/X/Y, or blob/main
    // followed by at least one more segment. Every segment must start with a letter or digit,
    // which rejects empty parts from doubled or trailing slashes and dot-led parts such as "..".
    val allowed = safeSegments && (
        segments == listOf("releases") ||
            segments?.size == 3 && segments.take(2) == listOf("releases", "tag") ||
            segments?.size == 4 && segments.take(2) == listOf("releases", "download") ||
            segments != null && segments.size >= 3 && segments.take(2) == listOf("blob", "main")
        )
    return exact || allowed
}
