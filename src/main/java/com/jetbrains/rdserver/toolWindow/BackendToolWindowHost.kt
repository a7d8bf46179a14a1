/*
 * Builds protocol-side tab models for tool-window content, keeps each tab's name and icon in step
 * with later content property changes until a lifetime ends, looks up tool-window factories and
 * view-model extractors through extension points, converts access levels and mirrors a plain map
 * into a viewable map. Many steps first ask a dynamic call site for a string and treat a non-null
 * result as a flag that switches branches. Call sites are linked lazily, one per CallSiteLinker
 * cell, through a bootstrap handle cached in cell 1. A caught NoWhenBranchMatchedException is
 * passed through one or more exception sites before being thrown. Property names are compared
 * against strings taken from a table built at file initialisation and decoded on demand with
 * caching.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.ide.model.BootstrapHost
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rdserver.toProtocolModel
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.beans.PropertyChangeListener
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Filled once when the file is initialised; decrypt selects entries from it with a slot number
 * computed from its arguments.
 */
private val encryptedStrings: Array<String?> = decodeStringTable()

/**
 * Cache of decoded strings with the same 14 slots as encryptedStrings; decrypt fills a slot on
 * first use and returns that interned string afterwards.
 */
private val decryptedStrings: Array<String?> = kotlin.arrayOfNulls(14)

/**
 * Indexed in decrypt by the low byte of an entry's first character; getOrElse falls back to 136
 * for an index past the end.
 */
private val decryptTable: IntArray = intArrayOf(
            137,
            63,
            98,
            198,
            48,
            8,
            64,
            160,
            185,
            43,
            116,
            40,
            164,
            214,
            70,
            196,
            79,
            50,
            212,
            13,
            161,
            209,
            207,
            166,
            74,
            155,
            72,
            222,
            148,
            15,
            167,
            218,
            101,
            68,
            31,
            16,
            123,
            237,
            41,
            217,
            130,
            7,
            210,
            71,
            220,
            156,
            67,
            2,
            95,
            231,
            224,
            225,
            242,
            180,
            17,
            181,
            33,
            30,
            226,
            165,
            82,
            192,
            36,
            126,
            53,
            234,
            81,
            22,
            145,
            103,
            78,
            134,
            60,
            29,
            173,
            194,
            132,
            241,
            248,
            176,
            208,
            124,
            96,
            24,
            42,
            239,
            118,
            139,
            203,
            4,
            93,
            52,
            10,
            197,
            104,
            5,
            236,
            86,
            21,
            23,
            37,
            49,
            138,
            199,
            170,
            112,
            159,
            230,
            117,
            76,
            89,
            215,
            25,
            174,
            191,
            26,
            100,
            111,
            228,
            80,
            235,
            246,
            177,
            19,
            34,
            39,
            232,
            113,
            223,
            153,
            188,
            171,
            109,
            121,
            213,
            45,
            35,
            97,
            92,
            141,
            51,
            182,
            110,
            55,
            149,
            115,
            58,
            219,
            66,
            150,
            190,
            106,
            187,
            1,
            154,
            46,
            250,
            179,
            163,
            83,
            195,
            221,
            28,
            69,
            216,
            146,
            251,
            91,
            245,
            175,
            56,
            0,
            99,
            202,
            162,
            189,
            14,
            244,
            193,
            204,
            247,
            131,
            20,
            140,
            54,
            119,
            227,
            233,
            57,
            61,
            87,
            249,
            27,
            11,
            152,
            211,
            102,
            158,
            62,
            252,
            238,
            183,
            77,
            6,
            90,
            84,
            9,
            73,
            94,
            127,
            18,
            133,
            147,
            254,
            59,
            44,
            169,
            178,
            186,
            122,
            151,
            108,
            32,
            65,
            3,
            120,
            12,
            201,
            255,
            240,
            172,
            105,
            253,
            142,
            243,
            143,
            114,
            200,
            75,
            38,
            229,
            107,
            88,
            157,
            85,
            144,
            184,
            125,
            206,
            128,
            168,
            47,
            129,
            205,
            135
        )

