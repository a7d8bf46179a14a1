/*
 * Shows an error banner above editors of a project that has a module of one particular type but no
 * project SDK. collectNotificationData runs its checks in a fixed order: a registry flag, a stored
 * per-project opt-out, the module type and the SDK. If any check fails it returns null. Otherwise
 * it returns a factory that builds a panel for each editor. The panel's action ends the
 * controlling client's session and forces the application to exit. Its close button stores a
 * per-project flag and refreshes notifications. All text keys come from a companion string table
 * that is unpacked once at class load and decoded lazily per entry.
 */
package com.jetbrains.rdserver.unattendedHost.editor.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ExitStarter
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.platform.codeWithMe.guests.GuestTerminationRequest
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.certificate.ConfirmationHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.function.Function
import javax.swing.JComponent

/**
 * DumbAware lets the platform ask this provider for a banner while indexing is still running.
 */
class UnattendedHostJdkConfigurationNotificationProvider : EditorNotificationProvider, DumbAware {
  companion object {
    /**
     * Raw table entries filled by the init block and read by decryptString by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries, each null until its first lookup.
     */
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks the string table from two blobs of length-prefixed segments
      val strings = arrayOfNulls<String>(23)
      // Next free slot across both blobs; the segments of both blobs together must fit the 23
      // slots, or the store throws.
      var count = 0
      // Each triple holds a blob, the length of its first segment, and a key mixed into every
      // character of that blob.
      for ((blob, firstLength, blobKey) in listOf(Triple("", 7, 93), Triple("", 26, 46))) {
        // Starts at -1 because the loop increments first, so the first segment starts at 0 and
        // later ones start just past their one-character length prefix.
        var offset = -1
        var length = firstLength
        while (true) {
          offset++
          val chars = blob.substring(offset, offset + length).toCharArray()
          var index = 0
          // The do-while touches chars[0] before testing the size, so every segment must be
          // non-empty.
          do {
            // The mask repeats every 7 positions within a segment and is combined with the blob
            // key, so equal characters at different positions map differently.
            val mask = when (index % 7) {
              0 -> 1
              1 -> 16
              2 -> 61
              3 -> 111
              4 -> 83
              5 -> 47
              else -> 22
            }
            chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
            index++
          } while (index < chars.size)
          strings[count++] = String(chars).intern()
          // offset now points at the next segment's length prefix; the loop ends when no prefix
          // remains.
          offset += length
          if (offset >= blob.length) {
            break
          }
          // The prefix character's code is the length of the following segment.
          length = blob[offset].code
        }
      }
      // Assigned only after both blobs are parsed, so any parsing failure aborts class
      // initialization.
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(23)
    }

    /**
     * Exposed as a plain static field for Java callers; companion initializers run in source
     * order, so the table above is already filled when this is computed.
     */
    @JvmField
    val SHOW_DOCKER_CONFIG_MISSING_JDK_NOTIFICATION_KEY: String = decryptString(-369696244, 369696040, 69059148864005L.toInt())

