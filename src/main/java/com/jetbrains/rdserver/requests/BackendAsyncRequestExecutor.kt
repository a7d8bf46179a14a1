/*
 * Runs batches of requests that arrive over the protocol model and sends back one response batch
 * for each incoming batch. When the service starts, it subscribes on the UI thread to
 * requestsWithTime and passes each batch to executeRequests. That method asserts it is on the
 * dispatch thread, wraps the work in guest-operation listener calls and a per-batch lifetime, and
 * runs each request through executeRequest. executeRequest looks up a delegate for each request
 * and turns any thrown error into an RdFailureResponse, so each request in a batch gets a
 * response. Log text comes from decryptString, which decodes entries of a companion string table
 * once and caches them.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ActivityTracker
import com.intellij.ide.IdleTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.getApplication
import com.jetbrains.rd.framework.util.adviseSuspend
import com.jetbrains.rd.framework.util.asCoroutineDispatcher
import com.jetbrains.rd.ide.model.RdAsyncDocumentModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.tracing.RequestTelemetryData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import java.util.concurrent.CancellationException

/**
 * A lifetime-bound service tied to one RemoteProjectSession. Its subscription to incoming requests
 * lives as long as serviceLifetime, so it ends when the service is disposed.
 */
internal class BackendAsyncRequestExecutor(private val session: RemoteProjectSession) : LifetimedService() {


  /**
   * A getter with no backing field: the model is read again from the session on each access rather
   * than captured once.
   */
  private val protocolModel: RdAsyncDocumentModel
    get() = session.solution.documentsOperationModel.synchronizationModel

  init {
    // Binding is deferred to the UI thread under serviceLifetime, so no batch is handled before
    // the subscription exists.
    serviceLifetime.launchOnUi { bindWithModel() }
  }

  internal fun bindWithModel() {
    // Each RdRequests value fired on requestsWithTime runs executeRequests as a suspend call. It
    // runs on a dispatcher built from the protocol scheduler, with the current ClientId added to
    // the coroutine context.
    protocolModel.requestsWithTime.adviseSuspend(
      serviceLifetime,
      protocolModel.protocol.scheduler.asCoroutineDispatcher(true) + ClientId.coroutineContext(),
      ::executeRequests
    )
  }

  /**
   * Never throws for a failing request: every Throwable becomes an RdFailureResponse carrying the
   * request id. The finally block logs elapsed time on both paths.
   */
  private suspend fun executeRequest(context: RequestExecutionContext, request: RdRequest): RdResponse {
    // Only the low 32 bits of the literal are kept; the value is passed to each decryptString call
    // in this method.
    val stringKey = 71169000593605L.toInt()
    val simpleRequestName = debugString(request)
    // The trace lambda is evaluated only when trace logging is on, so the string decoding is
    // skipped otherwise.
    logger.trace { decryptString(-1392487680 - -8462, -1392487680 - -2560, stringKey) + simpleRequestName }
    val start = System.nanoTime()

    @Suppress("IfThenToElvis")
    return try {
      // Each request counts as user activity. The idle timer is restarted only if the application
      // exists and the IdleTracker service has already been created.
      ActivityTracker.getInstance().inc()
      ApplicationManager.getApplication()?.getServiceIfCreated(IdleTracker::class.java)?.restartIdleTimer()
      val delegate = BackendAsyncRequestDelegates.getDelegate(request)
      // If the lookup yields null, or execute itself yields null, an IllegalStateException is
      // thrown. The catch below turns it into a failure response logged at error level.
      delegate?.execute(context, request) ?: throw IllegalStateException(
        decryptString(-1392487680 - -8461, 1392487680 + 7866, stringKey) + request::class.simpleName +
        decryptString(-1392487680 - -8460, 1392487680 - 6612, stringKey) + request.id)
    } catch (ex: Throwable) {
      // The full throwable text, with stack trace, becomes the failure message in both branches.
      val error = ExceptionUtil.getThrowableText(ex)
      when (ex) {
        is ProcessCanceledException, is CancellationException -> {
          logger.debug {
            decryptString(-1392487680 - -8455, -1392487680 - -140, stringKey) + simpleRequestName +
            decryptString(-1392487680 - -8454, 1392487680 - 3683, stringKey) + ClientId.current +
            decryptString(-1392487680 - -8453, -1392487680 - -3543, stringKey) + error
          }
          RdFailureResponse(error, request.id)
        }
        else -> {
          logger.error(ex)
          RdFailureResponse(error, request.id)
        }
      }
    } finally {
      logger.trace {
        // Converts nanoseconds to fractional milliseconds, for example 2,500,000 ns / 1e6 = 2.5.
        val elapsedMs = (System.nanoTime() - start) / 1e6
        decryptString(-1392487680 - -8452, 1392487680 + 12334, stringKey) + simpleRequestName +
        decryptString(-1392487680 - -8451, -1392487680 - 2350, stringKey) + elapsedMs +
        decryptString(-1392487680 - -8450, -1392487680 - 6891, stringKey) + ClientId.current
      }
    }
  }