// Splits the two length-prefixed data blocks into chunks and removes the first XOR layer from each chunk.
private fun decodeStringTable(): Array<String?> {
    val table = kotlin.arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    var length = data.length
    // The first chunk of each block has a fixed length, and every later chunk length is read from
    // the single character that precedes it.
    var chunkLength = 7
    // Starting at -1 lets the increment at the top of the loop land on the first character of a
    // chunk, and later on the character just after a length prefix.
    var pos = -1
    var key = 92
    var secondBlock = false
    while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
            // The mask cycles through seven values by position within the chunk and is combined
            // with the block key.
            val mask = when (j % 7) {
                0 -> 86
                1 -> 75
                2 -> 34
                3 -> 84
                4 -> 26
                5 -> 77
                else -> 22
            }
            // For example, key 92 with mask 86 gives 92 xor 86 = 10, so a character with code 65
            // becomes 65 xor 10 = 75.
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
        } while (j < chars.size)
        // Interning makes equal entries share one instance, and count moves on so the second block
        // continues filling after the first.
        table[count++] = String(chars).intern()
        pos += chunkLength
        // While data remains, the character at pos is the length of the next chunk.
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        // Only two blocks are read; reaching the end of the second one stops the loop.
        if (secondBlock) {
            break
        }
        // Switches to the second block with its own first-chunk length of 11 and key 94,
        // restarting the position but not count.
        data = ""
        length = data.length
        chunkLength = 11
        pos = -1
        key = 94
        secondBlock = true
    }
    return table
}

private fun decrypt(index: Int, seedA: Int, seedB: Int): String {
    // The same masked value selects the slot in both encryptedStrings and the cache, so a given
    // argument combination always maps to one entry.
    val key = (index xor seedB xor 394) and 65535
    val cached = decryptedStrings[key]
    if (cached !== null) {
        return cached
    }
    val chars = encryptedStrings[key]!!.toCharArray()
    // The table seed depends on the entry's first character, and both running states start from
    // it.
    val seed = decryptTable.getOrElse(chars[0].code and 255) { 136 }
    // The high and low bytes of seedA xor seedB start two separate states; subtracting the seed
    // wraps into 0..255, so a low byte of 10 with seed 20 gives -10 + 256 = 246.
    val high = (((seedA xor seedB) and 65535) ushr 8)
    val low = ((seedA xor seedB) and 255)
    var state0 = low - seed
    if (state0 < 0) {
        state0 += 256
    }
    var state1 = high - seed
    if (state1 < 0) {
        state1 += 256
    }
    // Even positions use state0 and odd positions use state1. After each character is decoded, its
    // state is rotated right by three within a byte and XORed with the decoded character, so every
    // output depends on the characters before it at the same parity.
    for (i in 0 until chars.size) {
        val ch = chars[i]
        if (i % 2 == 0) {
            chars[i] = (ch.code xor state0).toChar()
            state0 = ((((state0 ushr 3) or (state0 shl 5)) xor chars[i].code) and 255)
        } else {
            chars[i] = (ch.code xor state1).toChar()
            state1 = ((((state1 ushr 3) or (state1 shl 5)) xor chars[i].code) and 255)
        }
    }
    // Interned and cached, so repeated lookups with the same slot return the same instance without
    // decoding again.
    val result = String(chars).intern()
    decryptedStrings[key] = result
    return result
}

