/*
 * Runs console text filtering for a remote client's project session. When the protocol model asks
 * to apply filters to a text, the project's stack-trace and/or console filters run over it in a
 * non-blocking read action, and the host answers with highlighter and hyperlink models. A navigate
 * request sends back the text, the filter kind and a hyperlink model; filtering runs again, and
 * the item whose rebuilt model equals the sent one is navigated on the UI thread. Both paths share
 * calculateItems, createFilter and createModel. Binding happens on the UI thread under the service
 * lifetime, and pending read actions expire once that lifetime ends.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel
import java.util.concurrent.atomic.AtomicLong

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Supplies ids for models built by applyFilter; getAndIncrement gives each item a distinct id,
   * counting up from 0 across all requests of this service.
   */
  private val idCounter = AtomicLong()

  init {
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    val consoleFilters = session.protocolModel.filterProviderModel

    // Items are not stored between requests; they are recomputed here and rebuilt with the
    // request's id, so a match needs the text, kind, offsets and attributes to produce an equal
    // model. If nothing matches, item is null and nothing is navigated.
    consoleFilters.navigate.advise(serviceLifetime) {
      ReadAction.nonBlocking<Filter.ResultItem?> {
        calculateItems(it.text, it.filterKind).firstOrNull { item -> createModel(item, it.hyperlink.id) == it.hyperlink }
      }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .finishOnUiThread(ModalityState.any()) { item -> item?.hyperlinkInfo?.navigate(session.project) }
        .submit(AppExecutorUtil.getAppExecutorService())
    }
    // The handler returns the RdTask at once, and the background read action fills it in later. If
    // filtering throws, the exception is logged and an empty list is sent instead.
    consoleFilters.applyFilter.set { lifetime, context ->
      val rdTask = RdTask<List<FilterHighlighterModelBase>>()
      ReadAction.nonBlocking(Runnable {
        val highlighterModels = runCatching {
          calculateItems(context.text, context.filterKind).mapNotNull { createModel(it, idCounter.getAndIncrement()) }
        }.getOrLogException(LOG)

        rdTask.set(highlighterModels ?: emptyList())
      })
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())

      rdTask
    }
  }

  private fun calculateItems(text: String, filterKind: FilterKind): List<Filter.ResultItem> {
    // The text is wrapped in a read-only document so that line offsets and heavy filters have a
    // document to work on.
    val document = DocumentImpl(text, true).apply { setReadOnly(true) }
    val filter = createFilter(filterKind)
    val items = mutableListOf<Filter.ResultItem>()

    for (lineNumber in 0 until document.lineCount) {
      val lineOffset = document.getLineStartOffset(lineNumber)
      val line = EditorHyperlinkSupport.getLineText(document, lineNumber, true)
      // The second argument is the end offset of the line in the whole document, line separator
      // included: a line starting at offset 10 with text "abc\n" passes 14.
      filter.applyFilter(line, lineOffset + line.length)?.let { items.addAll(it.resultItems) }
    }

    // Heavy filtering is skipped unless the composite filter reports that one of its filters wants
    // it.
    if (!filter.shouldRunHeavy()) return items

    // The heavy pass covers the whole document from offset 0, and its results are appended after
    // all the per-line items.
    filter.applyHeavyFilter(document, 0, 0) { items.addAll(it.resultItems) }
    return items
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project

    // FilterKind.All turns on both groups, so its composite holds the stack-trace filters followed
    // by the console filters.
    val isStackTrace = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val isConsole = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackTraceFilters = if (isStackTrace) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else listOf()
    val consoleFilters =
      if (isConsole) ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).toList() }
      else listOf()

    return CompositeFilter(project, stackTraceFilters + consoleFilters)
  }

  private fun createModel(item: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
    val colorsScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme

    // Followed-hyperlink attributes take priority. Otherwise the item's attributes are mapped back
    // to a key of the global scheme, which can give null.
    val attribute = when {
      item.followedHyperlinkAttributes != null -> CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
      else -> colorsScheme.tryRecoverKey(item.highlightAttributes)
    }

    // Items without hyperlink info become plain highlighters when a key was recovered. Without a
    // key, a warning is logged with the unmatched attributes and null is returned, which
    // mapNotNull in applyFilter drops.
    val info = item.hyperlinkInfo ?: when (attribute) {
      null -> {
        LOG.warn(decodeString(-1991435338, -1991410784, 1991433593) + item.highlightAttributes)
        return null
      }

      else -> {
        val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(attribute)
        return FilterHighlighterModel(
          attribute.toModel(),
          id,
          properties,
          item.highlightStartOffset,
          item.highlightEndOffset
        )
      }
    }

    val includeInOccurrences = info.includeInOccurenceNavigation()
    // Hyperlinks whose attributes could not be mapped to a key fall back to the standard hyperlink
    // key.
    val attributesKey = attribute ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
    val key = attributesKey.toModel()
    val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(attributesKey)

    return FilterHyperlinkModel(includeInOccurrences, key, id, properties, item.highlightStartOffset, item.highlightEndOffset)
  }

  companion object {
    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

    // Per-position masks used while unpacking the packed string data
    private val UNPACK_MASKS = intArrayOf(31, 7, 77, 66, 115, 88, 93)

    // Key shift chosen by the low byte of a masked string's first character
    private val KEY_SHIFTS = intArrayOf(
      138, 250, 49, 190, 61, 204, 68, 14, 55, 125, 210, 236, 234, 176, 102, 70,
      168, 19, 52, 161, 231, 62, 5, 115, 108, 151, 66, 94, 224, 196, 57, 24,
      254, 95, 34, 22, 217, 54, 160, 212, 247, 211, 123, 92, 65, 30, 15, 75,
      201, 248, 89, 0, 120, 192, 227, 203, 185, 158, 216, 142, 99, 139, 27, 146,
      118, 179, 85, 105, 8, 147, 9, 12, 136, 39, 238, 109, 107, 56, 241, 233,
      10, 129, 228, 32, 51, 240, 130, 88, 243, 73, 156, 3, 191, 155, 119, 244,
      134, 255, 69, 222, 117, 152, 97, 232, 187, 101, 67, 64, 239, 214, 11, 251,
      221, 114, 246, 169, 53, 26, 1, 164, 90, 126, 253, 166, 197, 42, 16, 110,
      81, 202, 165, 141, 174, 178, 229, 153, 159, 121, 45, 182, 213, 184, 245, 206,
      162, 172, 6, 135, 145, 100, 133, 63, 93, 96, 148, 37, 183, 189, 207, 87,
      38, 41, 18, 29, 91, 60, 111, 225, 44, 58, 127, 50, 223, 177, 235, 47,
      220, 180, 82, 198, 200, 226, 150, 195, 116, 122, 7, 140, 36, 144, 2, 170,
      237, 124, 23, 74, 13, 112, 154, 4, 131, 21, 46, 249, 157, 137, 86, 98,
      132, 208, 215, 72, 252, 40, 171, 31, 230, 242, 77, 25, 186, 175, 103, 181,
      80, 188, 193, 28, 205, 194, 83, 76, 20, 71, 33, 219, 199, 128, 35, 173,
      106, 113, 17, 48, 218, 79, 167, 209, 149, 143, 43, 163, 59, 104, 78, 84
    )

    /**
     * The two arrays have eleven slots each: unpackStrings fills the masked side, and decodeString
     * fills the decoded side lazily on first use of a slot.
     */
    private val maskedStrings = arrayOfNulls<String>(11)
    private val decodedStrings = arrayOfNulls<String>(11)

    init {
      val unpacked = unpackStrings("", 7, 96, 0)
      unpackStrings("", 19, 117, unpacked)
    }

    // Splits the data into length-prefixed chunks, unmasks each one and stores it from the given slot on
    private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
      // When data is empty, no slot is written and start is returned unchanged.
      if (data.isEmpty()) return start
      var slot = start
      var length = firstLength
      var offset = -1
      // Each chunk starts one character after the previous one ends, and the character just past a
      // chunk gives the next chunk's length. With firstLength 3, chars 0 to 2 form the first
      // chunk, char 3 holds the next length L, and the next chunk spans chars 4 to 3+L.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + length).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with the key combined with a mask that cycles every seven
          // positions.
          chars[pos] = (chars[pos].code xor (key xor UNPACK_MASKS[pos % 7])).toChar()
          pos++
        } while (pos < chars.size)
        maskedStrings[slot++] = String(chars).intern()
        offset += length
        // Returns the next free slot, so a second call can continue filling right after the first.
        if (offset >= data.length) return slot
        length = data[offset].code
      }
    }

    // Decodes a masked string once and caches the result
    private fun decodeString(slotKey: Int, charKey: Int, salt: Int): String {
      // The slot index comes from the three arguments reduced to 16 bits and must fall below the
      // array size of eleven.
      val slot = (slotKey xor salt xor 0xc6ca) and 0xffff
      if (decodedStrings[slot] == null) {
        // A slot with no masked string yields an empty string and caches nothing.
        val chars = maskedStrings[slot]?.toCharArray() ?: return ""
        // The low byte of the first masked character picks the shift that is subtracted from both
        // running keys.
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = charKey xor salt
        // Even positions use the low byte of charKey xor salt and odd positions use the next byte,
        // each minus the shift and wrapped into 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // After each character, its running key is rotated right by three bits within a byte
            // and XORed with the decoded character, so every character depends on the ones decoded
            // before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          } else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Caching the result means each slot is decoded at most once, and later calls only read
        // the array.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
