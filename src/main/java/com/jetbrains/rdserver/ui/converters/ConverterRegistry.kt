/*
 * Converts an AWT component into a BeControl model for the remote UI. The registry conversion runs
 * under the caller's client identity, and the result is then decorated. For Swing components it
 * records the produced model and the parent hierarchy id as client properties. It then wraps the
 * model with action behaviors, with a margin taken from non-empty border insets, and with
 * data-context behavior when a data provider exists. Property keys and trace text come from
 * decryptString, which decodes an entry on first use and caches it.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.DataManagerImpl
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.BeScaleUtil
import java.awt.Component
import javax.swing.JComponent

fun Component.toBeModel(options: TrackOptions = TrackOptions.getInstance(), lifetime: Lifetime = Lifetime.Eternal): BeControl {
  val salt = 123323118501953L.toInt()
  // A component flagged by a true client property becomes an empty spacer before any option
  // pinning or conversion happens.
  if (this is JComponent && this.getClientProperty(decryptString(1722521940 + 16097, -1722521940 + 854, salt)) == true) {
    return BeSpacer()
  }

  // Options are pinned once, and this same instance goes to whichever convert call runs below.
  val clientOptions = TrackOptions.pinClientId(options)
  val clientId = clientOptions.clientId
  val clientIdService = ClientId.cachedService
  val beControl =
    if (clientIdService != null) {
      val newClientIdValue =
        if (clientIdService.isValid(clientId)) {
          clientId?.value
        } else {
          val logger = ClientId.clientIdLogger
          if (logger.isTraceEnabled) {
            logger.trace(
              decryptString(1722521940 + 16094, 1722521940 + 8491, salt) + clientId +
                decryptString(1722521940 + 16095, -1722521940 - 1042, salt) + Throwable().fillInStackTrace()
            )
          }
          null
        }
      val previousClientIdValue = clientIdService.clientIdValue
      // The previous value is restored in finally, so a throwing converter cannot leave the
      // service bound to this component's client.
      try {
        clientIdService.clientIdValue = newClientIdValue
        RdConverterRegistry.convert(this, clientOptions, lifetime)
      } finally {
        clientIdService.clientIdValue = previousClientIdValue
      }
    } else {
      // Without a cached service, conversion runs with no client-id switch at all.
      RdConverterRegistry.convert(this, clientOptions, lifetime)
    }

  // Non-Swing components have no client properties, so they receive the bare converted model with
  // no margin or behavior wrapping.
  if (this !is JComponent) {
    return beControl
  }

  this.putClientProperty(decryptString(1722521940 + 16092, -1722521940 + 3240, salt), beControl)
  // The parent hierarchy id is read from the original options, not the pinned copy.
  this.putClientProperty(
    decryptString(1722521940 + 16093, -1722521940 + 4847, salt),
    options.conversionSettings.parentHierarchyId,
  )

  var result = ActionConverterUtil.wrapWithActionBehaviors(this, beControl, lifetime)
  // A margin is added only when the border exists and has at least one non-zero inset.
  if (!this.isEmptyBorder()) {
    result = result.withMargin {
      val insets = this@toBeModel.border.getBorderInsets(this@toBeModel)
      // JBInsets values pass through BeScaleUtil.descale. Plain Insets are forwarded unchanged.
      if (insets is JBInsets) {
        this.margin(
          BeScaleUtil.descale(insets.left),
          BeScaleUtil.descale(insets.top),
          BeScaleUtil.descale(insets.right),
          BeScaleUtil.descale(insets.bottom),
        )
      } else {
        this.margin(insets.left, insets.top, insets.right, insets.bottom)
      }
    }
  }
  // This applies when the component itself is a DataProvider or DataManagerImpl reports one for
  // it.
  if (this is DataProvider || DataManagerImpl.getDataProvider(this) != null) {
    ActionConverterUtil.wrapWithDataContextBehavior(result, this, lifetime)
  }
  return result
}

private fun JComponent.isEmptyBorder(): Boolean {
  // A missing border counts as empty. Insets (0,0,0,0) give true, and (0,4,0,0) gives false.
  val insets = this.border?.getBorderInsets(this) ?: return true
  return insets.left == 0 && insets.top == 0 && insets.right == 0 && insets.bottom == 0
}

/**
 * Builds a label model from the receiver string, passing false to the BeLabel constructor.
 */