  /**
   * Must be called on the dispatch thread. A batch with exactly one request is run directly, while
   * larger batches run in order under markup suppression. In both cases one RdResponses is fired,
   * stamped from the batch's telemetry data.
   */
  internal suspend fun executeRequests(reqList: RdRequests) {
    val stringKey = 72783916081927L.toInt()
    val requestGroupTime = RequestTelemetryData(reqList.timestamp)
    val list = reqList.requests

    getApplication().assertIsDispatchThread()
    // The per-batch lifetime given to every request's context. Anything bound to it ends at the
    // terminate call in the outer finally.
    val ld = LifetimeDefinition()
    try {
      val context = RequestExecutionContext(session, requestGroupTime, ld.lifetime)
      val requestGroupName =
        if (list.size <= 1) debugString(list.single()) else decryptString(-1400351880 + 48229, 1400351880 - 57920, stringKey)
      // syncPublisher delivers to subscribers synchronously, so beforeGuestOperation finishes
      // before any request runs.
      val listener = getApplication().messageBus.syncPublisher(BackendClientOperationListener.TOPIC)
      try {
        listener.beforeGuestOperation(session.appSession, requestGroupName)

        if (list.size <= 1) {
          val rsp: RdResponse = executeRequest(context, list.single())
          protocolModel.responsesWithTime.fire(RdResponses(SmartList(rsp), requestGroupTime.deltaAdjustedTime()))
        }
        else {
          val start = System.nanoTime()
          val rspList = SmartList<RdResponse>()

          // Markup synchronization is suppressed for context.lifetime, that is, until ld is
          // terminated after afterGuestOperation.
          BackendMarkupSuppressors.fullSuppressMarkupSynchronization(session.appSession, context.lifetime,
                                                                     decryptString(-1400351880 + 48228, -1400220810 - 59707, stringKey))
          // Requests run one after another in list order. Because executeRequest catches its own
          // errors, one failing request does not stop the rest, and rspList stays aligned with the
          // requests.
          for (request in list) {
            val rsp: RdResponse = executeRequest(context, request)
            rspList.add(rsp)
          }
          logger.trace {
            decryptString(-1400351880 + 48231, 1400351880 - 62144, stringKey) + list.size +
            decryptString(-1400351880 + 48230, 1400220810 + 64849, stringKey) + (System.nanoTime() - start) / 1e6
          }
          protocolModel.responsesWithTime.fire(RdResponses(rspList, requestGroupTime.deltaAdjustedTime()))
        }
      }
      finally {
        // Runs even when executing or firing throws, so every beforeGuestOperation is paired with
        // an afterGuestOperation.
        listener.afterGuestOperation(session.appSession, requestGroupName)
      }
    }
    finally {
      ld.terminate()
    }


  }

