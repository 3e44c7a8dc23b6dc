/*
 * Implements a popup whose content is shown by a remote frontend rather than in a local window.
 * Setters record configuration in the shared BePopupSettings, and showImpl builds a
 * BeAbstractPopup model from it and registers that model in the session's active popup map. When a
 * reflection handler is supplied, most overrides defer to the standard AbstractPopup behaviour,
 * and the handler is given the model once it is shown. Each show variant first records a position
 * context through trySetContext, where the first context set is kept, and then reaches showImpl.
 * The popup ends when its activePopups entry is removed, which terminates its lifetime and
 * cancels; dispose triggers this by setting CLOSE, cancelling and removing that entry.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Settings are mutable state shared between the setters and showImpl: values set before showing go
 * into the model built by getBeModel, while later changes reach a live model only through explicit
 * fires such as resize in setSize and pack.
 */
open class BackendBeAbstractPopup(
  val settings: BePopupSettings,
  var popupContentProvider: BePopupContentProvider,
  private val reflectionHandler: BackendBePopupReflectionHandler? = null,
) : AbstractPopup() {
  /**
   * These flags are kept here instead of relying on AbstractPopup state: isVisible feeds
   * isVisible() together with the model's binding, and isDisposed makes dispose run its body once.
   */
  private var isShown: Boolean = false
  private var isVisible: Boolean = false
  private var isDisposed: Boolean = false

  /**
   * The model created by the latest showImpl; it is null before showing and again after the
   * removal handler runs, so other methods reach it through safe calls.
   */
  private var popupModel: BeAbstractPopup? = null
  /**
   * Unique, increasing id taken from the shared counter; it is the key in activePopups and the
   * fallback window data id when the model has no dataId of its own.
   */
  private val popupId = idCounter.incrementAndGet()

  init {
    // The provider adjusts settings before any setter can run, so values passed to later setter
    // calls replace what it wrote.
    popupContentProvider.modifySettings(settings)
  }

  /**
   * Empty hook that subclasses can override.
   */
  open fun setShowHints(show: Boolean) {}

  /**
   * True whenever a reflection handler was passed; in that case most overrides call the
   * AbstractPopup implementation.
   */
  private val isOriginalWithReflection: Boolean
    get() = reflectionHandler != null

  override fun addListener(listener: JBPopupListener) {
    // Listeners are kept both by the superclass and in settings, and showImpl sends beforeShown to
    // the copy held in settings.
    super.addListener(listener)
    settings.popupListeners.add(listener)
  }

  override fun setAdText(s: String, alignment: Int) {
    // In reflection mode the text goes only to the superclass; otherwise it is stored in settings
    // and the alignment argument is not used.
    if (isOriginalWithReflection) {
      return super.setAdText(s, alignment)
    }
    settings.adText = s
    // todo adText alignment?
  }

  override fun getTitle(): CaptionPanel {
    // Builds a new caption on each call: a plain CaptionPanel when the title text is null or
    // empty, otherwise a TitlePanel with the regular and inactive variants of the title icon.
    if (isOriginalWithReflection) return super.getTitle()
    var caption: CaptionPanel = CaptionPanel()
    val text = settings.title?.text
    if (!text.isNullOrEmpty()) {
      val titlePanel = TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive)
      titlePanel.setText(text)
      caption = titlePanel
    }
    return caption
  }

  override fun setCaption(title: String) {
    // Unlike setAdText, this records the title in settings even in reflection mode. The setters
    // below follow the same pattern of a superclass call plus a settings write.
    if (isOriginalWithReflection) super.setCaption(title)
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean {
    if (isOriginalWithReflection) return super.isModalContext()
    // Outside reflection mode, modality is taken from settings and not from window state.
    return settings.isModal
  }

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    if (isOriginalWithReflection) return super.setFinalRunnable(finalRunnable)
    // The content provider holds the runnable, and the removal handler in showImpl runs it after
    // cancel.
    popupContentProvider.finalRunnable = finalRunnable
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection) super.setRequestFocus(requestFocus)
    settings.requestFocus = requestFocus
  }

  override fun setMinimumSize(size: Dimension?) {
    if (isOriginalWithReflection) super.setMinimumSize(size)
    settings.minimumSize = size
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection) super.setSpeedSearchAlwaysShown()
    settings.isSpeedSearchAlwaysShown = true
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection) super.setSpeedSearchEmptyText(text)
    settings.speedSearchEmptyText = text
  }

  override fun isVisible(): Boolean {
    // Visible only when a model exists, showImpl has finished, and the model is still bound. After
    // the removal handler clears popupModel, this returns false.
    if (isOriginalWithReflection) return super.isVisible()
    if (popupModel == null) return false
    if (!isVisible) return false
    return popupModel!!.isBound
  }

  override fun isPersistent(): Boolean {
    if (isOriginalWithReflection) return super.isPersistent()
    // Persistent only when neither a click outside nor another window opening cancels the popup.
    // For example, cancelOnClickOutside=false with cancelOnOtherWindowOpen=false gives true.
    if (settings.cancelOnClickOutside) return false
    return !settings.cancelOnOtherWindowOpen
  }

  override fun showInCenterOf(aComponent: Component) {
    if (isOriginalWithReflection) return super.showInCenterOf(aComponent)
    // Only components registered in ConverterStorage for this session can be referenced by id; for
    // any other component the superclass placement is used.
    val containerId = ConverterStorage.getComponentId(aComponent, settings.session) ?: return super.showInCenterOf(aComponent)
    // Places the popup's top-left corner at the centre of the component, with the owner anchor
    // given before the popup anchor.
    val relativePoint = BePopupRelativePoint(UIElementId(containerId.toString()), BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT)
    val context = BePopupPositionComponentContext(relativePoint)
    trySetContext(context)
    show(aComponent)
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (isOriginalWithReflection) return super.showUnderneathOf(aComponent)
    val containerId = ConverterStorage.getComponentId(aComponent, settings.session) ?: return super.showUnderneathOf(aComponent, useAlignment)
    // Places the popup's top-left at the component's bottom-left, so the popup sits directly
    // beneath it.
    val relativePoint = BePopupRelativePoint(UIElementId(containerId.toString()), BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT)
    val context = BePopupPositionComponentContext(relativePoint)
    trySetContext(context)
    show(aComponent)
  }

  override fun show(point: RelativePoint) {
    if (isOriginalWithReflection) return super.show(point)
    // The explicit preferred size is used when one is set, otherwise the current size. The size is
    // passed with the point to derive a context; when none is derived, the popup is still shown
    // with any context recorded earlier.
    val size = if (content.isPreferredSizeSet) content.preferredSize else content.size
    val context = BeBackendContextProvider.getPointContext(settings.session, point, size)
    if (context != null)
      trySetContext(context)
    show(point.component)
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    if (isOriginalWithReflection) return super.showInBestPositionFor(dataContext)
    val activeComponent = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    // A context component that is not the popup's own content and is under direct transfer is
    // placed by the standard best-location guess, which re-enters show(RelativePoint).
    if (activeComponent != null && activeComponent != content && activeComponent.isUnderDirectTransfer) {
      return show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext))
    }
    // Otherwise the frontend resolves the position from its own data context, and the context
    // component becomes the owner.
    trySetContext(BePopupPositionDataContextContext())
    return showImpl(activeComponent)
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection) return super.showInBestPositionFor(editor)
    // The frontend addresses an editor only by its text control id, so without one the popup is
    // not shown at all.
    val documentControlId = editor.textControlId ?: return

    // An anchor position stored on the editor takes priority. It is converted from visual to
    // logical coordinates and sent as line, column and leansForward; without it, only the editor
    // id is sent.
    val caret = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
    if (caret == null) {
      trySetContext(BePopupPositionEditorContext(documentControlId))
      return show(editor.contentComponent)
    }

    val position = editor.visualToLogicalPosition(caret)
    val item = BeEditorAnchor(position.line, position.column, position.leansForward)
    val context = BePopupPositionEditorAnchorContext(item, documentControlId)
    trySetContext(context)
    return show(editor.contentComponent)
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection) return super.showInScreenCoordinates(owner, point)
    // The screen coordinates are passed through unchanged.
    trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
    return show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection) return super.showInFocusCenter()
    // Focus-centred placement is left to the frontend, and the component focused in the project's
    // window is the owner.
    trySetContext(BePopupPositionFocusContext())
    return showImpl(WindowManager.getInstance().getFocusedComponent(project))
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection) super.showImpl(showOptions)
    val options = showOptions.build()
    val ownerId = ConverterStorage.getComponentId(options.owner, settings.session)
    // When the owner is not registered or no owner anchor is given, the raw screen point from the
    // built options is used instead.
    if (ownerId == null || options.ownerAnchor == null) {
      trySetContext(BePopupPositionScreenPointContext(options.screenX, options.screenY))
      return show(options.owner)
    }
    // The check above guarantees that ownerAnchor is non-null here, and both anchors are mapped to
    // BeComponentAnchor.
    val item = BePopupRelativePoint(UIElementId(ownerId.toString()), options.ownerAnchor!!.toBeComponentAnchor(), options.popupAnchor.toBeComponentAnchor())
    trySetContext(BePopupPositionComponentContext(item))
    return show(options.owner)
  }

  /**
   * Component-based show calls converge on showImpl.
   */
  override fun show(owner: Component) = showImpl(owner)

  /**
   * Order matters here. Listeners get beforeShown first. Then settings.owner is set and the model
   * is built from settings, including the context, under a fresh lifetime. Only after that is the
   * model registered, handed to the reflection handler and fired.
   */
  internal fun showImpl(owner: Component?) {
    val stringKey = 44713296472028L.toInt()
    settings.popupListeners.forEach { it?.beforeShown(LightweightWindowEvent(this)) }
    // Nested under the eternal lifetime, so within this code it ends only when the removal handler
    // below terminates it.
    val lifetime = Lifetime.Eternal.createNested()
    settings.owner = owner
    val popupModel = settings.getBeModel(lifetime, this, popupContentProvider)
    this.popupModel = popupModel
    // Marks the content with a client property whose key comes from the packed string table.
    content.putClientProperty(decodeString(-1608028560, 1608046805, stringKey), true)

    // Captured before any callbacks are registered, so protocol pumping and the removal handler
    // both run under the modality of the show call.
    val modality = ModalityState.current()
    val session = settings.session
    // For local sessions, protocol registration is skipped and only the common steps after this
    // block run.
    if (!session.isLocal) {
      val popupHost = BackendPopupModelHost.getInstance(session)
      val uiModel = popupHost.uiModel
      // Only a focusable popup shown to the controller gets a backing window stored against the
      // model. That window is looked up by data id and disposed once the model's result becomes
      // CLOSE.
      if (settings.focusable && session.isController) {
        ConverterStorage.getInstance(session)
          .storeComponent(BackendPopupWindow(ComponentUtil.getWindow(owner)), popupModel, lifetime)
        popupModel.result.advise(lifetime) { result ->
          if (result == DialogResult.CLOSE) {
            // the frontend may have assigned its own data id to the popup window
            val windowId = this.popupModel!!.dataId.valueOrNull ?: popupId
            getPopupWindow(windowId, session)?.dispose()
          }
        }
      }

      Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
        decodeString(-1608028555, 1608049769, stringKey) + popupId + decodeString(-1608028556, 1608042842, stringKey) + session.clientId)
      // Lets protocol messages for this model be processed while the captured modality is active.
      PermittedModalityProtocolEntities.getInstance().setModalityForPumping(lifetime, popupModel, modality)
      // Registers the model under popupId. The handler below fires when that key is removed, for
      // example by dispose.
      uiModel.activePopups[popupId] = popupModel
      uiModel.activePopups.adviseRemoveItem(lifetime, popupId, modality) {
        val removeKey = 27007261743821L.toInt()
        Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
          decodeString(507401041, 507393117, removeKey) + popupId + decodeString(507401046, 507411063, removeKey) + session.clientId)
        // Copies settings.ok into the popup state and clears popupModel so that isVisible reports
        // false. The lifetime is then terminated, the popup is cancelled and the final runnable is
        // run, all inside the UI interaction marker.
        setOk(settings.ok)
        this.popupModel = null
        BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
            decodeString(184469731, -184478115, 105347142287737L.toInt()) + session.clientId)
          lifetime.terminate()
          cancel()
          popupContentProvider.finalRunnable?.run()
        }
      }
    }

    // beforeShow runs only when the session is the controller.
    if (session.isController) beforeShow()

    if (isOriginalWithReflection) {
      // The handler receives the model after protocol registration and before loaded and resize
      // are fired.
      reflectionHandler?.reflectedPopupWasShown(this, popupModel)
    }

    // Firing loaded is followed by a resize to the default size.
    popupModel.loaded.fire()
    popupModel.resize.fire(BeControlSizes.getDefaultSize())
    // The content is flagged as showing and given the owner as its foster parent, and the popup is
    // stored on the root pane of any JWindow ancestor.
    UIUtil.markAsShowing(content, true)
    UIUtil.setFosterParent(content, owner)
    (SwingUtilities.getWindowAncestor(component) as? JWindow)?.rootPane?.putClientProperty(decodeString(-1608028549, -1608049708, stringKey), this)
    isShown = true
    isVisible = true
  }

  /**
   * Converts an AWT size into a custom protocol size with the same width and height.
   */
  private fun Dimension.toBeControlSize(): BeControlSize = BeControlSizeCustom(width, height)

  override fun canShow(): Boolean {
    // Outside reflection mode, showing is always allowed, even when the popup is already shown.
    if (!isOriginalWithReflection) return true
    return super.canShow()
  }

  override fun getContent(): JComponent {
    // Outside reflection mode, the provider's initial content serves as the popup content.
    if (!isOriginalWithReflection) return popupContentProvider.initialContent
    return super.getContent()
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection) super.showCenteredInCurrentWindow(project)
    // Positions the popup relative to the project's active window, identified by its rd project
    // id.
    trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))
    showImpl(AbstractPopup.getCurrentWindow(project))
  }


  private fun trySetContext(popupContext: BePopupPositionContext) {
    // the first position set for the popup wins
    if (settings.context != null) return
    settings.context = popupContext
  }

  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection) super.setSize(size)
    // The size is always stored, but a resize is fired to the live model only for Lux content
    // providers.
    settings.size = size

    if (popupContentProvider !is BeLuxPopupContentProvider) return
    popupModel?.resize?.fire(settings.size?.toBeControlSize() ?: BeControlSizes.getDefaultSize())
  }


  override fun getSize(): Dimension {
    // The size is taken first from settings, then from the superclass, then from the initial
    // content's preferred size.
    return settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize
  }

  override fun cancel(e: InputEvent?) {
    // Sets CANCEL on the model before the base cancel runs, and notifies the stacking dispatcher
    // only when an application instance exists.
    popupModel?.result?.set(DialogResult.CANCEL)

    if (ApplicationManager.getApplication() != null) {
      StackingPopupDispatcher.getInstance().onPopupHidden(this)
    }

    super.cancel(e)
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    // Without reflection there is no local geometry, so the origin is returned.
    if (!isOriginalWithReflection) return Point()
    return super.getBestPositionFor(dataContext)
  }

  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection) super.pack(width, height)
    // Asks the frontend to resize to the default size; the width and height flags are used only by
    // the superclass.
    popupModel?.resize?.fire(BeControlSizes.getDefaultSize())
  }

  override fun dispose() {
    // After the first call this returns at once. Setting CLOSE triggers the result listener from
    // showImpl, which disposes the backing window, and cancel then sets CANCEL.
    if (isDisposed) return
    popupModel?.result?.set(DialogResult.CLOSE)
    cancel(null)

    isDisposed = true
    UIUtil.markAsShowing(content, false)

    isShown = false
    isVisible = false

    val session = settings.session
    // Removing the entry triggers the removal handler that showImpl registered for non-local
    // sessions. The removal is skipped when the session is already disposed.
    if (session.isRemote) {
      if (!session.isDisposed) {
        val uiModel = BackendPopupModelHost.getInstance(session).uiModel
        uiModel.activePopups.remove(popupId)
      }
    }

    super.dispose()
  }

  override fun isDisposed(): Boolean {
    // Outside reflection mode, this reports the local flag set by dispose.
    if (isOriginalWithReflection) return super.isDisposed()
    return isDisposed
  }

  override fun moveToFitScreen() {
    // Outside reflection mode there is no local window to move.
    if (!isOriginalWithReflection) return
    super.moveToFitScreen()
  }

  override fun isFocused(): Boolean {
    // Outside reflection mode, the popup never reports focus locally.
    if (!isOriginalWithReflection) return false

    return super.isFocused()
  }

  override fun removeListener(listener: JBPopupListener) {
    // Mirrors addListener, so both listener collections stay in step.
    super.removeListener(listener)
    settings.popupListeners.remove(listener)
  }

  override fun isNativePopup(): Boolean {
    // Outside reflection mode, the popup never reports itself as native.
    if (!isOriginalWithReflection) return false
    return super.isNativePopup()
  }

  /**
   * Shared by all instances: the id counter and the packed string tables that supply property keys
   * and trace text.
   */
  companion object {
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(38)

    /**
     * Starts at 0, so the first popup gets id 1.
     */
    private val idCounter = AtomicInteger()

    /**
     * Looks up a component registered under the given data id, such as the BackendPopupWindow
     * stored in showImpl, and returns it only if it is a Window.
     */
    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      return ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId) as? Window
    }

    // Splits the two packed blobs into length-prefixed chunks and unmasks each chunk
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      var count = 0
      var blob = ""
      var key = 122
      var chunkLength = 8
      var position = -1
      var secondBlob = false
      while (true) {
        if (blob.isEmpty()) break
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor chunkMask(index % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        blob = ""
        key = 22
        chunkLength = 13
        position = -1
      }
      return strings
    }

    private fun chunkMask(slot: Int): Int = when (slot) {
      0 -> 25
      1 -> 111
      2 -> 22
      3 -> 26
      4 -> 70
      5 -> 101
      else -> 92
    }

    // Resolves an entry of the packed string table, caching the result
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The table index is the low 16 bits of selector xor key xor a fixed constant, and it must
      // fall within the 38 entries of both tables.
      val index = (selector xor key xor 0x49bf) and 0xffff
      decodedStrings[index]?.let { return it }
      // A missing encoded entry yields an empty string, which is not cached.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys, each updated from the character just
      // restored. Each character therefore depends on all earlier characters of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    private fun substitution(value: Int): Int = when (value) {
      0 -> 79; 1 -> 100; 2 -> 7; 3 -> 144; 4 -> 9; 5 -> 21; 6 -> 200; 7 -> 198; 8 -> 67; 9 -> 103
      10 -> 217; 11 -> 123; 12 -> 223; 13 -> 82; 14 -> 135; 15 -> 68; 16 -> 215; 17 -> 83; 18 -> 150; 19 -> 43
      20 -> 69; 21 -> 238; 22 -> 40; 23 -> 140; 24 -> 129; 25 -> 3; 26 -> 72; 27 -> 251; 28 -> 105; 29 -> 10
      30 -> 136; 31 -> 255; 32 -> 170; 33 -> 87; 34 -> 226; 35 -> 173; 36 -> 244; 37 -> 86; 38 -> 13; 39 -> 1
      40 -> 133; 41 -> 231; 42 -> 172; 43 -> 14; 44 -> 74; 45 -> 27; 46 -> 28; 47 -> 58; 48 -> 216; 49 -> 90
      50 -> 116; 51 -> 196; 52 -> 157; 53 -> 171; 54 -> 181; 55 -> 235; 56 -> 169; 57 -> 149; 58 -> 254; 59 -> 66
      60 -> 151; 61 -> 41; 62 -> 225; 63 -> 175; 64 -> 245; 65 -> 45; 66 -> 126; 67 -> 124; 68 -> 212; 69 -> 42
      70 -> 26; 71 -> 17; 72 -> 228; 73 -> 5; 74 -> 73; 75 -> 96; 76 -> 177; 77 -> 76; 78 -> 154; 79 -> 193
      80 -> 122; 81 -> 16; 82 -> 219; 83 -> 29; 84 -> 127; 85 -> 11; 86 -> 120; 87 -> 80; 88 -> 118; 89 -> 93
      90 -> 247; 91 -> 248; 92 -> 230; 93 -> 31; 94 -> 60; 95 -> 213; 96 -> 139; 97 -> 234; 98 -> 146; 99 -> 187
      100 -> 239; 101 -> 125; 102 -> 94; 103 -> 70; 104 -> 174; 105 -> 197; 106 -> 166; 107 -> 252; 108 -> 51; 109 -> 62
      110 -> 204; 111 -> 148; 112 -> 222; 113 -> 23; 114 -> 119; 115 -> 117; 116 -> 232; 117 -> 22; 118 -> 32; 119 -> 184
      120 -> 253; 121 -> 95; 122 -> 168; 123 -> 110; 124 -> 36; 125 -> 229; 126 -> 191; 127 -> 176; 128 -> 39; 129 -> 2
      130 -> 30; 131 -> 227; 132 -> 145; 133 -> 142; 134 -> 141; 135 -> 85; 136 -> 132; 137 -> 162; 138 -> 0; 139 -> 192
      140 -> 237; 141 -> 98; 142 -> 189; 143 -> 106; 144 -> 56; 145 -> 152; 146 -> 159; 147 -> 107; 148 -> 208; 149 -> 48
      150 -> 77; 151 -> 61; 152 -> 194; 153 -> 131; 154 -> 163; 155 -> 243; 156 -> 246; 157 -> 210; 158 -> 25; 159 -> 18
      160 -> 6; 161 -> 178; 162 -> 63; 163 -> 46; 164 -> 165; 165 -> 52; 166 -> 138; 167 -> 50; 168 -> 15; 169 -> 206
      170 -> 33; 171 -> 75; 172 -> 12; 173 -> 91; 174 -> 55; 175 -> 195; 176 -> 8; 177 -> 153; 178 -> 108; 179 -> 190
      180 -> 201; 181 -> 205; 182 -> 241; 183 -> 47; 184 -> 121; 185 -> 59; 186 -> 209; 187 -> 20; 188 -> 81; 189 -> 97
      190 -> 224; 191 -> 109; 192 -> 35; 193 -> 137; 194 -> 24; 195 -> 44; 196 -> 186; 197 -> 111; 198 -> 158; 199 -> 104
      200 -> 113; 201 -> 188; 202 -> 161; 203 -> 250; 204 -> 34; 205 -> 134; 206 -> 4; 207 -> 199; 208 -> 112; 209 -> 183
      210 -> 160; 211 -> 54; 212 -> 57; 213 -> 218; 214 -> 37; 215 -> 88; 216 -> 64; 217 -> 101; 218 -> 242; 219 -> 180
      220 -> 143; 221 -> 185; 222 -> 164; 223 -> 78; 224 -> 49; 225 -> 207; 226 -> 89; 227 -> 211; 228 -> 220; 229 -> 38
      230 -> 202; 231 -> 156; 232 -> 115; 233 -> 249; 234 -> 155; 235 -> 65; 236 -> 130; 237 -> 128; 238 -> 167; 239 -> 182
      240 -> 102; 241 -> 53; 242 -> 114; 243 -> 147; 244 -> 240; 245 -> 214; 246 -> 233; 247 -> 221; 248 -> 19; 249 -> 92
      250 -> 179; 251 -> 203; 252 -> 84; 253 -> 71; 254 -> 236
      else -> 99
    }
  }
}
