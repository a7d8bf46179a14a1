/*
 * Collects the wires passed to connect for one certificate, asks the confirmation host once
 * whether to accept it, and hands the answer to one chosen wire. Each connect call records its
 * wire and prefers the first wire with a socket or QUIC transport. It then triggers the single
 * confirmation request and returns a future that maps the shared outcome to that wire's status.
 * The host completes stateFuture, and its callback completes connectFuture with the chosen wire;
 * every caller's future reads from connectFuture. Terminating the lifetime cancels connectFuture,
 * and any failure or cancellation of connectFuture terminates the lifetime, so every waiting
 * caller sees Rejected.
 */
package com.jetbrains.rdserver.connect

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.certificate.CertificateInfo
import com.jetbrains.rdserver.certificate.ConfirmationHost
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * host receives the one confirmation request, and config supplies the name and fingerprint cached
 * below.
 */
internal class WireConnector(
    private val host: ConfirmationHost,
    private val config: CertificateInfo,
    private val strict: Boolean,
) {
    private val name = config.commonName
    private val fingerprint = config.fingerprint
    /**
     * Ends either through terminate() or when connectFuture completes exceptionally; both links
     * are set up in init.
     */
    private val lifetime: LifetimeDefinition = LifetimeDefinition()

    /**
     * Handed only to the host in askConfirmation, which completes it with the accept decision
     * shared by all wires.
     */
    private val stateFuture = CompletableFuture<AcceptResult>()
    /**
     * Completed at most once with the chosen wire and the decision; every future returned by
     * connect is derived from it.
     */
    private val connectFuture = CompletableFuture<Pair<ICodeWithMeWire, AcceptResult>>()

    /**
     * Every wire passed to connect, in arrival order; its first element is the fallback choice
     * when no wire with a supported transport arrived.
     */
    private val wires: ArrayList<ICodeWithMeWire> = ArrayList()
    /**
     * Flips to true on the first askConfirmation, so the host is asked once per connector.
     */
    private val confirmationRequested: AtomicBoolean = AtomicBoolean()

    /**
     * First wire with a socket or QUIC transport; once set, later wires do not replace it.
     */
    private var activeWire: ICodeWithMeWire? = null

    fun getHost(): ConfirmationHost {
        return host
    }

    fun getConfig(): CertificateInfo {
        return config
    }

    fun getName(): String {
        return name
    }

    fun getFingerprint(): String {
        return fingerprint
    }

    init {
        // Registered before anything can complete stateFuture, so complete runs on whichever
        // thread delivers the decision.
        stateFuture.thenAccept { complete(it) }
        lifetime.onTermination {
            // cancel(false) completes connectFuture with a CancellationException, so every pending
            // connect future resolves to Rejected.
            connectFuture.cancel(false)
        }
        // Any exceptional completion, including the cancellation above, terminates the lifetime; a
        // normal result leaves it alive.
        connectFuture.handle { _, error ->
            if (error != null) lifetime.terminate()
        }
    }

    fun terminate() {
        lifetime.terminate()
    }

    private fun complete(state: AcceptResult) {
        // Returns early once connectFuture is done, so a repeated call from connect cannot switch
        // the chosen wire.
        if (connectFuture.isDone) {
            return
        }

        // Falls back to the earliest recorded wire; wires is non-empty here because stateFuture
        // reaches the host only after connect has added its wire, and the call from connect
        // follows setting activeWire.
        val wire = activeWire ?: wires.first()
        val id = wire.getId()
        // Debug entry built from two table strings around the wire id and the connector name.
        LOG.debug(
            decodeString(-586013970 - 10092, 586013970 + 31351, 120654807313354L.toInt()) + id +
                decodeString(-586013970 - 10091, 586013970 + 16641, 120654807313354L.toInt()) + name
        )
        connectFuture.complete(Pair(wire, state))
    }

    private fun askConfirmation(certificateInfo: CertificateInfo, acceptToken: ClientRequest?) {
        // compareAndSet lets only the first caller through, even under concurrent connects; later
        // callers' certificateInfo and acceptToken never reach the host.
        if (!confirmationRequested.compareAndSet(false, true)) {
            return
        }
        host.askForConfirmationIfNeeded(name, certificateInfo, acceptToken, stateFuture)
    }

    /**
     * Only these two transport types can become activeWire; other wires still join the list and
     * can be chosen only as the fallback.
     */
    private fun isSupportedTransport(wire: ICodeWithMeWire): Boolean {
        return when (wire.streamTransport) {
            is SocketStreamTransport -> true
            is QuicStreamTransport -> true
            else -> false
        }
    }

    fun connect(
        wire: ICodeWithMeWire,
        certificateInfo: CertificateInfo,
        acceptToken: ClientRequest?,
    ): CompletableFuture<WireConnectStatus> {
        // A supported wire claims activeWire only if none has yet. Example: wire A over another
        // transport connects, then wire B over QUIC; B becomes activeWire and is chosen when the
        // decision arrives.
        if (isSupportedTransport(wire)) {
            if (activeWire == null) {
                LOG.debug(
                    decodeString(1225164230, -1225193603, 79661828232586L.toInt()) + wire.getId() +
                        decodeString(1225164231, 1225177776, 79661828232586L.toInt())
                )
                activeWire = wire
                // If the decision is already known, complete is tried again here; it returns at
                // once when connectFuture was already completed.
                if (stateFuture.isDone) {
                    complete(stateFuture.get())
                }
            }
        }
        // Added under the list's monitor so adds from concurrent connect calls do not interleave.
        synchronized(wires) { wires.add(wire) }
        LOG.debug(
            decodeString(1225164233, -1225172276, 79661828232586L.toInt()) + wire.getId() +
                decodeString(1225164234, -1225168376, 79661828232586L.toInt()) + name
        )
        // Only the first connect reaches the host; see askConfirmation.
        askConfirmation(certificateInfo, acceptToken)
        // A caller gets the decision's status only when its own wire, compared by identity, was
        // chosen; a different choice, an error or a cancellation yields Rejected. In the A/B
        // example, B gets the status and A gets Rejected.
        return connectFuture.handle<WireConnectStatus> { result, error ->
            if (error == null && result.first === wire) result.second.status else WireConnectStatus.Rejected
        }
    }

    companion object {
        /**
         * Raw chunks filled by the companion init and indexed by decodeString.
         */
        private val encoded: Array<String?>
        /**
         * Lazily filled cache of decodeString results, one slot per chunk.
         */
        private val decoded: Array<String?>

        init {
            // The string table is stored as length-prefixed chunks, each masked with a key.
            val chunks = arrayOfNulls<String>(15)
            var count = 0
            var source = ""
            var sourceLength = source.length
            // Length of the first chunk; each later length is read from the character that follows
            // the previous chunk.
            var chunkLength = 17
            var position = -1
            var key = 114
            var secondPass = false
            while (true) {
                // Steps past the length character, or from -1 to 0 before the first chunk.
                position++
                chunks[count++] = decodeChunk(source.substring(position, position + chunkLength), key)
                position += chunkLength
                // While data remains, the character at position gives the next chunk length, and
                // the next pass reads from the character after it.
                if (position < sourceLength) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // Once the first source is used up, the loop switches once to a second source with
                // its own first length and key; finishing that source ends the loop.
                secondPass = true
                source = ""
                sourceLength = source.length
                chunkLength = 5
                position = -1
                key = 20
            }
            // At most 15 chunks fit; a larger count would overflow the array.
            encoded = chunks
            decoded = arrayOfNulls(15)
        }

        val LOG: Logger = Logger.getInstance(WireConnector::class.java)

        /**
         * XORs each char with key combined with a mask that repeats every 7 positions, e.g. the
         * char at index 9 uses the mask for 9 % 7 = 2; the result is interned.
         */
        private fun decodeChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 30
                    2 -> 71
                    3 -> 20
                    4 -> 10
                    5 -> 66
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes an entry of the string table on first use and caches the result.
        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            // Selector, salt and a fixed constant are XORed and cut to 16 bits to pick the table
            // slot, so the same selector and salt always pick the same slot.
            val index = (selector xor salt xor 0xffffd04a.toInt()) and 0xffff
            if (decoded[index] == null) {
                val chars = encoded[index]!!.toCharArray()
                // A per-entry shift, looked up by the low byte of the entry's first raw char, is
                // subtracted from both key bytes below.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 26
                    1 -> 141
                    2 -> 2
                    3 -> 199
                    4 -> 19
                    5 -> 24
                    6 -> 241
                    7 -> 119
                    8 -> 11
                    9 -> 50
                    10 -> 14
                    11 -> 5
                    12 -> 126
                    13 -> 160
                    14 -> 142
                    15 -> 43
                    16 -> 29
                    17 -> 200
                    18 -> 103
                    19 -> 187
                    20 -> 223
                    21 -> 255
                    22 -> 130
                    23 -> 112
                    24 -> 8
                    25 -> 159
                    26 -> 231
                    27 -> 152
                    28 -> 23
                    29 -> 164
                    30 -> 40
                    31 -> 234
                    32 -> 167
                    33 -> 185
                    34 -> 62
                    35 -> 55
                    36 -> 246
                    37 -> 39
                    38 -> 100
                    39 -> 202
                    40 -> 59
                    41 -> 144
                    42 -> 193
                    43 -> 134
                    44 -> 226
                    45 -> 81
                    46 -> 74
                    47 -> 93
                    48 -> 7
                    49 -> 224
                    50 -> 155
                    51 -> 150
                    52 -> 109
                    53 -> 133
                    54 -> 71
                    55 -> 30
                    56 -> 0
                    57 -> 91
                    58 -> 135
                    59 -> 117
                    60 -> 180
                    61 -> 204
                    62 -> 209
                    63 -> 183
                    64 -> 245
                    65 -> 222
                    66 -> 253
                    67 -> 35
                    68 -> 208
                    69 -> 147
                    70 -> 221
                    71 -> 238
                    72 -> 99
                    73 -> 252
                    74 -> 47
                    75 -> 18
                    76 -> 48
                    77 -> 27
                    78 -> 85
                    79 -> 90
                    80 -> 105
                    81 -> 171
                    82 -> 114
                    83 -> 41
                    84 -> 108
                    85 -> 214
                    86 -> 166
                    87 -> 242
                    88 -> 102
                    89 -> 140
                    90 -> 225
                    91 -> 115
                    92 -> 161
                    93 -> 235
                    94 -> 236
                    95 -> 3
                    96 -> 194
                    97 -> 13
                    98 -> 173
                    99 -> 188
                    100 -> 136
                    101 -> 34
                    102 -> 233
                    103 -> 95
                    104 -> 143
                    105 -> 120
                    106 -> 60
                    107 -> 189
                    108 -> 21
                    109 -> 57
                    110 -> 244
                    111 -> 36
                    112 -> 75
                    113 -> 32
                    114 -> 106
                    115 -> 77
                    116 -> 247
                    117 -> 37
                    118 -> 98
                    119 -> 110
                    120 -> 22
                    121 -> 76
                    122 -> 227
                    123 -> 107
                    124 -> 220
                    125 -> 96
                    126 -> 240
                    127 -> 129
                    128 -> 16
                    129 -> 239
                    130 -> 28
                    131 -> 138
                    132 -> 49
                    133 -> 116
                    134 -> 228
                    135 -> 212
                    136 -> 168
                    137 -> 254
                    138 -> 191
                    139 -> 250
                    140 -> 232
                    141 -> 80
                    142 -> 6
                    143 -> 88
                    144 -> 31
                    145 -> 196
                    146 -> 68
                    147 -> 9
                    148 -> 151
                    149 -> 218
                    150 -> 201
                    151 -> 82
                    152 -> 186
                    153 -> 104
                    154 -> 198
                    155 -> 44
                    156 -> 174
                    157 -> 165
                    158 -> 66
                    159 -> 176
                    160 -> 237
                    161 -> 172
                    162 -> 78
                    163 -> 248
                    164 -> 243
                    165 -> 207
                    166 -> 67
                    167 -> 146
                    168 -> 72
                    169 -> 89
                    170 -> 249
                    171 -> 33
                    172 -> 157
                    173 -> 17
                    174 -> 215
                    175 -> 178
                    176 -> 127
                    177 -> 162
                    178 -> 184
                    179 -> 97
                    180 -> 156
                    181 -> 175
                    182 -> 145
                    183 -> 123
                    184 -> 70
                    185 -> 206
                    186 -> 125
                    187 -> 15
                    188 -> 86
                    189 -> 179
                    190 -> 4
                    191 -> 192
                    192 -> 87
                    193 -> 92
                    194 -> 54
                    195 -> 121
                    196 -> 111
                    197 -> 170
                    198 -> 46
                    199 -> 213
                    200 -> 10
                    201 -> 20
                    202 -> 101
                    203 -> 51
                    204 -> 211
                    205 -> 219
                    206 -> 131
                    207 -> 203
                    208 -> 128
                    209 -> 153
                    210 -> 61
                    211 -> 148
                    212 -> 65
                    213 -> 158
                    214 -> 195
                    215 -> 197
                    216 -> 94
                    217 -> 137
                    218 -> 182
                    219 -> 149
                    220 -> 154
                    221 -> 113
                    222 -> 58
                    223 -> 124
                    224 -> 229
                    225 -> 45
                    226 -> 38
                    227 -> 83
                    228 -> 177
                    229 -> 12
                    230 -> 216
                    231 -> 1
                    232 -> 163
                    233 -> 52
                    234 -> 169
                    235 -> 69
                    236 -> 205
                    237 -> 122
                    238 -> 25
                    239 -> 251
                    240 -> 181
                    241 -> 64
                    242 -> 230
                    243 -> 139
                    244 -> 56
                    245 -> 118
                    246 -> 42
                    247 -> 132
                    248 -> 73
                    249 -> 79
                    250 -> 53
                    251 -> 210
                    252 -> 190
                    253 -> 84
                    254 -> 63
                    else -> 217
                }
                // seed xor salt supplies two 8-bit starting keys: the low byte for even positions
                // and the second byte for odd positions.
                val key = seed xor salt
                var evenKey = (key and 0xff) - shift
                // Wraps the subtraction back into 0..255, e.g. key byte 16 with shift 32 gives
                // -16, then 240.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((key and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions form two separate chains. Each char is XORed with its
                // chain's key, then the key is rotated right by 3 within 8 bits and mixed with the
                // just-decoded char, so each char depends on all earlier chars of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Interned and cached, so later calls for the same slot skip decoding.
                decoded[index] = String(chars).intern()
            }
            return decoded[index]!!
        }
    }
}