  companion object {
    /**
     * Holds the 21 table entries after the masking pass in init; decryptString decodes from these.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A lazily filled cache, one slot per entry of encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    // Builds the encoded string table from two chunked blocks.
    init {
      val strings = arrayOfNulls<String>(21)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var position = -1
      var key = 40
      var lastBlock = false
      // Each pass takes chunkLength characters after position, stores them as one table entry,
      // then reads the next chunk length from the character that follows. After the first block
      // runs out, the second block's settings are loaded; the loop ends once that block also runs
      // out.
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask cycles with the character's position modulo 7 and is combined with the block
          // key before the XOR.
          val mask = when (i % 7) {
            0 -> 112
            1 -> 64
            2 -> 41
            3 -> 42
            4 -> 70
            5 -> 111
            else -> 5
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 0x1d
        position = -1
        key = 121
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(21)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is index XOR key XOR a constant, keeping the low 16 bits. It must fall within
      // 0..20, so each call's index and key are meant to be used as a pair.
      val slot = (index xor key xor 0xffffacca.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte picks a shift from a 256-way table; the else branch
        // covers 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 159
          1 -> 149
          2 -> 162
          3 -> 116
          4 -> 46
          5 -> 86
          6 -> 167
          7 -> 75
          8 -> 33
          9 -> 69
          10 -> 158
          11 -> 99
          12 -> 49
          13 -> 121
          14 -> 237
          15 -> 211
          16 -> 173
          17 -> 250
          18 -> 70
          19 -> 193
          20 -> 68
          21 -> 244
          22 -> 47
          23 -> 165
          24 -> 134
          25 -> 61
          26 -> 4
          27 -> 195
          28 -> 191
          29 -> 45
          30 -> 0
          31 -> 113
          32 -> 102
          33 -> 101
          34 -> 82
          35 -> 133
          36 -> 203
          37 -> 246
          38 -> 38
          39 -> 135
          40 -> 238
          41 -> 239
          42 -> 232
          43 -> 218
          44 -> 24
          45 -> 93
          46 -> 1
          47 -> 194
          48 -> 231
          49 -> 169
          50 -> 170
          51 -> 114
          52 -> 124
          53 -> 35
          54 -> 164
          55 -> 254
          56 -> 36
          57 -> 13
          58 -> 66
          59 -> 44
          60 -> 192
          61 -> 119
          62 -> 7
          63 -> 185
          64 -> 212
          65 -> 29
          66 -> 90
          67 -> 54
          68 -> 17
          69 -> 80
          70 -> 132
          71 -> 128
          72 -> 153
          73 -> 201
          74 -> 31
          75 -> 131
          76 -> 59
          77 -> 73
          78 -> 152
          79 -> 163
          80 -> 76
          81 -> 123
          82 -> 251
          83 -> 127
          84 -> 144
          85 -> 130
          86 -> 118
          87 -> 207
          88 -> 107
          89 -> 71
          90 -> 28
          91 -> 87
          92 -> 27
          93 -> 141
          94 -> 91
          95 -> 140
          96 -> 235
          97 -> 21
          98 -> 137
          99 -> 65
          100 -> 184
          101 -> 104
          102 -> 23
          103 -> 10
          104 -> 15
          105 -> 157
          106 -> 9
          107 -> 32
          108 -> 81
          109 -> 245
          110 -> 222
          111 -> 225
          112 -> 105
          113 -> 97
          114 -> 89
          115 -> 219
          116 -> 166
          117 -> 213
          118 -> 94
          119 -> 63
          120 -> 62
          121 -> 145
          122 -> 56
          123 -> 148
          124 -> 179
          125 -> 220
          126 -> 19
          127 -> 204
          128 -> 72
          129 -> 40
          130 -> 206
          131 -> 95
          132 -> 138
          133 -> 171
          134 -> 187
          135 -> 180
          136 -> 115
          137 -> 178
          138 -> 85
          139 -> 92
          140 -> 156
          141 -> 53
          142 -> 18
          143 -> 136
          144 -> 216
          145 -> 42
          146 -> 155
          147 -> 240
          148 -> 6
          149 -> 150
          150 -> 12
          151 -> 186
          152 -> 252
          153 -> 151
          154 -> 198
          155 -> 50
          156 -> 125
          157 -> 217
          158 -> 247
          159 -> 58
          160 -> 241
          161 -> 79
          162 -> 223
          163 -> 255
          164 -> 98
          165 -> 129
          166 -> 14
          167 -> 55
          168 -> 147
          169 -> 25
          170 -> 67
          171 -> 78
          172 -> 8
          173 -> 182
          174 -> 226
          175 -> 52
          176 -> 64
          177 -> 214
          178 -> 108
          179 -> 233
          180 -> 16
          181 -> 236
          182 -> 139
          183 -> 208
          184 -> 168
          185 -> 202
          186 -> 190
          187 -> 37
          188 -> 106
          189 -> 57
          190 -> 96
          191 -> 100
          192 -> 161
          193 -> 230
          194 -> 112
          195 -> 210
          196 -> 243
          197 -> 48
          198 -> 228
          199 -> 3
          200 -> 188
          201 -> 199
          202 -> 143
          203 -> 174
          204 -> 43
          205 -> 215
          206 -> 175
          207 -> 224
          208 -> 120
          209 -> 60
          210 -> 253
          211 -> 39
          212 -> 146
          213 -> 176
          214 -> 84
          215 -> 51
          216 -> 221
          217 -> 110
          218 -> 248
          219 -> 234
          220 -> 30
          221 -> 209
          222 -> 11
          223 -> 189
          224 -> 200
          225 -> 122
          226 -> 177
          227 -> 77
          228 -> 22
          229 -> 197
          230 -> 109
          231 -> 103
          232 -> 242
          233 -> 181
          234 -> 142
          235 -> 41
          236 -> 249
          237 -> 227
          238 -> 154
          239 -> 160
          240 -> 126
          241 -> 83
          242 -> 2
          243 -> 183
          244 -> 196
          245 -> 5
          246 -> 111
          247 -> 205
          248 -> 88
          249 -> 229
          250 -> 20
          251 -> 34
          252 -> 74
          253 -> 117
          254 -> 26
          else -> 172
        }
        // The low byte of seed XOR key seeds even positions and the next byte seeds odd positions.
        // Each has the shift subtracted and wraps modulo 256; for example, byte 10 with shift 30
        // gives -20 + 256 = 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Decoding must go left to right, because each key is updated from the character just
        // decoded at its parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3, then mixes in the decoded character. For example,
            // key 0x01 becomes 0x20 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is cached, so later calls for the same slot return it without
        // decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