fun String.toBeLabel(): BeLabel =
  BeLabel(false).apply {
    text.set(this@toBeLabel)
  }

// Encoded string table holding the client property keys and trace messages used above.
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(9).also { strings ->
  val count = readSegment("", 6, 96, strings, 0)
  readSegment("", 11, 32, strings, count)
}

/**
 * This cache runs parallel to encryptedStrings and shares its indices; a slot is filled the first
 * time decryptString decodes it.
 */
private val decryptedStrings = arrayOfNulls<String>(9)

// Each segment is a sequence of chunks; every chunk after the first is preceded by a char holding its length.
private fun readSegment(data: String, firstLength: Int, base: Int, target: Array<String?>, start: Int): Int {
  var count = start
  // Starting at -1 lets the first increment land on 0. Later increments step over the length char
  // that precedes each chunk.
  var position = -1
  var length = firstLength
  while (true) {
    position++
    val chars = data.substring(position, position + length).toCharArray()
    for (index in chars.indices) {
      // The key repeats every 7 chars. For example, index 8 gives 8 % 7 = 1 and so uses 51, which
      // is then XORed with base.
      val key = when (index % 7) {
        0 -> 66
        1 -> 51
        2 -> 4
        3 -> 95
        4 -> 61
        5 -> 51
        else -> 110
      }
      chars[index] = (chars[index].code xor (base xor key)).toChar()
    }
    target[count++] = String(chars).intern()
    position += length
    // Returns the next free slot, so the second call continues filling the array after the first
    // segment.
    if (position >= data.length) {
      return count
    }
    length = data[position].code
  }
}

private fun decryptString(id: Int, seed: Int, salt: Int): String {
  // Masking keeps 16 bits. The same id and salt always map to the same slot, so repeated calls
  // return the cached string.
  val index = (id xor salt xor 0x1877) and 0xffff
  decryptedStrings[index]?.let { return it }

  // The !! throws if the table slot was never filled.
  val chars = encryptedStrings[index]!!.toCharArray()
  // Only the low byte of the first char feeds the substitution lookup, and the shift it returns
  // lowers both starting keys.
  val shift = substitution(chars[0].code and 0xff)
  val mixed = seed xor salt
  // A negative result wraps into 0..255. For example, a low byte of 10 with a shift of 30 gives
  // -20, then 236.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) {
    evenKey += 256
  }
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) {
    oddKey += 256
  }
  // Even and odd positions use separate keys that evolve independently.
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // The key is rotated right by 3 within 8 bits and then XORed with the char just decoded.
      // Each later key therefore depends on every earlier decoded char of the same parity.
      evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
    } else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decryptedStrings[index] = decoded
  return decoded
}