private fun bootstrapType(): MethodType {
    // Lookup, name and type producing a CallSite, the standard shape of an invokedynamic bootstrap
    // method.
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun stringSiteType(): MethodType {
    // Call sites of this type take two longs and return a nullable String that callers use as a
    // flag.
    val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(String::class.java, parameters)
}

private fun exceptionSiteType(): MethodType {
    // Call sites of this type receive the caught exception plus two longs and return the exception
    // to pass on.
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(NoWhenBranchMatchedException::class.java, parameters)
}

private fun bootstrapHandle(): MethodHandle {
    // Cell 1 holds the bootstrap handle. A failed lookup is also cached as a LinkageError, so each
    // later call rethrows that same error from get instead of repeating the lookup.
    var linked = CallSiteLinker.cells.get(1)
    if (linked == null) {
        linked = try {
            CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            // A reflective failure is converted by failure into the matching LinkageError before
            // it is stored.
            CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinker.keep(1, null, error)
        }
    }
    return linked.get() as MethodHandle
}

// Resolves the dynamic call site kept in the given cell and invokes it with two longs.
private fun stringSite(cell: Int, key: Long, mark: Long): String? {
    // The first call for a cell links its site through the bootstrap handle with an empty name;
    // keep's compareAndSet makes concurrent first calls share whichever holder was stored first.
    var linked = CallSiteLinker.cells.get(cell)
    if (linked == null) {
        linked = try {
            CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinker.keep(cell, null, error)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(key, mark) as String?
    } catch (thrown: Throwable) {
        // pass rethrows the throwable unchanged, so errors from the target escape as they are and
        // this outer throw is never reached.
        throw CallSiteLinker.pass(thrown)
    }
}

// Resolves the dynamic call site kept in the given cell and lets it map the caught exception.
private fun exceptionSite(cell: Int, error: Any, key: Long, mark: Long): NoWhenBranchMatchedException {
    // Linked and cached in the same way as stringSite, but typed for an exception argument and
    // result.
    var linked = CallSiteLinker.cells.get(cell)
    if (linked == null) {
        linked = try {
            CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
        } catch (linkageError: LinkageError) {
            CallSiteLinker.keep(cell, null, linkageError)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(error, key, mark) as NoWhenBranchMatchedException
    } catch (thrown: Throwable) {
        throw CallSiteLinker.pass(thrown)
    }
}

// Passes the exception through the call sites of the given cells in turn and throws the last result.
private fun rethrowThrough(error: NoWhenBranchMatchedException, key: Long, mark: Long, vararg cells: Int): Nothing {
    // Each cell except the last receives the current exception and its result becomes the next
    // input; throwing and catching at once just feeds it forward. With cells 9, 10, 11 and 12,
    // sites 9 to 11 transform the exception in turn and site 12's result is thrown. Callers always
    // pass at least one cell.
    var current = error
    for (i in 0 until cells.size - 1) {
        try {
            throw exceptionSite(cells[i], current, key, mark)
        } catch (next: NoWhenBranchMatchedException) {
            current = next
        }
    }
    throw exceptionSite(cells[cells.size - 1], current, key, mark)
}

public fun getBackendToolWindowModeForCurrentClientId(id: String?): ToolWindowExtractorMode {
    // Reads the ClientId bound to the current thread and delegates with it.
    return BackendToolWindowModeProvider.getBackendToolWindowMode(id, ClientId.current)
}

private fun findViewModelExtractor(toolWindowId: String, clientId: ClientId): ToolWindowViewModelExtractor? {
    // Returns the first registered extractor that accepts both the tool-window id and the client,
    // or null.
    return ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(toolWindowId, clientId) }
}

private fun findToolWindowFactory(toolWindowId: String): ToolWindowFactory? {
    // A non-null flag makes the function return null without searching; an id with no matching
    // extension point also gives null.
    val mark = 3359885369924L
    val flag = stringSite(0, 2808173975528198208L, mark)
    val ep = try {
        if (flag != null) {
            return null
        }
        ToolWindowEP.EP_NAME.findFirstSafe { it.id == toolWindowId } ?: return null
    } catch (e: NoWhenBranchMatchedException) {
        rethrowThrough(e, 2825046066434452232L, mark, 2, 3)
    }
    // The factory is obtained from the extension point together with its own plugin descriptor.
    return ep.getToolWindowFactory(ep.getPluginDescriptor())
}

public fun createTabModel(content: Content, clientId: ClientId, lifetime: Lifetime): BeTab {
    // Builds the content control first, with TrackOptions carrying the client, then wraps it in a
    // tab; both use one lifetime, so the tab's listener and the showing mark end together.
    return createBeTab(lifetime, content,
                       createContentBeControl(content, TrackOptions(clientId = clientId),
                                              lifetime))
}

public fun createContentBeControl(content: Content, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Marks the component as showing for as long as the lifetime lasts and clears the mark on
    // termination.
    UIUtil.markAsShowing(content.component, true)
    lifetime.onTermination {
        UIUtil.markAsShowing(content.component, false)
    }
    return content.component.toBeModel(trackOptions, lifetime)
}

public fun createBeTab(lifetime: Lifetime, content: Content, beControl: BeControl): BeTab {
    val mark = 22415801516769L
    val flag = stringSite(4, 458720887189795045L, mark)
    val displayName = try {
        // The initial name and icon are snapshots; a non-null flag or a null display name gives an
        // empty label.
        if (flag == null) content.displayName ?: "" else ""
    } catch (e: NoWhenBranchMatchedException) {
        rethrowThrough(e, 545361068643683245L, mark, 5, 6)
    }
    val iconModel = try {
        content.icon?.toProtocolModel()
    } catch (e: NoWhenBranchMatchedException) {
        rethrowThrough(e, 545361068643683245L, mark, 7)
    }
    val beTab = tab(label(displayName, iconModel), content.isCloseable) { beControl }
    // Keeps the tab in sync with later content changes. A property name matching the first decoded
    // string updates the tab text; otherwise a match with the second updates the icon. When
    // listenerFlag is non-null, the text update and the second comparison are skipped, so a
    // first-string match only clears the icon.
    val contentListener = PropertyChangeListener {
        val listenerMark = 42232639500501L
        val listenerFlag = stringSite(8, -5446674675840761135L, listenerMark)
        val listenerKey = -5357681522053793383L
        var matches = try {
            it.propertyName == decrypt(226095750 - 16691, 226095750 - 4296, listenerMark.toInt())
        } catch (e: NoWhenBranchMatchedException) {
            rethrowThrough(e, listenerKey, listenerMark, 9, 10, 11, 12)
        }
        if (listenerFlag == null) {
            if (matches) {
                val tabName = try {
                    beTab.tabName
                } catch (e: NoWhenBranchMatchedException) {
                    rethrowThrough(e, listenerKey, listenerMark, 10, 11, 12)
                }
                val newName = try {
                    content.displayName ?: ""
                } catch (e: NoWhenBranchMatchedException) {
                    rethrowThrough(e, listenerKey, listenerMark, 11, 12)
                }
                try {
                    tabName.setText(newName)
                } catch (e: NoWhenBranchMatchedException) {
                    rethrowThrough(e, listenerKey, listenerMark, 13)
                }
                // A name change is handled fully here and never also updates the icon.
                return@PropertyChangeListener
            }
            matches = try {
                it.propertyName == decrypt(226095750 - 16692, 226095750 + 1555, listenerMark.toInt())
            } catch (e: NoWhenBranchMatchedException) {
                rethrowThrough(e, listenerKey, listenerMark, 13)
            }
        }
        if (!matches) {
            return@PropertyChangeListener
        }
        val tabIcon = try {
            beTab.tabName.icon
        } catch (e: NoWhenBranchMatchedException) {
            rethrowThrough(e, listenerKey, listenerMark, 14, 15, 16)
        }
        // Either a non-null flag or content without an icon sets the tab icon to null.
        val newIcon = if (listenerFlag != null) null else {
            val contentIcon = try {
                content.icon
            } catch (e: NoWhenBranchMatchedException) {
                rethrowThrough(e, listenerKey, listenerMark, 15, 16)
            }
            if (contentIcon == null) null else try {
                contentIcon.toProtocolModel()
            } catch (e: NoWhenBranchMatchedException) {
                rethrowThrough(e, listenerKey, listenerMark, 16)
            }
        }
        tabIcon.set(newIcon)
    }
    // Removal on termination stops the content from holding onto this tab and updating it after
    // the lifetime has ended.
    content.addPropertyChangeListener(contentListener)
    lifetime.onTermination { content.removePropertyChangeListener(contentListener) }
    return beTab
}

private fun ToolWindowAccessLevel.toRdAccessLevel(): RdToolWindowAccessLevel {
    val mark = 137012806613880L
    val level = try {
        // Only the three known levels map across; any other value gives null, which is then thrown
        // as NoWhenBranchMatchedException.
        when (this) {
            ToolWindowAccessLevel.Disabled -> RdToolWindowAccessLevel.Disabled
            ToolWindowAccessLevel.Readonly -> RdToolWindowAccessLevel.Readonly
            ToolWindowAccessLevel.FullAccess -> RdToolWindowAccessLevel.FullAccess
            else -> null
        }
    } catch (e: NoWhenBranchMatchedException) {
        rethrowThrough(e, -141603905923681740L, mark, 17)
    }
    return level ?: throw NoWhenBranchMatchedException()
}

private fun <K : Any, V : Any> IMutableViewableMap<K, V>.updateMap(map: Map<K, V>) {
    val mark = 118786682468090L
    val flag = stringSite(18, 3622807651414426878L, mark)
    // With a null flag the receiver ends up equal to map: stale keys are removed, then every entry
    // of map is set. For example, a receiver holding a and b updated from a map holding b and c
    // removes a and sets b and c. minus builds a new set, so removing keys does not disturb the
    // iteration.
    val keySet = this.keys
    val mapKeys = map.keys

    var source: Map<K, V> = map
    for (key in keySet.minus(mapKeys)) {
        try {
            // With a non-null flag, the first stale key switches source to the receiver itself and
            // stops removal; the loop below then writes back a single entry and stops.
            if (flag != null) {
                source = this
                break
            }
            this.remove(key)
        } catch (e: NoWhenBranchMatchedException) {
            rethrowThrough(e, 3714057277975936950L, mark, 19)
        }
    }

    for ((key, value) in source) {
        try {
            this.set(key, value)
        } catch (e: NoWhenBranchMatchedException) {
            rethrowThrough(e, 3714057277975936950L, mark, 20)
        }
        if (flag != null) {
            break
        }
    }
}
