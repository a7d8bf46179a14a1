/*
 * Shows the host's dialog for admitting a joining guest, with a summary of the guest's permissions
 * and a warning panel that appears when the guest limit is reached. show() takes a fresh lifetime
 * and uses it to subscribe to permission changes and guest-count changes. It then runs one limit
 * check and one permissions update before displaying the dialog, and onClose() ends that lifetime
 * so both subscriptions stop. updatePermissions() reads four access levels for the guest's client
 * id and fills the label, icon and tooltip that addExtraContent() places in the dialog. Message
 * keys and layout strings come from a companion that decodes stored text when first requested and
 * caches each result by slot.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.ui.CWMBaseAcceptUserDialog
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.connect.GuestLimiter
import com.jetbrains.rdserver.permissions.PermissionManager
import com.jetbrains.rdserver.permissions.PermissionManagerListener
import com.jetbrains.rdserver.permissions.ui.PermissionsDialog
import com.jetbrains.rdserver.permissions.ui.present
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import net.miginfocom.swing.MigLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The unattended-mode flag is read once, when the dialog is constructed, and handed to the base
 * dialog.
 */
class CWMHostAcceptUserDialog(
    project: Project,
    userName: String,
    clientId: ClientId
) : CWMBaseAcceptUserDialog(
    project,
    userName,
    clientId,
    UnattendedHostManager.getInstance().isUnattendedMode()
) {
    /**
     * Holds the access levels that updatePermissions() reads for this guest's clientId.
     */
    private val manager = PermissionManager.getInstance(project)

    /**
     * The label and icon are fields so that updatePermissions() can refresh them after
     * addExtraContent() has placed them in a panel.
     */
    private val permissionLabel = JLabel()
    private val permissionIcon = JLabel()

    /**
     * Each call to next() ends the previous lifetime before starting a new one, so repeated show()
     * calls never stack subscriptions.
     */
    private var lifetimes = SequentialLifetimes(project.lifetime)

    /**
     * The warning panel is built once and added to the right pane by createRightPane(); only
     * setLimited() changes whether it is visible.
     */
    private val userCantJoin: JPanel = JPanel(
        MigLayout(
            decodeString(-486269700 - -14093, -486269700 - 619, 47072355312285L.toInt())
        )
    ).apply {
        val reason = JLabel(CodeWithMePluginBundle.message(
            decodeString(-486269700 - -14098, 486269700 - 25073, 47072355312285L.toInt())))
        reason.icon = AllIcons.General.Warning
        this.add(reason, decodeString(-486269700 - -14099, -486269700 - 7354, 47072355312285L.toInt()))
        val reasonDescription = HyperlinkLabel(CodeWithMePluginBundle.message(
            decodeString(-486269700 - -14096, 486269700 - 9718, 47072355312285L.toInt())))
        reasonDescription.setHyperlinkTarget(CodeWithMePlatformBundle.message(
            decodeString(-486269700 - -14097, 486269700 - 1972, 47072355312285L.toInt())))
        this.add(reasonDescription)
        this.background = JBUI.CurrentTheme.Validator.warningBackgroundColor()
        this.border = RoundedLineBorder(JBUI.CurrentTheme.Validator.warningBorderColor(), 1)

        // It starts hidden to match limited = false, so the first setLimited(false) can return
        // early without leaving a visible warning.
        this.isVisible = false
    }

    init {
        isResizable = false
    }

    private var limited = false
    /**
     * Returns at once when the state is unchanged, so repeated guest-count events cause no extra
     * repacks.
     */
    private fun setLimited(value: Boolean) {
        if (value == limited) return
        limited = value

        userCantJoin.isVisible = value
        // While the limit is reached, OK is disabled, so the host cannot accept the guest.
        isOKActionEnabled = !value

        // If the panel is not in a window yet, the flags are still set but no repack is needed.
        val window = SwingUtilities.getWindowAncestor(userCantJoin) ?: return
        // The repack runs on a later event-dispatch turn, after the visibility change, so the
        // window resizes to fit the panel being shown or hidden.
        SwingUtilities.invokeLater {
            window.pack()
        }
    }

    override fun show() {
        // The message-bus connection is disposed through a disposable nested in this lifetime, so
        // ending the lifetime also unsubscribes from the topic.
        lifetimes.next().let { lifetime ->
            project.messageBus.connect(lifetime.createNestedDisposable())
                .subscribe(PermissionManagerListener.TOPIC, object : PermissionManagerListener {
                    override fun permissionsChanged() {
                        updatePermissions()
                    }
                })

            // If the project has no GuestLimiter service, this fails with a message naming the
            // class, the project and the class loader.
            val guestLimiter = project.getService(GuestLimiter::class.java)
                ?: error(
                    decodeString(1525523730 + 22608, 1525523730 + 16218, 81970976377853L.toInt()) +
                        GuestLimiter::class.java.name +
                        decodeString(1525523730 + 22609, 1525523730 + 13198, 81970976377853L.toInt()) +
                        project +
                        decodeString(1525523730 + 22606, -1525523730 - -182, 81970976377853L.toInt()) +
                        GuestLimiter::class.java.classLoader
                )
            // Each guest-count change schedules checkLimits() through application.invokeLater, so
            // the Swing state is changed from there and not on the thread that reported the
            // change.
            guestLimiter.guestCount().advise(lifetime) {
                application.invokeLater { checkLimits() }
            }
        }

        // These direct calls make the warning, the OK state and the permission text correct before
        // the dialog first appears.
        checkLimits()
        updatePermissions()

        super.show()
    }

    private fun checkLimits() {
        val guestLimiter = project.getService(GuestLimiter::class.java)
            ?: error(
                decodeString(-1301971432, 1302000302, 58547692193924L.toInt()) +
                    GuestLimiter::class.java.name +
                    decodeString(-1301971425, -1301993857, 58547692193924L.toInt()) +
                    project +
                    decodeString(-1301971426, -1301982277, 58547692193924L.toInt()) +
                    GuestLimiter::class.java.classLoader
            )
        setLimited(guestLimiter.isLimitReached())
    }

    override fun onClose() {
        // Ending the current lifetime drops both subscriptions made in show(); a later show()
        // starts a new one.
        lifetimes.terminateCurrent()
    }

    private fun updatePermissions() {
        val fileAccess = manager.getFileAccess(clientId)
        val terminalAccess = manager.getTerminalAccess(clientId)
        val runAccess = manager.getRunAccess(clientId)
        val toolWindowAccess = manager.getToolWindowAccess(clientId)

        // The mode is the one PermissionsMode whose file, terminal and run access all match;
        // tool-window access is not compared. If no mode matches, or two modes share the same
        // three values, singleOrNull gives null and Custom is used.
        val mode = PermissionsMode.values().singleOrNull {
            it.fileAccess == fileAccess && it.terminalAccess == terminalAccess && it.runAccess == runAccess
        } ?: PermissionsMode.Custom

        permissionLabel.text = mode.title
        permissionIcon.icon = mode.icon

        // The tooltip puts the four access levels on separate lines, including the tool-window
        // access that the mode match ignores.
        val permissionTooltipText = HtmlBuilder()
            .append(CodeWithMePlatformBundle.message(
                decodeString(141110129, -141124849, 65880644460008L.toInt()), fileAccess.present()))
            .br()
            .append(CodeWithMePlatformBundle.message(
                decodeString(141110128, -141126342, 65880644460008L.toInt()), terminalAccess.present()))
            .br()
            .append(CodeWithMePlatformBundle.message(
                decodeString(141110127, -141111229, 65880644460008L.toInt()), runAccess.present()))
            .br()
            .append(CodeWithMePlatformBundle.message(
                decodeString(141110126, 141128100, 65880644460008L.toInt()), toolWindowAccess.present()))
            .toString()

        // The label and the icon share the same tooltip text.
        permissionLabel.toolTipText = permissionTooltipText
        permissionIcon.toolTipText = permissionTooltipText
    }

    override fun createRightPane(): JComponent {
        val result = super.createRightPane()
        // The warning panel is added with a layout constraint to the pane that the base class
        // builds.
        result.add(userCantJoin, decodeString(-1081982850 - 5641, 1081982850 + 14883, 72540915637489L.toInt()))

        return result
    }

    /**
     * Adds a row with a caption, the permission icon and label, and a link to the
     * PermissionsDialog; the row's text stays empty until updatePermissions() fills it.
     */
    override fun JPanel.addExtraContent() {
        val panel = JPanel(MigLayout(
            decodeString(-2068677810 - -24983, -2068677810 - -20112, 75481981577831L.toInt())
        ))
        panel.add(JLabel(CodeWithMePlatformBundle.message(
            decodeString(-2068677810 - -24984, 2068677810 - 30168, 75481981577831L.toInt()))))
        panel.add(permissionIcon)
        panel.add(permissionLabel, decodeString(-2068677810 - -24985, -2068677810 - -3360, 75481981577831L.toInt()))
        panel.add(HyperlinkLabel(CodeWithMePlatformBundle.message(
            decodeString(-2068677810 - -24986, 2068677810 - 18050, 75481981577831L.toInt()))).apply {
            addHyperlinkListener {
                PermissionsDialog(project, null, false).show()
            }
        })

        this.add(panel)
    }

    // Strings are kept encoded and decoded on first use.
    private companion object {
        /**
         * These seven masks are used in turn by character position within each chunk in
         * unpackChunks().
         */
        private val CHUNK_MASKS = intArrayOf(119, 65, 74, 34, 102, 81, 101)

        /**
         * Has 256 entries, indexed by the low byte of a stored string's first character, to give
         * the shift used in decodeString().
         */
        private val KEY_SHIFTS = intArrayOf(
            51, 181, 184, 57, 143, 16, 221, 50, 157, 212,
            114, 245, 23, 75, 61, 64, 53, 12, 8, 148,
            108, 142, 117, 19, 91, 244, 6, 253, 249, 3,
            146, 30, 20, 169, 27, 229, 153, 199, 149, 215,
            175, 110, 66, 17, 152, 223, 187, 180, 203, 177,
            98, 251, 47, 68, 95, 173, 154, 40, 92, 170,
            128, 191, 136, 185, 36, 224, 70, 232, 106, 239,
            241, 165, 130, 1, 222, 28, 15, 218, 198, 176,
            80, 216, 22, 174, 178, 31, 211, 182, 147, 10,
            196, 163, 29, 4, 134, 71, 238, 208, 144, 24,
            2, 60, 83, 200, 56, 46, 103, 79, 137, 252,
            7, 58, 107, 87, 139, 129, 246, 120, 248, 234,
            96, 26, 109, 164, 193, 213, 209, 240, 97, 161,
            206, 171, 5, 123, 162, 67, 45, 227, 172, 100,
            89, 166, 39, 37, 76, 78, 62, 140, 201, 84,
            156, 126, 217, 236, 74, 205, 105, 250, 59, 32,
            86, 132, 69, 179, 122, 158, 151, 138, 14, 247,
            18, 101, 111, 235, 237, 65, 135, 73, 43, 219,
            115, 55, 188, 226, 72, 42, 93, 102, 118, 189,
            133, 41, 231, 90, 233, 38, 34, 207, 49, 194,
            228, 112, 159, 230, 183, 127, 63, 9, 192, 11,
            243, 13, 255, 81, 33, 145, 85, 210, 242, 94,
            82, 77, 104, 116, 25, 202, 0, 131, 121, 204,
            254, 160, 119, 21, 225, 168, 141, 52, 220, 155,
            88, 124, 186, 35, 197, 190, 99, 150, 214, 113,
            54, 167, 195, 48, 125, 44
        )

        /**
         * Filled when the companion is initialised; decoded keeps one cached result per slot, with
         * 27 slots.
         */
        private val encoded: Array<String?> = unpackStrings()
        private val decoded = arrayOfNulls<String>(27)

        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(27)
            // The second run writes from the count returned by the first, so the slots fill in
            // order without a gap.
            val count = unpackChunks("", 7, 65, strings, 0)
            unpackChunks("", 3, 7, strings, count)
            return strings
        }

        // Each chunk is preceded by its length; the first length is given.
        private fun unpackChunks(data: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            // Position starts at -1, so the first increment lands on 0. Each later increment steps
            // past the length character that comes before a chunk. Each character of a chunk is
            // XORed with seed XOR CHUNK_MASKS[i % 7], and the loop ends once the position reaches
            // the end of the data.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = data.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (seed xor CHUNK_MASKS[i % 7])).toChar()
                }
                into[count++] = String(chars).intern()
                position += length
                if (position >= data.length) return count
                length = data[position].code
            }
        }

        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is index XOR key XOR 0x3697, kept to its low 16 bits; it must land in 0..26
            // to index the arrays.
            val slot = (index xor key xor 0x3697) and 0xffff
            // Later requests for the same slot return the cached string without decoding again.
            decoded[slot]?.let { return it }
            val chars = encoded[slot]!!.toCharArray()
            // The shift depends on the stored text, through its first character's low byte.
            val shift = KEY_SHIFTS[chars[0].code and 0xff]
            val mixed = seed xor key
            // The even key comes from the low byte of seed XOR key and the odd key from the next
            // byte, each minus the shift and wrapped into 0..255. For example, a low byte of 10
            // with a shift of 20 gives -10, which becomes 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Even and odd positions use separate keys. After each character, its key is rotated
            // right by 3 within one byte and XORed with the decoded character, so each key depends
            // on the characters already decoded at the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The result is interned and stored in its slot before it is returned.
            val result = String(chars).intern()
            decoded[slot] = result
            return result
        }
    }
}
