/*
 * Collects a popup's settings through setters, most of which change state private to this class.
 * getBeModel turns them into the options the client's popup model needs. It converts the footer
 * and toolbar components, builds the options, then hands them with these settings to the content
 * provider. The provider makes the model and may update settings such as ok.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupOptions
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

/** What a popup for [session]'s client is like; [getBeModel] puts it, with the popup's content, into the model that the client shows. */
class BePopupSettings(val session: ClientAppSession) {
    class TitleIcon(val regular: Icon? = null, val inactive: Icon? = null)

    /**
     * A copy-on-write list lets listeners be added or removed while another thread, or a listener
     * itself, walks the list.
     */
    val popupListeners: MutableList<JBPopupListener?> = CopyOnWriteArrayList()
    var title: BeControl? = null
    val titleIcon = TitleIcon()
    var context: BePopupPositionContext? = null
    var owner: Component? = null
    var size: Dimension? = null
    var focusable = false
    /**
     * Set to true by the list content provider when the client closes its popup with OK.
     */
    var ok = false
    var isSpeedSearchAlwaysShown = false
    var speedSearchEmptyText: String? = null

    /**
     * The setter gets another JVM name because setAdText(String?) below would otherwise clash with
     * the generated setter. The same holds for requestFocus and minimumSize.
     */
    @set:JvmName("assignAdText")
    var adText: String? = null

    @set:JvmName("assignRequestFocus")
    var requestFocus = true

    @set:JvmName("assignMinimumSize")
    var minimumSize: Dimension? = null

    /**
     * These three properties can change from outside only through their set functions. The private
     * fields below reach the model only through getBeModel.
     */
    var isModal = false
        private set
    var cancelOnClickOutside = true
        private set
    var cancelOnOtherWindowOpen = false
        private set
    private var cancelOnWindowDeactivation = true
    private var cancelKeyEnabled = true
    private var cancelCallback: Computable<Boolean>? = null
    private var resizable = false
    private var movable = false
    private var dimensionServiceKey: String? = null
    private var useKeyForXYLocation = false
    private var pinCallback: Processor<in JBPopup>? = null
    private var footer: JComponent? = null
    private var leftToolbarComponent: Component? = null
    private var rightToolbarComponent: ActiveComponent? = null

    fun setTitle(title: String?) {
        this.title = title?.let { label(it) }
    }

    fun setAdText(text: String?) {
        adText = text
    }

    fun setRequestFocus(requestFocus: Boolean) {
        this.requestFocus = requestFocus
    }

    fun setMinimumSize(size: Dimension?) {
        minimumSize = size
    }

    fun setModal(modal: Boolean) {
        isModal = modal
    }

    fun setCancelOnClickOutside(cancel: Boolean) {
        cancelOnClickOutside = cancel
    }

    fun setCancelOnOtherWindowOpen(cancel: Boolean) {
        cancelOnOtherWindowOpen = cancel
    }

    fun setCancelOnWindowDeactivation(cancel: Boolean) {
        cancelOnWindowDeactivation = cancel
    }

    fun setCancelKeyEnabled(enabled: Boolean) {
        cancelKeyEnabled = enabled
    }

    fun setCancelCallback(callback: Computable<Boolean>?) {
        cancelCallback = callback
    }

    fun setResizable(resizable: Boolean) {
        this.resizable = resizable
    }

    fun setMovable(movable: Boolean) {
        this.movable = movable
    }

    fun setDimensionServiceKey(key: String?) {
        dimensionServiceKey = key
    }

    fun setUseKeyForXYLocation(use: Boolean) {
        useKeyForXYLocation = use
    }

    fun setPinCallback(callback: Processor<in JBPopup>?) {
        pinCallback = callback
    }

    fun setFooter(footer: JComponent) {
        this.footer = footer
    }

    fun setLeftToolbarComponent(component: Component?) {
        leftToolbarComponent = component
    }

    fun setRightToolbarComponent(component: ActiveComponent) {
        rightToolbarComponent = component
    }

    fun getBeModel(lifetime: Lifetime, popup: BackendBeAbstractPopup, contentProvider: BePopupContentProvider): BeAbstractPopup {
        val trackOptions = TrackOptions(session, conversionContext = BeConversionContext.POPUP)
        // Null components stay null. Each other component is converted with POPUP tracking and
        // lives as long as [lifetime].
        fun Component?.control() = this?.toBeModel(trackOptions, lifetime)
        // For example, a 400 by 300 dimension becomes BeControlSizeCustom(400, 300).
        fun Dimension.control() = BeControlSizeCustom(width, height)
        // The arguments are positional and many are Booleans, so their order must match
        // BePopupOptions exactly, or values swap without a compile error. The size sent is the
        // popup's own, not [size]. The pin callback is sent only as whether one is set.
        val options = BePopupOptions(
            title?.text, adText, popup.size.control(), minimumSize?.control(), context,
            requestFocus, focusable, isModal, resizable, movable,
            cancelOnClickOutside, cancelOnOtherWindowOpen, cancelOnWindowDeactivation, cancelKeyEnabled,
            isSpeedSearchAlwaysShown, speedSearchEmptyText, dimensionServiceKey, useKeyForXYLocation,
            pinCallback != null, footer.control(), leftToolbarComponent.control(), rightToolbarComponent?.component.control(),
        )
        // The provider gets these settings too, so its callbacks can set ok on them.
        return contentProvider.createModel(lifetime, this, options)
    }
}
