/*
 * Removes per-profile login folders kept under a "browser-login" directory inside the
 * application's data directory, doing the work in a relaunched copy of the packaged executable
 * that runs with administrator rights. elevate builds a launcher for the platform: PowerShell
 * Start-Process with RunAs on Windows, and osascript with administrator privileges elsewhere. The
 * launcher passes Argument followed by the data path, which is the shape removeElevated parses,
 * and turns the launcher's exit code or output into an exception. removeElevated checks the data
 * directory and then deletes only matching profile directories without following links, through
 * tryRemove and removeTree, and returns 0, 1 or 2 as a process exit code.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.protocol.EngineException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object LoginProfileCleaner {
  /**
   * Both launch commands pass this flag, and removeElevated takes the argument right after it as
   * the data directory.
   */
  const val Argument: String = "--remove-login-profiles"
  /**
   * Only whole names such as "profile-ab_1" match; a name like "profile-a.b" is left untouched.
   */
  private val profileName: Regex = Regex("^profile-[A-Za-z0-9_-]+$")

  /** Relaunches the packaged application with administrator rights to remove the login profiles. */
  fun elevate(dataDirectory: File) {
    // An empty command means the process path is unknown, and a name starting with "java" means a
    // JVM launcher, which would not restart the packaged application.
    val executable = ProcessHandle.current().info().command().orElse("")
    val name = File(executable).name.lowercase()
    if (executable.isEmpty() || name.startsWith("java")) {
      throw EngineException(
        "ELEVATION_UNAVAILABLE",
        "Administrator removal needs the packaged application",
      )
    }
    val target = dataDirectory.absolutePath
    // Any os.name that does not start with "Windows" takes the osascript branch.
    val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")
    val command =
      if (windows) {
        // The executable and data paths reach the script through BT_ELEVATE_EXE and
        // BT_ELEVATE_DATA instead of being spliced into its text, and the data path is wrapped in
        // double quotes so spaces stay in one argument. With -Wait and -PassThru the elevated
        // process's exit code becomes the launcher's. On failure the script walks inner exceptions
        // to a Win32Exception, exits 1223 when its NativeErrorCode is 1223, and exits 3 for
        // anything else.
        listOf(
          "powershell.exe",
          "-NoProfile",
          "-NonInteractive",
          "-Command",
          "try { \$p = Start-Process -FilePath \$env:BT_ELEVATE_EXE " +
            "-ArgumentList @('--remove-login-profiles', ('\"' + \$env:BT_ELEVATE_DATA + '\"')) " +
            "-Verb RunAs -Wait -PassThru; exit \$p.ExitCode } catch { " +
            "\$e = \$_.Exception; while (\$e -and -not (\$e -is [System.ComponentModel.Win32Exception])) { " +
            "\$e = \$e.InnerException }; if (\$e -and \$e.NativeErrorCode -eq 1223) { exit 1223 } else { exit 3 } }",
        )
      } else {
        // The two values after "end run" become items 1 and 2 of argv, and "quoted form of" quotes
        // each one for the shell.
        listOf(
          "osascript",
          "-e",
          "on run argv",
          "-e",
          "do shell script (quoted form of item 1 of argv) & " +
            "\" --remove-login-profiles \" & (quoted form of item 2 of argv) with administrator privileges",
          "-e",
          "end run",
          executable,
          target,
        )
      }
    // Merging stderr puts osascript's error text into output, where the "-128" checks below look
    // for it.
    val process = ProcessBuilder(command).redirectErrorStream(true)
    process.environment()["BT_ELEVATE_EXE"] = executable
    process.environment()["BT_ELEVATE_DATA"] = target
    val launcher = process.start()
    // The output is read to its end before waitFor so the child cannot stall on a full pipe.
    val output = launcher.inputStream.bufferedReader(Charsets.UTF_8).readText()
    val exitCode = launcher.waitFor()
    if (exitCode == 1223 || (!windows && output.contains("-128"))) {
      throw EngineException(
        "ELEVATION_CANCELLED",
        "Administrator removal was cancelled; the folders remain.",
      )
    }
    // On Windows only 3 and 1223 throw, so other codes from the elevated run return normally;
    // elsewhere any nonzero code without "-128" throws.
    if ((windows && exitCode == 3) || (!windows && exitCode != 0 && !output.contains("-128"))) {
      throw EngineException(
        "ELEVATION_UNAVAILABLE",
        "Administrator removal could not start",
      )
    }
  }

  /**
   * Every deletion validates without following links;
   * a locked profile is skipped and reported to the caller.
   */
  fun removeElevated(args: List<String>): Int =
    try {
      val index = args.indexOf(Argument)
      // The flag must exist and must not be the last argument, otherwise the result is 2.
      if (index < 0 || index + 1 >= args.size) {
        2
      } else {
        val data = File(args[index + 1]).absoluteFile
        val root = root(data).toPath()
        val ledger = File(data, "copier.sqlite")
        // Only a data directory that holds the ledger is accepted.
        if (!ledger.isFile) {
          2
        } else if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
          0
        } else if (isLink(root)) {
          2
        } else {
          // Because && short-circuits, tryRemove runs only for real directories with matching
          // names; files, links and other names are skipped and not counted. For example, with two
          // profiles where one is locked, failed is 1 and the result is 1.
          val failed =
            Files.list(root).use { children ->
              children
                .toList()
                .count { child ->
                  profileName.matches(child.fileName.toString()) &&
                    !isLink(child) &&
                    Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) &&
                    !tryRemove(child)
                }
            }
          if (failed == 0) 0 else 1
        }
      }
    } catch (e: Exception) {
      1
    }

  /**
   * A path counts as a link when it is a symbolic link or when its dos:attributes value has bit
   * 0x400 set; where there is no DOS view, the attribute read throws and runCatching yields false.
   */
  private fun isLink(path: Path): Boolean =
    Files.isSymbolicLink(path) ||
      runCatching {
        (Files.getAttribute(path, "dos:attributes", LinkOption.NOFOLLOW_LINKS) as Int) and 0x400 != 0
      }.getOrDefault(false)

  /**
   * Makes up to five attempts with a 400 ms pause after each failure. A folder that has
   * disappeared counts as removed, and the fifth failure returns false. The trailing let only
   * supplies a Boolean type, because every path returns inside the loop.
   */
  internal fun tryRemove(folder: Path): Boolean =
    repeat(5) { attempt ->
      try {
        removeTree(folder)
        return true
      } catch (e: IOException) {
        Thread.sleep(400)
        if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) return true
        if (attempt == 4) return false
      } catch (e: SecurityException) {
        Thread.sleep(400)
        if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) return true
        if (attempt == 4) return false
      }
    }.let { false }

  private fun removeTree(folder: Path) {
    // Never traverse nested symbolic or junction links. Files are made writable before deletion.
    Files.list(folder).use { children ->
      children.toList().forEach { child ->
        when {
          // Deleting a link entry removes only the link, never its target.
          isLink(child) -> Files.delete(child)
          Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) -> removeTree(child)
          else -> {
            child.toFile().setWritable(true)
            Files.delete(child)
          }
        }
      }
    }
    folder.toFile().setWritable(true)
    // The folder must be empty by now; if an entry appeared in the meantime, the delete throws an
    // IOException, which tryRemove catches and retries.
    Files.delete(folder)
  }

  /**
   * elevate passes the data directory itself, and removeElevated derives this root from it.
   */
  fun root(dataDirectory: File): File = File(dataDirectory.absoluteFile, "browser-login")
}