    private val logger = Logger.getInstance(Companion::class.java)

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(slot: Int, key: Int, seed: Int): String {
      // Slot and seed are folded with a constant and cut to 16 bits; each caller's pair must land
      // inside the 23-entry table.
      val index = (slot xor seed xor 0xffffb81f.toInt()) and 0xffff
      // Decoding happens once per index; later calls return the cached string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the stored first character picks a shift from a fixed 256-entry
        // permutation, read before that character is itself decoded.
        val shift = when (chars[0].code and 0xff) {
          0 -> 243
          1 -> 4
          2 -> 135
          3 -> 188
          4 -> 119
          5 -> 89
          6 -> 72
          7 -> 69
          8 -> 158
          9 -> 121
          10 -> 34
          11 -> 234
          12 -> 246
          13 -> 200
          14 -> 70
          15 -> 181
          16 -> 175
          17 -> 218
          18 -> 74
          19 -> 133
          20 -> 219
          21 -> 221
          22 -> 64
          23 -> 84
          24 -> 41
          25 -> 129
          26 -> 98
          27 -> 62
          28 -> 42
          29 -> 17
          30 -> 166
          31 -> 10
          32 -> 161
          33 -> 1
          34 -> 225
          35 -> 199
          36 -> 184
          37 -> 43
          38 -> 136
          39 -> 86
          40 -> 40
          41 -> 14
          42 -> 7
          43 -> 8
          44 -> 185
          45 -> 11
          46 -> 255
          47 -> 220
          48 -> 82
          49 -> 104
          50 -> 254
          51 -> 183
          52 -> 227
          53 -> 139
          54 -> 75
          55 -> 99
          56 -> 2
          57 -> 248
          58 -> 167
          59 -> 223
          60 -> 249
          61 -> 39
          62 -> 214
          63 -> 193
          64 -> 118
          65 -> 172
          66 -> 160
          67 -> 206
          68 -> 132
          69 -> 107
          70 -> 123
          71 -> 143
          72 -> 105
          73 -> 235
          74 -> 233
          75 -> 241
          76 -> 162
          77 -> 13
          78 -> 125
          79 -> 117
          80 -> 131
          81 -> 146
          82 -> 142
          83 -> 83
          84 -> 21
          85 -> 148
          86 -> 115
          87 -> 113
          88 -> 73
          89 -> 61
          90 -> 250
          91 -> 245
          92 -> 25
          93 -> 57
          94 -> 236
          95 -> 108
          96 -> 103
          97 -> 196
          98 -> 252
          99 -> 182
          100 -> 88
          101 -> 208
          102 -> 127
          103 -> 151
          104 -> 81
          105 -> 65
          106 -> 15
          107 -> 190
          108 -> 141
          109 -> 67
          110 -> 240
          111 -> 203
          112 -> 180
          113 -> 159
          114 -> 165
          115 -> 68
          116 -> 238
          117 -> 149
          118 -> 23
          119 -> 210
          120 -> 12
          121 -> 48
          122 -> 33
          123 -> 212
          124 -> 85
          125 -> 232
          126 -> 19
          127 -> 29
          128 -> 237
          129 -> 71
          130 -> 50
          131 -> 80
          132 -> 59
          133 -> 78
          134 -> 58
          135 -> 224
          136 -> 93
          137 -> 38
          138 -> 156
          139 -> 195
          140 -> 194
          141 -> 137
          142 -> 16
          143 -> 9
          144 -> 130
          145 -> 109
          146 -> 251
          147 -> 63
          148 -> 191
          149 -> 5
          150 -> 154
          151 -> 60
          152 -> 102
          153 -> 174
          154 -> 20
          155 -> 215
          156 -> 247
          157 -> 122
          158 -> 24
          159 -> 204
          160 -> 229
          161 -> 216
          162 -> 189
          163 -> 0
          164 -> 120
          165 -> 124
          166 -> 205
          167 -> 140
          168 -> 56
          169 -> 30
          170 -> 222
          171 -> 90
          172 -> 197
          173 -> 157
          174 -> 91
          175 -> 22
          176 -> 95
          177 -> 6
          178 -> 36
          179 -> 46
          180 -> 147
          181 -> 111
          182 -> 163
          183 -> 145
          184 -> 76
          185 -> 230
          186 -> 97
          187 -> 92
          188 -> 77
          189 -> 31
          190 -> 178
          191 -> 239
          192 -> 198
          193 -> 94
          194 -> 173
          195 -> 217
          196 -> 150
          197 -> 47
          198 -> 202
          199 -> 187
          200 -> 44
          201 -> 186
          202 -> 37
          203 -> 253
          204 -> 51
          205 -> 110
          206 -> 27
          207 -> 100
          208 -> 211
          209 -> 201
          210 -> 244
          211 -> 228
          212 -> 114
          213 -> 169
          214 -> 226
          215 -> 192
          216 -> 55
          217 -> 18
          218 -> 171
          219 -> 32
          220 -> 176
          221 -> 66
          222 -> 231
          223 -> 207
          224 -> 112
          225 -> 164
          226 -> 128
          227 -> 213
          228 -> 79
          229 -> 54
          230 -> 152
          231 -> 168
          232 -> 87
          233 -> 101
          234 -> 170
          235 -> 52
          236 -> 116
          237 -> 26
          238 -> 209
          239 -> 177
          240 -> 242
          241 -> 155
          242 -> 53
          243 -> 126
          244 -> 138
          245 -> 153
          246 -> 49
          247 -> 3
          248 -> 134
          249 -> 106
          250 -> 45
          251 -> 96
          252 -> 179
          253 -> 144
          254 -> 28
          else -> 35
        }
        // The low byte of key xor seed seeds the even-position key, and the second byte seeds the
        // odd-position key.
        val mixed = key xor seed
        // Subtracting the shift wraps into 0..255, e.g. a low byte of 10 with shift 20 gives -10,
        // then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After each character the key is
        // rotated right by 3 within 8 bits and xored with the decoded character, so each output
        // depends on all earlier characters of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Returning null means no banner. The file argument is not consulted, so every file in a project
   * gets the same answer.
   */
  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    val seed = 1437757245480L.toInt()
    // Reads the registry flag with a default of false, so the banner stays off unless the key is
    // set.
    if (!Registry.`is`(decryptString(1056817410 - (-28467).toChar().code, 1056817410 - (-25788).toChar().code, seed), false)) {
      return null
    }

    if (isDisabledByUser(project)){
      return null
    }

    if (!isSuitableProject(project)) {
      return null
    }

    // A configured project SDK leaves nothing to report.
    if (isProjectSdkSet(project)) {
      return null
    }

    return createDockerMisconfiguredPanel(project)
  }

