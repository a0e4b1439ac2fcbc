/*
 * Delegates straight to the desktop services without checks or error handling.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.platform.DesktopServices

/** 打开登录残留所在文件夹。 */
internal suspend fun openLeftoverFolder(services: DesktopServices) {
    services.openLoginLeftoverFolder()
}
