/*
 * Works out every file location an update uses from the running program's path. locate chooses the
 * install target, a staging directory and the program for each platform. The other properties are
 * fixed paths under staging: payload, helper, previous, the job file, the ready marker and the
 * result file.
 */
package com.brineza.desktop.platform

import java.io.File

data class UpdateLayout(
    val target: File,
    val staging: File,
    val program: File,
) {
    /**
     * Decided only by the program's extension, so anything that isn't a .app bundle counts as
     * Windows.
     */
    val windows: Boolean get() = program.extension != "app"
    val payload: File get() = File(staging, "payload")
    val helper: File get() = File(staging, "helper")
    val previous: File get() = File(staging, "previous")
    val job: File get() = File(helper, "update-job.json")
    val ready: File get() = File(staging, "update-ready")
    val result: File get() = File(staging, "update-result.json")

    val helperLauncher: File
        get() = if (windows) {
            File(helper, "BrineZa-Tradovate/BrineZa-Tradovate.exe")
        } else {
            // The helper copy keeps the program's bundle name, for example
            // helper/Foo.app/Contents/MacOS/BrineZa-Tradovate.
            File(helper, "${program.name}/Contents/MacOS/BrineZa-Tradovate")
        }

    companion object {
        fun locate(appPath: String?, platform: String): UpdateLayout? {
            // absoluteFile makes sure the parent lookups below work for relative paths.
            val location = appPath?.let(::File)?.absoluteFile ?: return null
            if (platform == "win32") {
                val directory = location.parentFile ?: return null
                return UpdateLayout(directory, File(directory, "update-staging"), location)
            }
            // On macOS the launcher sits at <bundle>.app/Contents/MacOS/<launcher>.
            val app = location.parentFile?.parentFile?.parentFile
                ?.takeIf { it.extension == "app" } ?: return null
            // For example, /Apps/Foo.app/Contents/MacOS/run gives target /Apps and staging
            // /Apps/.Foo-update.
            val parent = app.parentFile ?: return null
            return UpdateLayout(
                target = parent,
                staging = File(parent, ".${app.nameWithoutExtension}-update"),
                program = app,
            )
        }
    }
}
