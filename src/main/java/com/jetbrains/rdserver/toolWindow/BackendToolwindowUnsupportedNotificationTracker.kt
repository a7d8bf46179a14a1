/*
 * Shows a warning header on tool windows that the local client's backend mode marks unsupported,
 * whenever the session has at least one follower, and takes it down again when the followers are
 * gone. The init block wires three reactive sources: the tool-window-shown event, changes to the
 * follower collection, and the session being disabled. Each path goes through addNotification or
 * removeNotification, which act only on tool windows whose content exists and whose decorator is
 * an InternalDecoratorImpl. KEY, a client property on the decorator, records that the user closed
 * the header, so it stays hidden until the session is disabled.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.CodeWithMePluginBundle

/*
 * Shows a warning header on tool windows whose backend mode is unsupported while the session has followers.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
    /**
     * Holds the string decoding helpers and KEY; its fields are set up in declaration order, so
     * the tables and encodedStrings exist before KEY's initializer calls decodeString.
     */
    companion object {
        // Per-character masks for the packed string chunks
        private val CHUNK_MASKS = intArrayOf(107, 87, 108, 24, 4, 91, 23)

        // Substitution table for the first character of an encoded string
        private val STRING_SBOX = intArrayOf(
            114, 71, 245, 154, 249, 116, 210, 200, 225, 37,
            57, 240, 62, 207, 202, 78, 106, 40, 147, 43,
            90, 74, 107, 244, 26, 214, 88, 118, 7, 48,
            218, 98, 255, 119, 61, 28, 83, 219, 191, 164,
            5, 251, 124, 102, 9, 55, 0, 168, 173, 237,
            45, 217, 216, 82, 241, 126, 23, 175, 16, 204,
            35, 52, 179, 94, 157, 19, 165, 195, 14, 22,
            224, 39, 109, 141, 54, 150, 136, 51, 169, 144,
            97, 66, 81, 30, 222, 190, 112, 12, 238, 121,
            68, 111, 135, 49, 215, 128, 13, 132, 221, 161,
            103, 236, 110, 246, 63, 212, 104, 138, 115, 162,
            131, 17, 25, 228, 32, 15, 76, 91, 226, 85,
            64, 180, 248, 229, 123, 47, 95, 230, 184, 231,
            235, 134, 84, 99, 92, 87, 172, 139, 170, 166,
            46, 96, 86, 140, 33, 183, 50, 41, 27, 108,
            73, 153, 177, 176, 155, 122, 151, 199, 53, 149,
            167, 188, 129, 117, 160, 93, 113, 232, 146, 2,
            247, 1, 152, 208, 197, 171, 6, 205, 163, 80,
            59, 36, 143, 67, 58, 70, 142, 198, 178, 56,
            11, 130, 69, 213, 252, 243, 3, 220, 79, 18,
            8, 211, 185, 42, 21, 223, 250, 189, 75, 20,
            186, 148, 127, 159, 201, 105, 242, 193, 125, 120,
            89, 133, 77, 31, 145, 174, 209, 192, 253, 34,
            227, 38, 233, 196, 182, 29, 65, 187, 101, 60,
            203, 158, 44, 254, 194, 206, 10, 4, 239, 100,
            24, 156, 72, 234, 181, 137
        )

        /**
         * Built once at class initialization from the packed blobs.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Lazy cache for decodeString, with one slot per packed string, so each string is decoded
         * at most once.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(7)

        /**
         * Set to true on a decorator when the user closes the header; addNotification skips such
         * decorators and the session-disabled handler clears it.
         */
        val KEY: Key<Boolean> = Key.create<Boolean>(
            decodeString(-1158003450 - -4552, -1158003450 - -11270, 58805534202549L.toInt())
        )

        /**
         * The second unpackBlob call starts writing at the count returned by the first, so the two
         * blobs fill consecutive slots.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(7)
            val count = unpackBlob("", 7, 7, strings, 0)
            unpackBlob("", 30, 79, strings, count)
            return strings
        }

        // Splits a blob into length-prefixed chunks; the first chunk's length is given
        private fun unpackBlob(blob: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            // After each chunk the next char holds the following chunk's length; the index++ at
            // the top of the loop steps past that length char before the next substring.
            while (true) {
                index++
                into[count++] = unmask(blob.substring(index, index + length), mask)
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
            }
        }

        /**
         * Each char is XORed with the call's mask combined with a CHUNK_MASKS entry that cycles
         * every seven positions; the result is interned.
         */
        private fun unmask(chunk: String, mask: Int): String {
            val chars = chunk.toCharArray()
            var position = 0
            do {
                chars[position] = (chars[position].code xor (mask xor CHUNK_MASKS[position % 7])).toChar()
                position++
            } while (position < chars.size)
            return String(chars).intern()
        }

        // Decodes and caches one of the packed string constants
        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits are kept, and the result is used directly as a slot index.
            val index = (selector xor salt xor 0x4c7e) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The first encoded char picks an offset from the table, and both starting keys
                // are shifted down by it and wrapped into 0..255: a low byte of 10 with an offset
                // of 30 gives -20, which becomes 236.
                val offset = STRING_SBOX[chars[0].code and 0xff]
                val mixed = seed xor salt
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Chars at even positions use evenKey and chars at odd positions use oddKey; after
                // each char its key is rotated right by three bits within a byte and then XORed
                // with the decoded char, so every key depends on all earlier decoded chars of the
                // same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

    /**
     * A dedicated subclass lets the close action and removeNotification recognize their own header
     * and leave any other header component alone.
     */
    private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

    init {
        /**
         * Handles windows opened after followers appeared; windows that were already open are
         * covered by the follower sweep below.
         */
        project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun toolWindowShown(toolWindow: ToolWindow) {
                if (!hasFollowers()) {
                    return
                }

                if (BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, ClientId.localId).isUnsupported) {
                    addNotification(toolWindow)
                }
            }
        })

        /**
         * Captured by the follower callback: it lets the add sweep run once per change from no
         * followers to some, and lets the remove sweep run only after an add sweep has run.
         */
        var selfFollowerShown = false
        /**
         * Subscribed for the project's lifetime; the callback runs on each change to the follower
         * collection, not just on the first follower or the last.
         */
        UserManager.getInstance(project).followers.advise(project.getLifetime()) {
            if (hasFollowers()) {
                if (selfFollowerShown) {
                    return@advise
                }

                selfFollowerShown = true

                val toolWindowManager = ToolWindowManager.getInstance(project)
                for (toolWindowId in toolWindowManager.toolWindowIds) {
                    val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
                    if (BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, ClientId.localId).isUnsupported) {
                        addNotification(toolWindow)
                    }
                }
            } else {
                // removeNotification clears only MyNotification headers and leaves KEY set, so a
                // window the user dismissed stays dismissed if followers come back.
                if (selfFollowerShown) {
                    selfFollowerShown = false
                    val toolWindowManager = ToolWindowManager.getInstance(project)
                    for (toolWindowId in toolWindowManager.toolWindowIds) {
                        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
                        removeNotification(toolWindow)
                    }
                }
            }
        }

        /**
         * When the session turns off, KEY is cleared on every decorator, so dismissed warnings can
         * show again in a later session; headers are not removed here.
         */
        UserManager.getInstance(project).sessionEnabled.whenFalse(project.getLifetime()) {
            val toolWindowManager = ToolWindowManager.getInstance(project)
            for (toolWindowId in toolWindowManager.toolWindowIds) {
                val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
                // Skips windows whose content has not been created, the same guard used by
                // addNotification and removeNotification.
                if (toolWindow.contentManagerIfCreated == null) {
                    continue
                }
                val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
                ClientProperty.remove(decorator, KEY)
            }
        }
    }

    private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

    /**
     * Adds nothing if the content has not been created, the decorator is not an
     * InternalDecoratorImpl, the user dismissed the header, or any header is already set, so an
     * existing header is never replaced and repeat calls are harmless.
     */
    private fun addNotification(toolWindow: ToolWindow) {
        if (toolWindow.contentManagerIfCreated == null) {
            return
        }

        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
        if (ClientProperty.get(decorator, KEY) == true) {
            return
        }

        if (decorator.headerComponent == null) {
            decorator.headerComponent = MyNotification().apply {
                // The text and the tooltip are message-bundle keys, decoded at call time and
                // resolved through CodeWithMePluginBundle.
                setText(CodeWithMePluginBundle.message(decodeString(-1423944480 - -(-18857).toChar().code,
                    -1423944480 - -(-3673).toChar().code, 120734401775435L.toInt())))
                toolTipText = CodeWithMePluginBundle.message(decodeString(-1423944480 - -(-18858).toChar().code,
                    -1423944480 - -(-6173).toChar().code, 120734401775435L.toInt()))
                // Acts only while the header is still a MyNotification; it marks the decorator
                // with KEY before clearing the header so later calls do not put it back.
                setCloseAction {
                    if (decorator.headerComponent !is MyNotification) {
                        return@setCloseAction
                    }

                    ClientProperty.put(decorator, KEY, true)
                    decorator.headerComponent = null
                }
            }
        }
    }

    /**
     * Uses the same preconditions as addNotification, and clears the header only if it is this
     * class's warning.
     */
    private fun removeNotification(toolWindow: ToolWindow) {
        if (toolWindow.contentManagerIfCreated == null) {
            return
        }

        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
        if (decorator.headerComponent is MyNotification) {
            decorator.headerComponent = null
        }
    }
}