  /**
   * The platform calls the returned Function once per file editor, so each editor gets its own
   * panel, all sharing the captured project.
   */
  private fun createDockerMisconfiguredPanel(project: Project): Function<in FileEditor, out JComponent?> {
    return Function<FileEditor, JComponent?> { fileEditor ->
      val seed = 83756853797440L.toInt()
      val infoPanel = EditorNotificationPanel(EditorNotificationPanel.Status.Error)
      infoPanel.setText(CodeWithMePluginBundle.message(decryptString(-696637050 + (-3898).toChar().code, -696505980 - (-16401).toChar().code, seed)))
      // The action label runs only when the user clicks it.
      infoPanel.createActionLabel(CodeWithMePluginBundle.message(decryptString(-696637050 + (-3899).toChar().code, 696505980 + (-6593).toChar().code, seed))) {
        val actionSeed = 33739772826806L.toInt()
        logger.info(decryptString(1490265900 - 31371, -1490265900 + 27760, actionSeed))
        // The controlling client id can be null; in that case the action logs an error and returns
        // without terminating anyone or exiting.
        val controllerClientId: ClientId? = UnattendedHostManager.getInstance().controllerClientId

        if (controllerClientId == null) {
          logger.error(decryptString(1490265900 - 31372, -1490265900 + 16551, actionSeed))
          return@createActionLabel
        }

        // The guest is asked to terminate with an EXIT reason and a bundle message before the
        // forced exit below, so the client gets a reason before the host goes away.
        project.service<ConfirmationHost>()
          .terminateGuest(controllerClientId,
             GuestTerminationRequest(GuestTerminationReason.EXIT,
               CodeWithMePluginBundle.message(decryptString(1490265900 - 31368, -1490265900 + (-28229).toChar().code, actionSeed))))
        logger.info(decryptString(1490265900 - 31365, 1490265900 - (-29994).toChar().code, actionSeed))
        ExitStarter.forceExitApplication(false)
      }
      // Closing the banner persists the opt-out for this project instead of only hiding this one
      // panel.
      infoPanel.setCloseAction { disableNotification(project) }
      infoPanel
    }
  }

  private fun isDisabledByUser(project: Project): Boolean {
    val seed = 94396448046069L.toInt()
    val propertiesComponent = PropertiesComponent.getInstance(project)
    // Reads with a default of true, so an absent property counts as enabled.
    val canEnableNotification = propertiesComponent.getBoolean(decryptString(-1656855870 + (-7897).toChar().code, 1656855870 - (-25222).toChar().code, seed), true)

    // The guard skips decoding and concatenation when trace logging is off.
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1656855870 + (-7892).toChar().code, -1656855870 + (-17187).toChar().code, seed) + canEnableNotification)
    }

    // Inverted because the stored property means the notification may be shown.
    return !canEnableNotification
  }

  /**
   * Returns true at the first module whose type name matches; a project without modules yields
   * false.
   */
  private fun isSuitableProject(project: Project): Boolean {
    val moduleManager = ModuleManager.getInstance(project)
    for (module in moduleManager.modules) {
      if (module.moduleTypeName == decryptString(-383510820 - 3316, -383510820 + 6137, 42851272208882L.toInt())) {
        return true
      }
    }

    return false
  }

  private fun isProjectSdkSet(project: Project): Boolean {
    val rootManager = ProjectRootManager.getInstance(project)
    return rootManager.projectSdk != null
  }

  private fun disableNotification(project: Project) {
    // Stores false for the key; the third argument is the default value, true, the same default
    // used when reading.
    PropertiesComponent.getInstance(project).setValue(decryptString(1289073450 + 24936, -1289073450 - (-22331).toChar().code, 116108856765579L.toInt()), false, true)
    // Makes the platform re-run this provider, so open editors drop the banner immediately.
    EditorNotifications.getInstance(project).updateNotifications(this)
  }
}
