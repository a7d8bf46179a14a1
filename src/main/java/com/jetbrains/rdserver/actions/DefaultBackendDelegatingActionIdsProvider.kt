/*
 * Supplies the remote backend with the ids of actions to run on the backend, their access
 * requirements, parent-group hints, and the rules that block ids or shortcuts. The lookup tables
 * live in the companion and are built once, when the class initializes; ACTION_IDS is derived from
 * getActions, so that list is the one source of backend-run ids. isBlackListed reads the block
 * tables and, when an id is blocked, writes a trace message whose text pieces come from
 * decryptString, which decodes entries of encodedStrings on first use and caches them. The
 * companion also holds helpers that each link one invokedynamic-style call site through a shared
 * bootstrap handle. Each helper stores its linked site, or the LinkageError that linking raised,
 * in its own slot of CallSiteLinkage.cells, so linking happens at most once per slot and a failure
 * is raised again on every later use.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.isSingleFirstLetter
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rd.ide.model.BootstrapHost
import com.jetbrains.rd.util.Logger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.trace
import com.jetbrains.rdserver.core.RemoteProjectSession
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * High-level provider of IDs for actions that must be executed on the backend
 */
class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
    /**
     * Everything here is built during class initialization, and ACTION_IDS constructs a throwaway
     * instance of this class only to read its getActions list.
     */
    companion object {
        /**
         * Used only for the trace message in isBlackListed.
         */
        private val logger: Logger = getLogger<DefaultBackendDelegatingActionIdsProvider>()

        /**
         * Returned unchanged by getHintParentGroupIds, so no parent-group hints are reported while
         * this map is empty.
         */
        private val PARENT_GROUP_HINTS: Map<String, List<AddToGroupRuleModel>> = emptyMap()

        /**
         * Its keys feed getEditorActionWithImmediateResultIds, and its values are the second
         * lookup tried in getAccessRequirements.
         */
        private val EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS: Map<String, AccessRequirements.Listed> = emptyMap()
        // The ids that run on the backend, with no access requirement of their own
        private val ACTION_IDS: Map<String, AccessRequirements> =
            DefaultBackendDelegatingActionIdsProvider().getActions().associateWith { AccessRequirements.Listed(emptyList()) }
        /**
         * Ids here are blocked outright by isBlackListed, but they get no entry in
         * getAccessRequirements.
         */
        private val BLACK_LISTED_ACTION_IDS: Set<String> = emptySet()
        /**
         * An id here is blocked by isBlackListed and also supplies access requirements as the last
         * fallback in getAccessRequirements, so the same key does two jobs.
         */
        private val WEAK_BLACK_LISTED_ACTION_IDS: Map<String, AccessRequirements.Listed> = emptyMap()
        /**
         * Matched by containment, not equality: with "Git" in this set, both "GitCreatePatch" and
         * "GitRestoreFromCommit" would be blocked.
         */
        private val BLACK_LISTED_SUBSTRINGS: Set<String> = emptySet()
        /**
         * Maps a shortcut to the one action id still allowed to use it; the shortcut-based
         * isBlackListed blocks it for every other id.
         */
        private val BLACK_LISTED_SHORTCUTS: Map<Shortcut, String> = emptyMap()

        /**
         * Must be assigned before the first decryptString call, because reading a lateinit
         * property that was never assigned throws UninitializedPropertyAccessException.
         */
        private lateinit var encodedStrings: Array<String>
        /**
         * Parallel to encodedStrings and indexed the same way; a null entry means that slot has
         * not been decoded yet.
         */
        private lateinit var decodedStrings: Array<String?>

        // Decodes an obfuscated string constant once and caches the interned result.
        private fun decryptString(modifier: Int, pos: Int, seed: Int): String {
            // The xor result is masked to its low 16 bits, so idx lies in 0..65535, and both
            // arrays must be long enough for every idx a caller can produce.
            val idx = (modifier xor seed xor -20287) and 0xffff
            // Each idx is decoded only once, so a later call with the same idx returns the cached
            // string whatever pos and seed it passes, and the first caller's pos and seed decide
            // the text. There is no locking, so two threads may both decode the same slot before
            // one of them stores it.
            if (decodedStrings[idx] == null) {
                val chars = encodedStrings[idx].toCharArray()
                // The low byte of the first encoded char picks the base key from this table.
                // Masking with 0xff gives 0..255, and cases 0 to 254 are listed, so the else
                // branch serves 255 alone.
                val key = when (chars[0].code and 0xff) {
                    0 -> 205
                    1 -> 196
                    2 -> 252
                    3 -> 34
                    4 -> 154
                    5 -> 131
                    6 -> 224
                    7 -> 116
                    8 -> 60
                    9 -> 118
                    10 -> 75
                    11 -> 253
                    12 -> 86
                    13 -> 115
                    14 -> 156
                    15 -> 94
                    16 -> 146
                    17 -> 22
                    18 -> 173
                    19 -> 48
                    20 -> 163
                    21 -> 7
                    22 -> 168
                    23 -> 44
                    24 -> 213
                    25 -> 172
                    26 -> 171
                    27 -> 143
                    28 -> 125
                    29 -> 237
                    30 -> 246
                    31 -> 0
                    32 -> 49
                    33 -> 220
                    34 -> 153
                    35 -> 238
                    36 -> 33
                    37 -> 236
                    38 -> 199
                    39 -> 26
                    40 -> 57
                    41 -> 13
                    42 -> 104
                    43 -> 54
                    44 -> 82
                    45 -> 100
                    46 -> 81
                    47 -> 240
                    48 -> 228
                    49 -> 17
                    50 -> 59
                    51 -> 183
                    52 -> 88
                    53 -> 2
                    54 -> 15
                    55 -> 67
                    56 -> 83
                    57 -> 91
                    58 -> 45
                    59 -> 124
                    60 -> 122
                    61 -> 126
                    62 -> 198
                    63 -> 98
                    64 -> 12
                    65 -> 221
                    66 -> 219
                    67 -> 184
                    68 -> 166
                    69 -> 217
                    70 -> 93
                    71 -> 192
                    72 -> 139
                    73 -> 247
                    74 -> 179
                    75 -> 160
                    76 -> 178
                    77 -> 193
                    78 -> 74
                    79 -> 3
                    80 -> 76
                    81 -> 29
                    82 -> 71
                    83 -> 144
                    84 -> 105
                    85 -> 52
                    86 -> 212
                    87 -> 136
                    88 -> 128
                    89 -> 255
                    90 -> 41
                    91 -> 32
                    92 -> 177
                    93 -> 157
                    94 -> 167
                    95 -> 85
                    96 -> 180
                    97 -> 64
                    98 -> 214
                    99 -> 106
                    100 -> 27
                    101 -> 46
                    102 -> 103
                    103 -> 229
                    104 -> 1
                    105 -> 25
                    106 -> 70
                    107 -> 159
                    108 -> 181
                    109 -> 204
                    110 -> 185
                    111 -> 61
                    112 -> 218
                    113 -> 11
                    114 -> 77
                    115 -> 227
                    116 -> 69
                    117 -> 37
                    118 -> 51
                    119 -> 140
                    120 -> 78
                    121 -> 137
                    122 -> 197
                    123 -> 31
                    124 -> 161
                    125 -> 90
                    126 -> 111
                    127 -> 216
                    128 -> 208
                    129 -> 113
                    130 -> 58
                    131 -> 169
                    132 -> 18
                    133 -> 110
                    134 -> 150
                    135 -> 97
                    136 -> 222
                    137 -> 43
                    138 -> 245
                    139 -> 206
                    140 -> 68
                    141 -> 148
                    142 -> 254
                    143 -> 101
                    144 -> 10
                    145 -> 207
                    146 -> 233
                    147 -> 170
                    148 -> 66
                    149 -> 215
                    150 -> 130
                    151 -> 234
                    152 -> 211
                    153 -> 47
                    154 -> 190
                    155 -> 42
                    156 -> 62
                    157 -> 8
                    158 -> 241
                    159 -> 249
                    160 -> 174
                    161 -> 155
                    162 -> 20
                    163 -> 84
                    164 -> 230
                    165 -> 138
                    166 -> 235
                    167 -> 145
                    168 -> 132
                    169 -> 162
                    170 -> 73
                    171 -> 164
                    172 -> 21
                    173 -> 95
                    174 -> 129
                    175 -> 55
                    176 -> 176
                    177 -> 36
                    178 -> 63
                    179 -> 248
                    180 -> 158
                    181 -> 40
                    182 -> 195
                    183 -> 72
                    184 -> 5
                    185 -> 53
                    186 -> 134
                    187 -> 99
                    188 -> 107
                    189 -> 96
                    190 -> 30
                    191 -> 108
                    192 -> 152
                    193 -> 119
                    194 -> 250
                    195 -> 232
                    196 -> 121
                    197 -> 243
                    198 -> 188
                    199 -> 209
                    200 -> 80
                    201 -> 133
                    202 -> 242
                    203 -> 135
                    204 -> 6
                    205 -> 142
                    206 -> 102
                    207 -> 16
                    208 -> 175
                    209 -> 109
                    210 -> 141
                    211 -> 127
                    212 -> 117
                    213 -> 23
                    214 -> 149
                    215 -> 50
                    216 -> 231
                    217 -> 89
                    218 -> 9
                    219 -> 14
                    220 -> 226
                    221 -> 203
                    222 -> 210
                    223 -> 92
                    224 -> 151
                    225 -> 65
                    226 -> 120
                    227 -> 165
                    228 -> 200
                    229 -> 251
                    230 -> 182
                    231 -> 112
                    232 -> 38
                    233 -> 79
                    234 -> 24
                    235 -> 123
                    236 -> 19
                    237 -> 114
                    238 -> 87
                    239 -> 186
                    240 -> 225
                    241 -> 39
                    242 -> 4
                    243 -> 28
                    244 -> 202
                    245 -> 223
                    246 -> 239
                    247 -> 201
                    248 -> 187
                    249 -> 56
                    250 -> 194
                    251 -> 189
                    252 -> 191
                    253 -> 244
                    254 -> 147
                    else -> 35
                }
                // pos and seed are combined once; its low byte starts the key for even positions
                // and its second byte starts the key for odd positions.
                val mixedSeed = pos xor seed
                // Subtraction can go below zero, so 256 is added to bring it back into 0..255: a
                // low byte of 10 with a base key of 30 gives -20, which becomes 236.
                var evenKey = (mixedSeed and 0xff) - key
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Same as the even key, but taken from bits 8 to 15: ushr 8 after masking with
                // 0xffff leaves just that byte.
                var oddKey = ((mixedSeed and 0xffff) ushr 8) - key
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions form two separate key streams. Each next key is computed
                // from the char just decoded, so decoding must run front to back, and a changed
                // char alters every later char in its own stream but not in the other.
                for (index in chars.indices) {
                    val char = chars[index]
                    if (index % 2 == 0) {
                        chars[index] = (char.code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits, then xored with the decoded
                        // char code and masked to a byte. For example, key 1 rotates to 32, and a
                        // decoded code of 65 gives 32 xor 65 = 97.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (char.code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // intern makes equal decoded texts share one String instance across all callers.
                decodedStrings[idx] = String(chars).intern()
            }
            // The entry cannot be null here: it was either non-null at the check or has just been
            // assigned.
            return decodedStrings[idx]!!
        }

        // Links the bootstrap call site that yields a string for two keys and invokes it.
        private fun resolveString(first: Long, second: Long): String {
            // Cell 0 holds the linked string call site. A LinkageError raised while linking is
            // handed to CallSiteLinkage.keep instead of propagating from this block.
            var linked = CallSiteLinkage.cells.get(0)
            // A null slot means nothing has been stored yet. Two threads may both link here, and
            // keep stores only the first result, so both end up using the same entry.
            if (linked == null) {
                linked = try {
                    // Linking goes through bootstrapHandle, whose own slot may already hold a
                    // failure. Its get then throws that LinkageError inside this try, so the same
                    // failure is stored in slot 0 too. site also turns non-Error failures into
                    // BootstrapMethodError, which is a LinkageError, so those are stored as well.
                    // Any other Error escapes with the slot still empty, and the next call tries
                    // again.
                    CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fe", stringSiteType()), null)
                } catch (error: LinkageError) {
                    // Once a failure is stored, every later call rethrows it from get without
                    // trying to link again.
                    CallSiteLinkage.keep(0, null, error)
                }
            }
            try {
                // invokeExact needs the target to have exactly the type (long, long)String; site
                // already checked that the target type equals stringSiteType, so this call matches
                // it.
                return (linked.get() as CallSite).target.invokeExact(first, second) as String
            } catch (thrown: Throwable) {
                // Every throwable from the target goes through CallSiteLinkage.pass, and what it returns
                // is thrown.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 1 holds the bootstrap method handle that every call-site helper here uses, so the
         * lookup runs at most once, and a stored failure reaches every helper that links after it.
         */
        private fun bootstrapHandle(): MethodHandle {
            var linked = CallSiteLinkage.cells.get(1)
            if (linked == null) {
                linked = try {
                    // Looks up the static method a on BootstrapHost with the signature that
                    // bootstrapType gives, using this class's own lookup for access checks.
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    // A reflective failure is converted by CallSiteLinkage.failure before being kept. A
                    // LinkageError is kept as is.
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    // A LinkageError thrown during the lookup, such as a class that failed to
                    // load, is stored without conversion.
                    CallSiteLinkage.keep(1, null, error)
                }
            }
            // get rethrows a stored failure, so callers receive either a usable handle or that
            // LinkageError.
            return linked.get() as MethodHandle
        }

        /**
         * The usual bootstrap shape: it takes a Lookup, a name and the site's MethodType, and
         * returns a CallSite.
         */
        private fun bootstrapType(): MethodType {
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        /**
         * Site type for the string helpers: two primitive longs in, a String out. site compares
         * the linked target against this exact type.
         */
        private fun stringSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(String::class.java, parameters)
        }

        // Links the bootstrap call site that builds an exception for a value and two keys and invokes it.
        private fun resolveException(value: Any?, first: Long, second: Long): RuntimeException {
            // Slot 2 belongs to this helper; linking, failure storage and rethrow work as in
            // resolveString, but with the exception site type.
            var linked = CallSiteLinkage.cells.get(2)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fe", exceptionSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(2, null, error)
                }
            }
            try {
                // The target's type must be exactly (Object, long, long)RuntimeException, which is
                // what exceptionSiteType describes and site checks.
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

  /**
   * Both long parameters use the primitive class Long.TYPE, not the boxed class, so the type
   * matches invokeExact calls made with Kotlin Long values.
   */
  private fun exceptionSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  /**
   * Same linking as resolveException, but it keeps its own slot 3, so this site links and fails
   * independently of the others. For the numbered helpers, exceptionSite N uses slot N + 1.
   */
  private fun exceptionSite2(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 3
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 4.
   */
  private fun exceptionSite3(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 4
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 5.
   */
  private fun exceptionSite4(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 5
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * String-shaped site stored in slot 6, typed by stringSiteType, so its target must take two
   * longs and return a String.
   */
  private fun stringSite5(value0: Long, value1: Long): String {
    val cell = 6
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          stringSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1) as String
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 7.
   */
  private fun exceptionSite6(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 7
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 8.
   */
  private fun exceptionSite7(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 8
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 9.
   */
  private fun exceptionSite8(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 9
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 10.
   */
  private fun exceptionSite9(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 10
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 11.
   */
  private fun exceptionSite10(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 11
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 12.
   */
  private fun exceptionSite11(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 12
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 13.
   */
  private fun exceptionSite12(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 13
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 14.
   */
  private fun exceptionSite13(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 14
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 15.
   */
  private fun exceptionSite14(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 15
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 16.
   */
  private fun exceptionSite15(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 16
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 17.
   */
  private fun exceptionSite16(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 17
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * String-shaped site stored in slot 18.
   */
  private fun stringSite17(value0: Long, value1: Long): String {
    val cell = 18
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          stringSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1) as String
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 19.
   */
  private fun exceptionSite18(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 19
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 20.
   */
  private fun exceptionSite19(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 20
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 21.
   */
  private fun exceptionSite20(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 21
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 22.
   */
  private fun exceptionSite21(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 22
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 23.
   */
  private fun exceptionSite22(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 23
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Exception-shaped site stored in slot 24, the last index the 25-slot array allows.
   */
  private fun exceptionSite23(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 24
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }
    }

  // Holds, per slot, a lazily bootstrapped call site or the linkage error its bootstrap failed with.
  private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
  ) {
    /**
     * Every call with a stored error rethrows that same LinkageError instance, so a failed link
     * stays failed for as long as the class is loaded.
     */
    fun get(): Any? {
      if (error != null) throw error
      return value
    }

    companion object {
      /**
       * Slot 0 is resolveString, slot 1 the bootstrap handle, slot 2 resolveException, and slots 3
       * to 24 the numbered helpers. An index of 25 or more would throw IndexOutOfBoundsException.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(25)

      // The first result stored in a slot wins; later ones are dropped.
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // compareAndSet succeeds only while the slot is still null, so a second result for a
        // filled slot is dropped.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        // Returns whatever the slot holds, which may be another thread's earlier entry rather than
        // the one just built.
        return cells[cell]!!
      }

      @JvmStatic
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val result = bootstrap.invokeWithArguments(*arguments)
          // A bootstrap that returns something other than a CallSite fails here. The
          // ClassCastException is caught below and wrapped, so callers see a BootstrapMethodError.
          val callSite = result as? CallSite ?: throw ClassCastException()
          // Even a real CallSite is rejected unless its target type equals the requested type
          // exactly, which is what lets callers use invokeExact.
          if (callSite.target.type() != arguments[2]) throw WrongMethodTypeException()
          return callSite
        }
        catch (error: Error) {
          // Errors, LinkageError among them, pass through unchanged, so a BootstrapMethodError is
          // never wrapped twice.
          throw error
        }
        catch (cause: Throwable) {
          // Any other throwable, including the two thrown in the checks above, becomes a
          // BootstrapMethodError, which callers catch as a LinkageError and store.
          throw BootstrapMethodError(cause)
        }
      }

      @JvmStatic
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          // The bootstrap must take at least two parameters and take a Lookup first. Otherwise a
          // BootstrapMethodError is thrown, and the Error clause rethrows it unchanged.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          // invoke adapts the identity handle to the call, so a result that cannot convert to that
          // class fails with an exception that ends up wrapped in BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
        catch (error: Error) {
          throw error
        }
        catch (cause: Throwable) {
          throw BootstrapMethodError(cause)
        }
      }

      /**
       * Turns a reflective lookup failure into the LinkageError that keep can store.
       */
      fun failure(cause: ReflectiveOperationException): LinkageError {
        // If the reflective exception already wraps a LinkageError, that inner error is returned
        // as is.
        val linked = cause.cause as? LinkageError
        // Otherwise each exception type gets the matching Error, and the rest become
        // IncompatibleClassChangeError. The cause is the inner cause when there is one, else the
        // exception itself: a NoSuchMethodException with no cause becomes a NoSuchMethodError
        // whose cause is that exception.
        return linked
               ?: ((when (cause) {
                 is IllegalAccessException -> IllegalAccessError(cause.message)
                 is NoSuchMethodException -> NoSuchMethodError(cause.message)
                 is NoSuchFieldException -> NoSuchFieldError(cause.message)
                 else -> IncompatibleClassChangeError(cause.message)
               }).also { (cause.cause ?: cause).let(it::initCause) })
      }

      // Rethrows any throwable as it is; the return type only lets callers write "throw pass(...)".
      @JvmStatic
      fun pass(cause: Throwable): RuntimeException {
        // Kotlin has no checked exceptions, so any Throwable can be thrown here unchanged, and
        // callers' throw statements are never reached.
        throw cause
      }
    }
  }

    /**
     * A new list is built on each call. Every entry becomes a key of ACTION_IDS with an empty
     * Listed requirement, so adding a string here is all it takes to make that id run on the
     * backend.
     */
    override fun getActions(): List<String> {
        return listOf(
            "OpenInRightSplit",
            "CutLine",
            "CopyLine",
            "Stop",
            "EditorReformatCode",
            "Debug",
            "Stub",

            "EditorToggleBreadcrumbs",
            "EditorToggleDivideLines",
            "EditorToggleCaseSensitive",
            "EditorToggleWholeWordsOptions",
            "EditorToggleRegex",

            "Grpc.ServerStart",
            "Grpc.ServerStop",
            "Grpc.ThreadsCopy",

            "Grpc.RefreshSolution",
            "Grpc.BuildP2PNetwork",
            "Grpc.QueryP2PPeers",
            "Grpc.CallWithRetry",
            "Grpc.UseTLS",
            "Grpc.BackgroundSpawn",
            "Grpc.SubscribeToEvents",
            "Grpc.RefreshToolbar",
            "Grpc.SpawnTasks",
            "Grpc.RemoveSession",
            "Grpc.CheckServer",

            "Grpc.GenerateUID",
            "Grpc.ObtainUniqueUID",
            "Grpc.ObtainUniquePID",
            "Grpc.SetupUnique",

            "TL-Server.BuildTLServerX64",
            "TL-Server.CreateTLServerService",
            "TL-Server.EnablePortSharing",
            "TL-Server.CheckServer",

            "TL.AnalyzeServer",
            "TL.EnableLinkService",

            "Ctrl+shift+c",
            "Transfer.RebindTunnel",
            "Ctrl+,",
            "Ctrl+.",
            "Ctrl+alt+,",

            "P2P.Enable",
            "P2P.Send",

            "ProtectedVersion",
            "GitRestoreFromCommit",
            "GitCreatePatch",

            "CopyRangeToChangeList",
            "Print",

            "WebChooseSite",
            "XDebugger.ImportBreakpointsFromJson",
            "ObjectivePointer.GoTo",
            "ObjectivePointer.Reset",

            "ZapLct",

            "GeneratedCodeGoToNextAction",

            "ShowIntentionActions",

            "CompileDirty",

            "SetTabSize",
            "UserContextMenuItem",

            "DeveloperActionProvider",
            "DeveloperActionRequest",

            "Escape",
            "ReaderModeSettings.SwitchGridView",

            "DevBytes.ToggleSelectMode",
            "DevBytes.RestoreSelectModeState",
            "DevBytes.ToggleDeleteMode",
            "DevBytes.ToggleFillMode",
            "DevBytes.ToggleClearMode",
            "DevBytes.ToggleViewMode",
            "DevBytes.HandleDevBytesMode",
            "DevBytes.RestoreCanvasState",
            "DevBytes.Clear",

            "SetupScopeMode",
            "LoadDoubleClickActions",
            "ToggleMode",
            "ToggleBackends",
            "ToggleModes",

            "BackendDelegatingFileActionsProvider"
        )
    }


    /**
     * Returns the shared map itself, which is empty here.
     */
    override fun getHintParentGroupIds(session: RemoteProjectSession) = PARENT_GROUP_HINTS

    /**
     * Only the key set is exposed; the requirement values are reached through
     * getAccessRequirements.
     */
    override fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession) = EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.keys
    /**
     * Ids come out in getActions order, because associateWith builds an insertion-ordered map.
     */
    override fun getActionIds(session: RemoteProjectSession) = ACTION_IDS.keys

    /**
     * Tables are checked in order: backend ids, then editor ids, then weak blocks. "CutLine"
     * yields Listed with an empty list, and an id found in none of them yields null.
     */
    override fun getAccessRequirements(actionId: String, session: RemoteProjectSession) = ACTION_IDS[actionId] ?: EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS[actionId] ?: WEAK_BLACK_LISTED_ACTION_IDS[actionId]

    override fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean {

        // Exact match against the hard block set.
        val inDeniedList = BLACK_LISTED_ACTION_IDS.contains(actionId)
        // Weak entries count as blocked here too, even though they still supply requirements.
        val inWeakList = WEAK_BLACK_LISTED_ACTION_IDS.containsKey(actionId)
        // Any listed substring anywhere in the id is enough, and the first match ends the search.
        val containSubstrings = BLACK_LISTED_SUBSTRINGS.any { actionId.contains(it) }

        // With all three collections empty as initialized here, result is false for every id, so
        // the trace below is not reached.
        val result = inDeniedList || inWeakList || containSubstrings

        // The trace message is built only inside the lambda handed to the logger.
        if (result)
            logger.trace {
                // Four decoded text pieces alternate with the id and the three flags. Each
                // decryptString call passes different arguments, so each piece comes from its own
                // cache slot.
                decryptString(775672260 + 14238, 775672260 + 28738, 112016266344871L.toInt()) + actionId +
                    decryptString(775672260 + 14239, 775672260 + 41601, 112016266344871L.toInt()) + inDeniedList +
                    decryptString(775672260 + 14236, 775672260 + 40224, 112016266344871L.toInt()) + inWeakList +
                    decryptString(775672260 + 14237, -775672260 - 40785, 112016266344871L.toInt()) + containSubstrings
            }

        // The trace has no effect on the result; all three flags are always computed before it.
        return result
    }

    override fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean {
        // Shortcuts for which the imported isUpperLetter check holds are blocked for every action
        // id, before the shortcut table is consulted.
        if (shortcut.isUpperLetter()) {
            return true
        }

        // Same for the imported isSingleFirstLetter check: it returns true whatever the action.
        if (shortcut.isSingleFirstLetter()) {
            return true
        }


        // A listed shortcut is blocked for every action except the one it is reserved for
        val conflictedShortcutActionId = BLACK_LISTED_SHORTCUTS[shortcut] ?: return false
        // If the table mapped a shortcut to "Print", a query for "Print" would return false and
        // one for "Escape" would return true. A shortcut not in the table returns false above.
        return actionId != conflictedShortcutActionId
    }
}
