/*
 * A fallback DesktopServices whose clipboard copy and folder chooser both always throw
 * EngineException with code DESKTOP_SERVICE_UNAVAILABLE, so callers get a typed failure instead of
 * a silent no-op.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.EngineException

object UnavailableDesktopServices : DesktopServices {
    @Throws(EngineException::class)
    override suspend fun copyText(value: String) =
        throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Clipboard access is unavailable")

    @Throws(EngineException::class)
    override suspend fun chooseDirectory(title: String): String? =
        throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Folder selection is unavailable")
}
