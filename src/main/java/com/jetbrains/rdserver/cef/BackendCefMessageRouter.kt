/*
 * Routes CEF queries that arrive from the model to locally registered message router handlers, and
 * turns each handler's asynchronous answer into an RdCefQueryResponse. handleQuery offers a query
 * to the handlers in list order. It records the callback of the first handler that accepts in
 * pendingQueries, then suspends until that callback completes. removeHandler and cancelPending use
 * the same map, under its lock, to cancel callbacks that are still waiting, and handleQuery's
 * finally block removes them. Log and cancellation texts come from decodeString, which decodes
 * each table entry on first use and caches it.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Top-level and internal, so other files in the same module can log under this class's category.
 */
internal val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) :
  CefMessageRouter(config) {
  // Copy-on-write, so handleQuery can iterate a snapshot while handlers are added or removed on
  // other threads. The list order is the order in which each query is offered.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Callbacks still awaiting an answer, grouped by the handler that accepted them. MultiMap does
  // no locking of its own, so every access here holds its monitor.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {
  }

  // When first is true the handler goes to index 0, so it is asked before every handler already
  // registered. The method returns true in both cases.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    } else {
      handlers.add(handler)
    }
    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val res = handlers.remove(handler)

    // Only a handler that was actually registered has its waiting callbacks cancelled. They stay
    // in the map until the matching handleQuery reaches its finally block.
    if (res) {
      synchronized(pendingQueries) {
        val handlerQueries: Collection<CompletableCefQueryCallback> = pendingQueries.get(handler)
        for (q in handlerQueries) {
          q.cancel(decodeString(-919193910 + -(-30077).toChar().code, -919193910 - 18310, 88393802687964L.toInt()))
        }
      }
    }
    return res
  }

  // A null browser or a null handler matches any value, so passing both as null cancels every
  // pending callback.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((key, value) in pendingQueries.entrySet()) {
        if (handler != null && handler != key) continue
        for (q in value) {
          if (browser != null && browser != q.browser) continue
          q.cancel(decodeString(-221901510 + -(-5002).toChar().code, 221901510 + (-17036).toChar().code, 39904319187290L.toInt()))
        }
      }
    }
  }

  // Suspends until the accepting handler answers. It returns that response, or a failure with code
  // -1 when the query is refused or cancelled through the callback. Cancellation of the caller is
  // rethrown instead.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      decodeString(483910440 + (-20347).toChar().code, -483910440 + -(-12339).toChar().code, 103277267556926L.toInt()) +
      query.persistent +
      decodeString(483910440 + (-20350).toChar().code, 483910440 + (-8649).toChar().code, 103277267556926L.toInt()) +
      query.request
    }
    // The frame is converted from its model form once and handed to every handler that is asked.
    val frame: CefFrame = query.frame.fromModel()
    // The first handler whose onQuery returns true owns the query, and later handlers are never
    // asked. A fresh callback is made for each attempt, so one refused by a handler is simply
    // dropped.
    for (h in handlers) {
      val cb = CompletableCefQueryCallback(browser)
      if (h.onQuery(browser, frame, query.queryId, query.request, query.persistent, cb)) {
        log(browser, query) { decodeString(-811978650 - 9424, 811978650 - 2510, 88716032475651L.toInt()) + h }
        // Registered before awaiting, so removeHandler and cancelPending can find and cancel it
        // while this coroutine is suspended.
        synchronized(pendingQueries) {
          pendingQueries.putValue(h, cb)
        }
        val response: RdCefQueryResponse = try {
          cb.await()
        } catch (e: CancellationException) {
          h.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) {
            decodeString(1904971380 + (-29470).toChar().code, 1904971380 + (-19931).toChar().code, 61608915899072L.toInt())
          }
          throw e
        } catch (e: OurCancellationException) {
          h.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decodeString(-48495900 - -18651, -48495900 - -9582, 71876229218856L.toInt()) + e.message }
          return RdCefQueryFailure(-1, e.message)
        } finally {
          synchronized(pendingQueries) {
            pendingQueries.remove(h, cb)
          }
        }
        log(browser, query) {
          decodeString(1874563140 - (-10572).toChar().code, 1874563140 - (-21723).toChar().code, 3832985333784L.toInt()) + response
        }
        return response
      }
    }
    // No handler accepted the query, so the answer has code -1 and no message.
    log(browser, query) {
      decodeString(-185201910 - -(-3633).toChar().code, -185201910 - -(-32015).toChar().code, 131138051306832L.toInt())
    }
    return RdCefQueryFailure(-1, null)
  }

  // The message lambda is invoked only when debug logging is on, so callers can build strings from
  // the query at no cost otherwise. Each line is prefixed with the browser identifier and the
  // queryId.
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    if (LOG.isDebugEnabled) {
      val stringKey = 85643106216292L.toInt()
      LOG.debug(decodeString(1458284820 + (-18464).toChar().code, -1458284820 + -(-28244).toChar().code, stringKey) +
                browser.identifier +
                decodeString(1458284820 + (-18463).toChar().code, -1458284820 + -(-19961).toChar().code, stringKey) +
                query.queryId +
                decodeString(1458284820 + (-18462).toChar().code, 1458284820 + (-30432).toChar().code, stringKey) +
                messageProvider())
    }
  }

  // Holds the string table shared by all instances; it is built once, when the companion is
  // initialised.
  private companion object {
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Builds the table of encoded strings from two length-prefixed blocks, each with its own xor key
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Length of the first entry. After that, each entry's length is read from the char that
      // follows it in data.
      var chunkLength = '\u0007'.code
      var position = -1
      var xorKey = 59
      var secondBlock = false
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats every seven chars, so index 8 uses the same mask as index 1. Each
          // char is xored with xorKey xor mask.
          val mask = when (index % 7) {
            0 -> 37
            1 -> 36
            2 -> 18
            3 -> 107
            4 -> 82
            5 -> 71
            else -> 107
          }
          chars[index] = (chars[index].code xor (xorKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // While the current block has more data, the char at position gives the next entry's
        // length. The position++ at the top of the loop then steps past that char.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // When the first block runs out, the loop restarts on the second block with its own
        // starting length and key. Once the second block is done, the loop stops.
        if (secondBlock) break
        data = ""
        dataLength = data.length
        chunkLength = '\u0011'.code
        position = -1
        xorKey = 32
        secondBlock = true
      }
      encryptedStrings = strings
      // Filled lazily by decodeString, slot for slot with encryptedStrings.
      decodedStrings = arrayOfNulls(18)
    }

    // Decodes and caches the string stored in the slot selected by id and key
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot is id xor key xor 0x998, kept to its low 16 bits.
      val slot = (id xor key xor 0x998) and 0xffff
      // Each slot is decoded once, and later calls return the cached, interned string.
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        // The low byte of the first char picks an offset from a fixed substitution table. Only the
        // value 255 falls to the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 59
          1 -> 163
          2 -> 60
          3 -> 125
          4 -> 43
          5 -> 201
          6 -> 153
          7 -> 86
          8 -> 49
          9 -> 200
          10 -> 62
          11 -> 63
          12 -> 179
          13 -> 82
          14 -> 74
          15 -> 10
          16 -> 12
          17 -> 66
          18 -> 254
          19 -> 15
          20 -> 39
          21 -> 46
          22 -> 116
          23 -> 111
          24 -> 113
          25 -> 48
          26 -> 19
          27 -> 96
          28 -> 237
          29 -> 94
          30 -> 204
          31 -> 133
          32 -> 69
          33 -> 229
          34 -> 118
          35 -> 172
          36 -> 246
          37 -> 52
          38 -> 119
          39 -> 38
          40 -> 121
          41 -> 41
          42 -> 140
          43 -> 219
          44 -> 58
          45 -> 171
          46 -> 23
          47 -> 180
          48 -> 124
          49 -> 175
          50 -> 176
          51 -> 194
          52 -> 183
          53 -> 139
          54 -> 142
          55 -> 149
          56 -> 155
          57 -> 70
          58 -> 77
          59 -> 104
          60 -> 213
          61 -> 37
          62 -> 210
          63 -> 129
          64 -> 232
          65 -> 80
          66 -> 154
          67 -> 214
          68 -> 51
          69 -> 215
          70 -> 109
          71 -> 76
          72 -> 145
          73 -> 227
          74 -> 128
          75 -> 156
          76 -> 134
          77 -> 150
          78 -> 168
          79 -> 11
          80 -> 231
          81 -> 27
          82 -> 54
          83 -> 247
          84 -> 28
          85 -> 221
          86 -> 146
          87 -> 136
          88 -> 0
          89 -> 192
          90 -> 79
          91 -> 249
          92 -> 170
          93 -> 212
          94 -> 198
          95 -> 161
          96 -> 162
          97 -> 4
          98 -> 67
          99 -> 202
          100 -> 169
          101 -> 29
          102 -> 206
          103 -> 18
          104 -> 102
          105 -> 105
          106 -> 240
          107 -> 217
          108 -> 245
          109 -> 103
          110 -> 193
          111 -> 216
          112 -> 160
          113 -> 2
          114 -> 3
          115 -> 230
          116 -> 190
          117 -> 25
          118 -> 208
          119 -> 173
          120 -> 253
          121 -> 33
          122 -> 100
          123 -> 61
          124 -> 17
          125 -> 101
          126 -> 68
          127 -> 184
          128 -> 242
          129 -> 138
          130 -> 88
          131 -> 71
          132 -> 220
          133 -> 239
          134 -> 1
          135 -> 14
          136 -> 40
          137 -> 165
          138 -> 13
          139 -> 185
          140 -> 98
          141 -> 135
          142 -> 35
          143 -> 174
          144 -> 238
          145 -> 90
          146 -> 9
          147 -> 126
          148 -> 72
          149 -> 147
          150 -> 177
          151 -> 228
          152 -> 234
          153 -> 115
          154 -> 99
          155 -> 45
          156 -> 78
          157 -> 151
          158 -> 22
          159 -> 81
          160 -> 36
          161 -> 152
          162 -> 83
          163 -> 30
          164 -> 196
          165 -> 5
          166 -> 166
          167 -> 64
          168 -> 197
          169 -> 224
          170 -> 56
          171 -> 50
          172 -> 178
          173 -> 57
          174 -> 106
          175 -> 181
          176 -> 144
          177 -> 235
          178 -> 32
          179 -> 250
          180 -> 65
          181 -> 85
          182 -> 143
          183 -> 225
          184 -> 6
          185 -> 158
          186 -> 24
          187 -> 195
          188 -> 31
          189 -> 84
          190 -> 233
          191 -> 26
          192 -> 107
          193 -> 44
          194 -> 91
          195 -> 167
          196 -> 137
          197 -> 226
          198 -> 223
          199 -> 21
          200 -> 248
          201 -> 117
          202 -> 164
          203 -> 110
          204 -> 148
          205 -> 191
          206 -> 182
          207 -> 47
          208 -> 8
          209 -> 108
          210 -> 114
          211 -> 130
          212 -> 188
          213 -> 222
          214 -> 203
          215 -> 127
          216 -> 207
          217 -> 75
          218 -> 211
          219 -> 187
          220 -> 97
          221 -> 92
          222 -> 186
          223 -> 241
          224 -> 53
          225 -> 120
          226 -> 112
          227 -> 157
          228 -> 218
          229 -> 236
          230 -> 189
          231 -> 73
          232 -> 131
          233 -> 252
          234 -> 89
          235 -> 122
          236 -> 159
          237 -> 93
          238 -> 132
          239 -> 34
          240 -> 7
          241 -> 199
          242 -> 95
          243 -> 244
          244 -> 141
          245 -> 209
          246 -> 87
          247 -> 255
          248 -> 123
          249 -> 55
          250 -> 205
          251 -> 42
          252 -> 20
          253 -> 251
          254 -> 16
          else -> 243
        }
        // evenKey comes from the low byte of seed xor key, and oddKey from the next byte up. Each
        // has offset subtracted and is wrapped into 0..255: for example, a low byte of 10 with an
        // offset of 59 gives -49, which becomes 207.
        val combined = seed xor key
        var evenKey = (combined and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char, its key is rotated
        // right by 3 bits within a byte and xored with the char just produced, so each output
        // depends on every earlier char of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
