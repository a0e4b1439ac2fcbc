/*
 * Implements DesktopServices on AWT and Swing for one owner window: it opens folders and links
 * through the system Desktop, shows tray notifications, requests taskbar attention, runs file and
 * directory pickers, copies to the clipboard and formats timestamps. When isolated is true,
 * actions that would leave the app are refused with an EngineException or become no-ops. Blocking
 * desktop and file work runs on Dispatchers.IO, while dialogs and the clipboard run on the Swing
 * dispatcher. The first notification creates the tray icon, later ones reuse it, and openAlert
 * holds the latest notification's callback until dispose clears both.
 */
package com.brineza.desktop.platform

import com.brineza.desktop.model.Skins
import com.brineza.desktop.protocol.EngineException
import java.awt.Desktop
import java.awt.Frame
import java.awt.SystemTray
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

class AwtDesktopServices(
    private val owner: Window,
    private val isolated: Boolean = false,
    private val dataDirectory: File? = null,
    override val updates: AppUpdates? = null,
) : DesktopServices {
    /**
     * Stays null until notify succeeds in adding an icon, and becomes null again after dispose.
     */
    private var tray: TrayIcon? = null
    /**
     * Only the most recent notification's callback is kept, so clicking the tray runs the action
     * of the last message shown.
     */
    private var openAlert: (() -> Unit)? = null

    override suspend fun removeLoginLeftoversAsAdministrator(): Unit = withContext(Dispatchers.IO) {
        val root = dataDirectory
        // An absent data directory is treated the same as isolation, so elevation is never
        // attempted without a real root.
        if (isolated || root == null) throw EngineException(
            "SIMULATED_DESKTOP_ACTION",
            "Simulation does not open folders or request administrator rights",
        )
        LoginProfileCleaner.elevate(root)
    }

    override suspend fun openLoginLeftoverFolder() = withContext(Dispatchers.IO) {
        val root = dataDirectory
        if (isolated || root == null) throw EngineException(
            "SIMULATED_DESKTOP_ACTION",
            "Simulation does not open folders or request administrator rights",
        )
        val directory = LoginProfileCleaner.root(root)
        // This is checked before the desktop support test, so a removed folder reports
        // LOGIN_FOLDER_MISSING rather than a desktop failure.
        if (!directory.isDirectory) throw EngineException(
            "LOGIN_FOLDER_MISSING",
            "The login browser folder no longer exists",
        )
        // Both the Desktop class and the OPEN action are tested, because Desktop.getDesktop throws
        // when the desktop is unsupported.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "Opening the folder is unavailable")
        }
        Desktop.getDesktop().open(directory)
    }

    override suspend fun openProjectLink(url: String) = withContext(Dispatchers.IO) {
        // The link is validated before the isolation check, so an outside link is reported as
        // invalid even in simulation.
        if (!allowedProjectLink(url)) throw EngineException(
            "INVALID_EXTERNAL_LINK",
            "External link is outside the public project pages",
        )
        if (isolated) throw EngineException(
            "SIMULATED_EXTERNAL_LINK",
            "Simulation does not open external browsers",
        )
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "External browser is unavailable")
        }
        Desktop.getDesktop().browse(URI(url))
    }

    override suspend fun openBrandLink(url: String) = withContext(Dispatchers.IO) {
        // The link is accepted only when Skins.safeLink returns it unchanged; an empty string is
        // rejected before that call.
        if (url.isEmpty() || Skins.safeLink(url) != url) throw EngineException(
            "INVALID_EXTERNAL_LINK",
            "The brand link is not an https address",
        )
        if (isolated) throw EngineException(
            "SIMULATED_EXTERNAL_LINK",
            "Simulation does not open external browsers",
        )
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw EngineException("DESKTOP_SERVICE_UNAVAILABLE", "External browser is unavailable")
        }
        Desktop.getDesktop().browse(URI(url))
    }

    override fun notify(title: String, body: String, sound: Boolean, open: () -> Unit): Boolean {
        // Returning false lets the caller know no tray message was shown.
        if (isolated || !SystemTray.isSupported()) return false
        return runCatching {
            val icon = tray ?: run {
                // Falls back to a blank, transparent 16x16 image when the window has no icon.
                val image = owner.iconImages.firstOrNull()
                    ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
                TrayIcon(image, title).also {
                    it.isImageAutoSize = true
                    it.addActionListener {
                        // The tray's action listener is not guaranteed to run on the event thread,
                        // so the window work is moved there with invokeLater.
                        SwingUtilities.invokeLater {
                            restore()
                            openAlert?.invoke()
                        }
                    }
                    SystemTray.getSystemTray().add(it)
                    tray = it
                }
            }
            openAlert = open
            // Text is cut to fit, so a 300-character body shows only its first 255 characters; any
            // exception during setup or display makes notify return false.
            icon.displayMessage(title.take(63), body.take(255), TrayIcon.MessageType.WARNING)
            if (sound) Toolkit.getDefaultToolkit().beep()
            true
        }.getOrDefault(false)
    }

    override fun attention(sound: Boolean) {
        if (isolated) return
        if (sound) runCatching { Toolkit.getDefaultToolkit().beep() }
        runCatching {
            // Attention is requested only while the window is inactive, and any failure is
            // swallowed.
            if (!owner.isActive && Taskbar.isTaskbarSupported()) {
                Taskbar.getTaskbar().requestWindowUserAttention(owner)
            }
        }
    }

    private fun restore() {
        (owner as? Frame)?.let {
            // Only the ICONIFIED bit is cleared, so an ICONIFIED plus MAXIMIZED_BOTH state becomes
            // MAXIMIZED_BOTH.
            if (it.extendedState and Frame.ICONIFIED != 0) {
                it.extendedState = it.extendedState and Frame.ICONIFIED.inv()
            }
        }
        owner.isVisible = true
        owner.toFront()
        owner.requestFocus()
    }

    fun dispose() {
        // Errors during removal are ignored, and the fields are cleared anyway, so the next notify
        // builds a new icon.
        tray?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        tray = null
        openAlert = null
    }

    override suspend fun chooseTextFile(
        title: String,
        extensions: List<String>,
        maxBytes: Int,
    ): SelectedTextFile? {
        // maxBytes must lie between 1 and 524288; any other value throws IllegalArgumentException
        // before a dialog opens.
        require(maxBytes in 1..512 * 1024)
        // Cancelling or closing the dialog returns null without reading anything.
        val file = withContext(Dispatchers.Swing) {
            JFileChooser().apply {
                dialogTitle = title
                isMultiSelectionEnabled = false
                fileFilter = FileNameExtensionFilter(
                    extensions.joinToString(", "),
                    *extensions.toTypedArray(),
                )
            }.takeIf { it.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION }?.selectedFile
        } ?: return null
        return withContext(Dispatchers.IO) {
            // Read one byte past the limit to detect oversized files without loading them whole
            val bytes = Files.newInputStream(file.toPath()).use { it.readNBytes(maxBytes + 1) }
            if (bytes.size > maxBytes) throw EngineException(
                "TEXT_FILE_TOO_LARGE",
                "Text file exceeds its size limit",
            )
            // A decoder from newDecoder throws CharacterCodingException on malformed UTF-8 instead
            // of substituting characters, and a leading byte order mark is stripped from the text.
            SelectedTextFile(
                file.nameWithoutExtension,
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes))
                    .toString()
                    .removePrefix("\uFEFF"),
            )
        }
    }

    override fun localTime(value: String): String =
        runCatching {
            // Only a positive number is read as epoch milliseconds; anything else goes to
            // Instant.parse as ISO-8601, so "-5" fails there and yields "—".
            val instant = value.toLongOrNull()
                ?.takeIf { it > 0 }
                ?.let(Instant::ofEpochMilli)
                ?: Instant.parse(value)
            // The year is omitted, and times are shown in the system default zone.
            DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
                .withZone(ZoneId.systemDefault())
                .format(instant)
        }.getOrDefault("—")

    /**
     * Returns the canonical path of the chosen directory, or null when the dialog is cancelled.
     */
    override suspend fun chooseDirectory(title: String): String? = withContext(Dispatchers.Swing) {
        JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isMultiSelectionEnabled = false
            isAcceptAllFileFilterUsed = false
        }.takeIf {
            it.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION
        }?.selectedFile?.canonicalPath
    }

    override suspend fun copyText(value: String) {
        withContext(Dispatchers.Swing) {
            // With a null owner, no callback is made when the clipboard contents are later
            // replaced.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(value), null)
        }
    }

}