private fun substitution(value: Int): Int =
  when (value) {
    0 -> 161; 1 -> 115; 2 -> 64; 3 -> 21; 4 -> 189; 5 -> 39; 6 -> 7; 7 -> 28
    8 -> 248; 9 -> 40; 10 -> 103; 11 -> 230; 12 -> 24; 13 -> 61; 14 -> 213; 15 -> 71
    16 -> 20; 17 -> 132; 18 -> 35; 19 -> 121; 20 -> 97; 21 -> 223; 22 -> 66; 23 -> 250
    24 -> 167; 25 -> 200; 26 -> 23; 27 -> 169; 28 -> 101; 29 -> 47; 30 -> 206; 31 -> 220
    32 -> 104; 33 -> 59; 34 -> 110; 35 -> 37; 36 -> 1; 37 -> 215; 38 -> 210; 39 -> 67
    40 -> 224; 41 -> 63; 42 -> 49; 43 -> 79; 44 -> 30; 45 -> 127; 46 -> 239; 47 -> 197
    48 -> 29; 49 -> 245; 50 -> 138; 51 -> 232; 52 -> 93; 53 -> 196; 54 -> 185; 55 -> 13
    56 -> 226; 57 -> 177; 58 -> 80; 59 -> 144; 60 -> 152; 61 -> 92; 62 -> 54; 63 -> 131
    64 -> 9; 65 -> 252; 66 -> 190; 67 -> 148; 68 -> 141; 69 -> 133; 70 -> 83; 71 -> 158
    72 -> 188; 73 -> 253; 74 -> 86; 75 -> 163; 76 -> 108; 77 -> 95; 78 -> 14; 79 -> 17
    80 -> 114; 81 -> 109; 82 -> 172; 83 -> 140; 84 -> 107; 85 -> 44; 86 -> 191; 87 -> 234
    88 -> 122; 89 -> 0; 90 -> 52; 91 -> 19; 92 -> 106; 93 -> 166; 94 -> 65; 95 -> 235
    96 -> 193; 97 -> 171; 98 -> 192; 99 -> 33; 100 -> 137; 101 -> 38; 102 -> 199; 103 -> 186
    104 -> 165; 105 -> 217; 106 -> 96; 107 -> 162; 108 -> 203; 109 -> 175; 110 -> 27; 111 -> 10
    112 -> 5; 113 -> 124; 114 -> 91; 115 -> 147; 116 -> 179; 117 -> 254; 118 -> 88; 119 -> 170
    120 -> 241; 121 -> 227; 122 -> 214; 123 -> 229; 124 -> 11; 125 -> 87; 126 -> 90; 127 -> 145
    128 -> 43; 129 -> 12; 130 -> 146; 131 -> 238; 132 -> 50; 133 -> 105; 134 -> 22; 135 -> 207
    136 -> 16; 137 -> 89; 138 -> 246; 139 -> 98; 140 -> 178; 141 -> 243; 142 -> 58; 143 -> 125
    144 -> 198; 145 -> 129; 146 -> 34; 147 -> 36; 148 -> 225; 149 -> 57; 150 -> 120; 151 -> 153
    152 -> 126; 153 -> 251; 154 -> 94; 155 -> 25; 156 -> 77; 157 -> 231; 158 -> 81; 159 -> 134
    160 -> 51; 161 -> 74; 162 -> 113; 163 -> 41; 164 -> 176; 165 -> 156; 166 -> 159; 167 -> 3
    168 -> 151; 169 -> 202; 170 -> 60; 171 -> 84; 172 -> 68; 173 -> 56; 174 -> 228; 175 -> 85
    176 -> 155; 177 -> 184; 178 -> 221; 179 -> 69; 180 -> 233; 181 -> 48; 182 -> 53; 183 -> 117
    184 -> 240; 185 -> 26; 186 -> 212; 187 -> 70; 188 -> 187; 189 -> 218; 190 -> 160; 191 -> 143
    192 -> 18; 193 -> 174; 194 -> 209; 195 -> 173; 196 -> 42; 197 -> 112; 198 -> 168; 199 -> 205
    200 -> 102; 201 -> 149; 202 -> 222; 203 -> 99; 204 -> 157; 205 -> 2; 206 -> 31; 207 -> 62
    208 -> 55; 209 -> 242; 210 -> 32; 211 -> 237; 212 -> 236; 213 -> 201; 214 -> 4; 215 -> 75
    216 -> 8; 217 -> 208; 218 -> 76; 219 -> 194; 220 -> 123; 221 -> 182; 222 -> 45; 223 -> 135
    224 -> 164; 225 -> 247; 226 -> 119; 227 -> 136; 228 -> 118; 229 -> 204; 230 -> 73; 231 -> 72
    232 -> 249; 233 -> 181; 234 -> 111; 235 -> 211; 236 -> 216; 237 -> 139; 238 -> 128; 239 -> 116
    240 -> 100; 241 -> 15; 242 -> 195; 243 -> 46; 244 -> 180; 245 -> 154; 246 -> 219; 247 -> 6
    248 -> 244; 249 -> 82; 250 -> 150; 251 -> 78; 252 -> 255; 253 -> 142; 254 -> 130; else -> 183
  }
