/*
 * Implements a server-side tool window that exposes the platform ToolWindowEx interface for one
 * client project session. Visibility, anchor, stripe title and split mode are read from the
 * BeToolWindow model. Show, hide, activate and remove are forwarded to the project's
 * BackendServerToolWindowManager under the session's client id. Content and header live in a
 * BackendContentManager and a BackendToolwindowHeaderDecorator created with the window. An
 * optional ToolWindowFactory drives setup in two one-shot steps: init() sets availability and
 * starts the factory, and createContentIfNeeded() fills content on first access to the content
 * manager.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import kotlinx.coroutines.launch
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

/**
 * The lifetime supplies the coroutine scope for the factory's manage job. With a null factory,
 * init and content creation only set their flags.
 */
class BackendToolWindow(
    private val _id: String,
    val session: ClientProjectSession,
    private val _model: BeToolWindow,
    private val toolWindowFactory: ToolWindowFactory?,
    private val lifetime: Lifetime
) : ToolWindowEx {
    /**
     * Owned by this window: isDisposed reports its state, and both the content manager and the
     * factory's manage job are bound to it.
     */
    private val _disposable: Disposable = Disposer.newDisposable()
    private val _contentManager = BackendContentManager(this)
    private val _decorator = BackendToolwindowHeaderDecorator(this)

    init {
        Disposer.register(_disposable, _contentManager)
        // Runs during construction: component reads _contentManager.component, which works only
        // because _contentManager is declared and initialized above this block; declared below, it
        // would still be null here.
        _decorator.add(component)
    }
    
    /**
     * Looked up on every access rather than cached; the cast throws ClassCastException if the
     * project's manager is another implementation.
     */
    private val toolWindowManager: BackendServerToolWindowManager
        get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

    override fun getId(): String = _id

    override fun getDisposable(): Disposable = _disposable

    override fun getProject(): Project = session.project

    override fun isDisposed(): Boolean = Disposer.isDisposed(_disposable)

    private var _available = true

    override fun getComponent(): JComponent = _contentManager.component

    /**
     * Reading the manager through this getter triggers the factory's content creation once.
     * getContentManagerIfCreated avoids that side effect and returns null until creation has
     * happened.
     */
    override fun getContentManager(): ContentManager {
        createContentIfNeeded()
        return _contentManager
    }

    override fun getContentManagerIfCreated(): ContentManager? = _contentManager.takeIf {
        _contentCreated
    }

    override fun getDecorator(): InternalDecorator = _decorator

    /**
     * Built fresh on each call from the current icon and gear actions, so later setIcon or
     * setAdditionalGearActions calls are reflected.
     */
    override fun getDecoration(): ToolWindowEx.ToolWindowDecoration =
        ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)

    private var additionalGearActions: ActionGroup? = null
    internal var titleActions: List<AnAction>? = null
    
    /**
     * Goes through contentManager, so it may create content first; the cast throws if the
     * component does not implement ComponentWithEmptyText.
     */
    override fun getEmptyText(): StatusText? {
        return (contentManager.component as ComponentWithEmptyText).emptyText 
    }

    override fun getAnchor(): ToolWindowAnchor = _model.position.toIdeaAnchor()

    /**
     * Empty body: the anchor comes only from the model, and the runnable is not run.
     */
    override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
    }

    override fun canCloseContents(): Boolean =
        _model.canCloseContents
    
    override fun isSplitMode(): Boolean =
        _model.sideTool
    
    override fun setSplitMode(split: Boolean, runnable: Runnable?) {
    }
    
    override fun getReady(requestor: Any): ActionCallback = ActionCallback.DONE

    /**
     * A missing state value counts as Hidden, so the window is invisible until the model reports
     * some other state.
     */
    override fun isVisible(): Boolean = _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden

    /**
     * Short-circuits: a hidden window is reported inactive without consulting the manager.
     */
    override fun isActive(): Boolean = isVisible && ClientId.withClientId(session.clientId) {
        toolWindowManager.isActiveToolWindow(id)
    }

    override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.activateToolWindow(id, runnable, autoFocusContents)
        }
    }

    /**
     * The runnable is not chained to completion of the show; it is queued with invokeLater after
     * the manager call returns.
     */
    override fun show(runnable: Runnable?) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.showToolWindow(id)
        }

        callLater(runnable)
    }

    override fun hide(runnable: Runnable?) {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.hideToolWindow(id, false)
        }

        callLater(runnable)
    }

    override fun remove() {
        ClientId.withClientId(session.clientId) {
            toolWindowManager.unregisterToolWindow(id)
        }
    }

    override fun isAutoHide(): Boolean {
        return false
    }

    override fun setAutoHide(value: Boolean) {
    }

    override fun getType(): ToolWindowType {
        return ToolWindowType.DOCKED
    }

    override fun setType(type: ToolWindowType, runnable: Runnable?) {
    }

    override fun getInternalType(): ToolWindowType {
        return ToolWindowType.DOCKED
    }

    private var _icon: Icon? = null
    override fun getIcon(): Icon? = _icon

    private var _iconModel: IconModel? = null

    /**
     * A different icon clears the cached model so that iconModel rebuilds it on its next read.
     */
    override fun setIcon(icon: Icon) {
        if (icon == _icon) return

        _icon = icon

        _iconModel = null
    }

    /**
     * Converted from _icon on first read and cached, and stays null while no icon is set. For
     * example, after setIcon(a), a read converts a; setIcon(b) drops that model, and the next read
     * converts b.
     */
    val iconModel: IconModel?
        get() {
            if (_iconModel != null) return _iconModel

            // the model is built lazily from the current icon
            if (_icon != null) {
                _iconModel = _icon?.toModel()
            }
            
            return _iconModel
        }

    /**
     * Uses the selected content's display name, so reading the title may trigger content creation
     * via contentManager.
     */
    override fun getTitle(): String? {
        return contentManager.selectedContent?.displayName
    }

    override fun setTitle(title: String?) {
        
    }

    override fun getStripeTitle(): String = _model.title.text.value

    /**
     * The supplier reads stripeTitle on each call, so it follows later changes to the model title.
     */
    override fun getStripeTitleProvider(): Supplier<String> = Supplier { stripeTitle }

    override fun setStripeTitle(title: String) {
        
    }

    override fun setStripeTitleProvider(title: Supplier<String?>) {
        
    }

    override fun isAvailable(): Boolean = _available

    override fun setAvailable(value: Boolean) {
        setAvailable(value, null)
    }

    /**
     * Only a change to unavailable hides the window; becoming available does not show it. The
     * runnable is queued whether or not the value changed.
     */
    override fun setAvailable(value: Boolean, runnable: Runnable?) {
        if (_available != value) {
            _available = value
            
            if (!value) {
                toolWindowManager.hideToolWindow(id, false)
            }
        }

        callLater(runnable)
    }

    override fun setContentUiType(type: ToolWindowContentUiType, runnable: java.lang.Runnable?) {
        
    }

    override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
        
    }

    override fun getContentUiType(): ToolWindowContentUiType = ToolWindowContentUiType.TABBED

    override fun installWatcher(contentManager: ContentManager) {
        ContentManagerWatcher.watchContentManager(this, contentManager)
    }

    override fun addContentManagerListener(listener: ContentManagerListener) {
        _contentManager.addContentManagerListener(listener)
    }

    override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
        
    }

    override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
        
    }

    override fun isShowStripeButton(): Boolean {
        // Defers to the host tool window when the manager has one for this id; otherwise the
        // stripe button counts as shown.
        return toolWindowManager.getHostToolWindow(id)?.isShowStripeButton ?: true
    }

    override fun setShowStripeButton(value: Boolean) {
        
    }

    override fun showContentPopup(inputEvent: InputEvent) {
        
    }

    override fun setTitleActions(actions: MutableList<out AnAction>) {
        this.titleActions = actions
    }

    override fun stretchWidth(value: Int) {}

    override fun stretchHeight(value: Int) {}

    private var _initialized = false
    private var _contentCreated = false
    
    override fun setAdditionalGearActions(actionGroup: ActionGroup?) {
        additionalGearActions = actionGroup
    }

    internal val westActionGroup = DefaultActionGroup()
    
    /**
     * Replaces rather than appends: the group is cleared before the new actions are added.
     */
    override fun setTabActions(vararg actions: AnAction?) {
        westActionGroup.removeAll()
        westActionGroup.addAll(*actions)
    }

    override fun setTabDoubleClickActions(actions: MutableList<out AnAction>) {
        
    }

    /**
     * Runs at most once per instance, and the flag is set before any factory call, so a throwing
     * factory is not retried. Availability is set before factory.init. The manage coroutine runs
     * in the lifetime's scope with the client id as context and is cancelled when this window's
     * disposable is disposed.
     */
    internal fun init() {
        if (_initialized) return
        _initialized = true
        
        toolWindowFactory?.let { toolWindowFactory ->
            ClientId.withClientId(session.clientId) {
                setAvailable(toolWindowFactory.shouldBeAvailable(project))

                toolWindowFactory.init(this)
                
                val job = lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
                    toolWindowFactory.manage(this@BackendToolWindow, toolWindowManager)
                }
                
                job.cancelOnDispose(disposable)
            }
        }
    }

    /**
     * The flag is set before the factory call, so a getContentManager call made from inside
     * createToolWindowContent returns the manager without recursing.
     */
    internal fun createContentIfNeeded() {
        if (_contentCreated) return
        _contentCreated = true

        toolWindowFactory?.let { toolWindowFactory ->
            ClientId.withClientId(session.clientId) {
                toolWindowFactory.createToolWindowContent(project, this@BackendToolWindow)
            }
        }
    }

    /**
     * Null runnables are ignored; any other runnable runs later through the application's
     * invokeLater, never synchronously inside the calling method.
     */
    private fun callLater(runnable: Runnable?) {
        runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
    }
}
