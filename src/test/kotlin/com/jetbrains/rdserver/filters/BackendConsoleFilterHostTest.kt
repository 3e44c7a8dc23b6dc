/*
 * Tests the backend console filter host through its protocol model. A light filter, registered as
 * a console filter provider, and a stack-trace filter with a heavy pass are applied to text sent
 * over filterProviderModel. The results come back as hyperlink and highlighter models with offsets
 * into the whole text. Setup installs a fresh application, a colour scheme entry, both extensions
 * under one disposable and a project session carrying the model; teardown undoes these.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.framework.startSuspending
import com.jetbrains.rd.ide.model.FilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigation
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class BackendConsoleFilterHostTest {
  private val project = Project()
  private val model = ProjectModel()
  private val lifetime = LifetimeDefinition()
  private val extensions = Disposer.newDisposable()
  private val navigated = CompletableFuture<String>()
  private val exceptionKey = TextAttributesKey("EXCEPTION")
  private val exceptionAttributes = TextAttributes()
  private lateinit var host: BackendConsoleFilterHost

  // Links each "see <name>" to <name>.
  private val linkFilter = object : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
      val at = line.indexOf("see ").takeIf { it >= 0 } ?: return null
      val name = line.substring(at + 4).trim()
      // entireLength is the offset just past this line in the whole text, so the line starts at
      // entireLength - line.length and the name begins 4 characters after that, past "see ".
      val start = entireLength - line.length + at + 4
      return Filter.Result(listOf(Filter.ResultItem(start, start + name.length, HyperlinkInfo { navigated.complete(name) })))
    }
  }

  // Highlights "Exception" with the scheme's exception attributes and "Unknown" with attributes the scheme lacks;
  // its heavy pass links the whole text.
  private val stackTraceFilter = object : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
      val lineStart = entireLength - line.length
      // Only words present in the line give items. "Exception" carries the very attributes object
      // the scheme holds under EXCEPTION; "Unknown" carries a fresh one the scheme does not know.
      return Filter.Result(listOf("Exception" to exceptionAttributes, "Unknown" to TextAttributes()).filter { it.first in line }.map { (word, attributes) ->
        Filter.ResultItem(lineStart + line.indexOf(word), lineStart + line.indexOf(word) + word.length, null, attributes)
      })
    }

    override fun shouldRunHeavy() = true

    // The heavy pass links offsets 0 to the fragment's length, with followed-hyperlink attributes
    // and an action that does nothing.
    override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit) =
      consumer(Filter.Result(listOf(Filter.ResultItem(0, copiedFragment.textLength, { }, followedHyperlinkAttributes = TextAttributes()))))
  }

  @BeforeEach
  fun startProjectSession() {
    ApplicationManager.setApplication(Application())
    // Registers the same attributes object the stack-trace filter uses, so the test can expect the
    // EXCEPTION key for it.
    EditorColorsManager.getInstance().globalScheme.setAttributes(exceptionKey, exceptionAttributes)
    ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(object : ConsoleFilterProvider {
      override fun getDefaultFilters(project: Project) = arrayOf<Filter>(linkFilter)
    }, extensions)
    AnalyzeStacktraceUtil.EP_NAME.registerExtension(stackTraceFilter, extensions)
    val session = ClientProjectSession(project, ClientAppSession())
    session.registerService(ProjectModel::class.java, model)
    ClientSessionsManager.addSession(lifetime, session)
    // The host is looked up from the session only after the session has been added.
    host = session.getService(BackendConsoleFilterHost::class.java)!!
    // An empty task on the Swing thread waits until the tasks queued before it have run.
    SwingUtilities.invokeAndWait { }
  }

  @AfterEach
  fun stop() {
    host.dispose()
    lifetime.terminate()
    Disposer.dispose(extensions)
  }

  /**
   * Blocks until the host answers the model's applyFilter call for this text and kind.
   */
  private fun applyFilter(text: String, kind: FilterKind) = runBlocking { model.filterProviderModel.applyFilter.startSuspending(FilterContext(text, kind)) }

  @Test
  fun `console lines that the filters match give hyperlinks with distinct ids, and navigate follows the one asked for`() {
    val text = "see first\nnothing here\nsee second"
    val links = applyFilter(text, FilterKind.Console).map { it as FilterHyperlinkModel }

    // "first" gives 4..9. The third line starts at 10 + 13 = 23, so "second" spans 23 + 4 = 27 to
    // 27 + 6 = 33; "nothing here" gives no link.
    assertEquals(listOf(4 to 9, 27 to 33), links.map { it.start to it.end })
    assertEquals(2, links.map { it.id }.distinct().size)
    // Navigation sends back the whole text, the kind and the second link. Completing the future
    // with "second" shows that the second link's HyperlinkInfo ran.
    model.filterProviderModel.navigate.fire(FilterNavigation(text, FilterKind.Console, links[1]))
    // Waits at most five seconds, so a navigation that never happens fails instead of hanging.
    assertEquals("second", navigated.get(5, TimeUnit.SECONDS))
  }

  @Test
  fun `the kind picks the filters, known attributes give a highlighter, unknown ones nothing, and the heavy pass adds its finds`() {
    val text = "Exception Unknown\nsee x"
    val stackTrace = applyFilter(text, FilterKind.StackTrace)

    // The StackTrace kind runs only the stack-trace filter: "Exception" at 0..9 maps to the
    // EXCEPTION key, and "Unknown" yields nothing.
    val highlighter = stackTrace[0] as FilterHighlighterModel
    assertEquals(TextAttributesKeyModel("EXCEPTION") to (0 to 9), highlighter.key to (highlighter.start to highlighter.end))
    val heavy = stackTrace[1] as FilterHyperlinkModel
    // The heavy item spans the whole text and carries the followed-hyperlink key.
    assertEquals(TextAttributesKeyModel(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES.externalName) to text.length, heavy.key to heavy.end)
    assertEquals(2, stackTrace.size)
    // All adds the console filter, whose link on "see x" makes the third result.
    assertEquals(3, applyFilter(text, FilterKind.All).size)
  }
}
