/*
 * Shows a balloon by turning its Swing content into a BeBalloon model and putting it into the
 * session's shared balloon map under a per-instance id, instead of painting anything locally.
 * show() checks several early-return cases, notifies listeners, converts the content under a
 * nested lifetime, derives a position context from the tracker, subscribes to the close signals
 * and only then publishes the model. Closing can start from hide(), dispose(), the model's
 * hideWithResult signal or removal of this id from the map, and every path runs through
 * hideAndDispose, which acts only while the lifetime is alive. Trace messages come from an encoded
 * pool that the companion decodes lazily and caches.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * The settings supply both the content component that is converted into the model and the balloon
 * options sent with it.
 */
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {

    /**
     * Shared by all instances: the id counter, the logger and the decoding tables used for trace
     * text.
     */
    companion object {
        // Per-entry starting offsets, selected by the first char of an encoded entry
        private val ENTRY_SHIFTS = intArrayOf(
            209, 204, 165, 214, 75, 130, 28, 195, 174, 95,
            27, 235, 119, 200, 189, 237, 187, 33, 138, 173,
            71, 255, 108, 246, 42, 139, 226, 61, 91, 247,
            188, 45, 145, 164, 157, 217, 46, 65, 150, 148,
            155, 80, 86, 254, 224, 223, 220, 84, 9, 98,
            170, 216, 167, 50, 172, 147, 89, 250, 14, 103,
            15, 67, 118, 151, 212, 1, 10, 129, 117, 128,
            190, 121, 125, 140, 60, 44, 35, 222, 106, 105,
            97, 66, 253, 38, 199, 228, 249, 54, 208, 133,
            171, 107, 90, 135, 11, 78, 177, 215, 181, 59,
            144, 20, 22, 127, 233, 111, 236, 120, 175, 182,
            92, 3, 23, 230, 202, 232, 152, 6, 73, 141,
            143, 82, 158, 57, 207, 203, 55, 243, 248, 101,
            41, 213, 131, 178, 5, 69, 30, 153, 17, 201,
            239, 109, 137, 4, 126, 210, 132, 122, 39, 166,
            114, 194, 29, 186, 36, 8, 211, 149, 32, 18,
            163, 53, 162, 113, 64, 40, 142, 180, 116, 184,
            56, 205, 76, 94, 0, 251, 154, 169, 37, 123,
            229, 2, 48, 100, 179, 218, 156, 185, 26, 93,
            168, 206, 198, 191, 112, 244, 34, 240, 81, 192,
            159, 161, 83, 102, 96, 25, 52, 74, 13, 63,
            99, 62, 136, 241, 79, 68, 43, 252, 242, 225,
            234, 7, 231, 134, 104, 49, 51, 124, 72, 47,
            110, 219, 176, 193, 58, 19, 183, 70, 221, 24,
            31, 12, 16, 77, 160, 196, 238, 85, 21, 115,
            87, 146, 245, 88, 227, 197,
        )

        /**
         * Cycled by character position within each entry (index modulo 7) and combined with the
         * mask passed for the segment.
         */
        private val POOL_MASKS = intArrayOf(37, 110, 64, 107, 109, 23, 18)

        // Log messages are kept encoded: the pool is unpacked once, entries are decoded on first use
        private val pool: Array<String> = decodePool()
        /**
         * One lazily filled slot per pool entry; decrypt writes a slot the first time it is asked
         * for it.
         */
        private val cache = arrayOfNulls<String>(31)

        private val logger = Logger.getInstance(RdBalloon::class.java)
        /**
         * incrementAndGet gives each instance its own id, starting at 1, which serves as its key
         * in the shared balloon map.
         */
        private val idCounter = AtomicInteger()

        /**
         * Both segments append to the same list in order, so entries from the second segment get
         * indices after those of the first.
         */
        private fun decodePool(): Array<String> {
            val strings = ArrayList<String>(31)
            decodeSegment("", 7, 88, strings)
            decodeSegment("", 28, 28, strings)
            return strings.toTypedArray()
        }

        // Every entry after the first is preceded by a char holding its length
        private fun decodeSegment(packed: String, firstLength: Int, mask: Int, out: MutableList<String>) {
            // An empty packed string adds no entries to the list.
            if (packed.isEmpty()) return
            var length = firstLength
            var start = 0
            while (true) {
                val chars = packed.substring(start, start + length).toCharArray()
                for (i in chars.indices) {
                    // The position index restarts at 0 for every entry, so the POOL_MASKS cycle is
                    // aligned with the start of each entry.
                    chars[i] = (chars[i].code xor (mask xor POOL_MASKS[i % 7])).toChar()
                }
                // Interned so identical decoded entries share one String instance.
                out.add(String(chars).intern())
                start += length
                // The loop reads a following length character only while data remains, so it stops
                // once start reaches the end.
                if (start >= packed.length) {
                    break
                }
                length = packed[start].code
                start++
            }
        }

        /**
         * Maps index and key to a slot with XOR and a 16-bit mask, then decodes that pool entry
         * once. The seed XOR key supplies two starting bytes, one for even and one for odd
         * positions, each reduced by a per-entry shift looked up from the low byte of the entry's
         * first character.
         */
        private fun decrypt(index: Int, seed: Int, key: Int): String {
            val slot = (index xor key xor 0x2d66) and 0xffff
            if (cache[slot] == null) {
                // A slot with no pool entry returns an empty string and leaves the cache slot
                // unset.
                val chars = (pool.getOrNull(slot) ?: return "").toCharArray()
                val shift = ENTRY_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                var even = (mixed and 0xff) - shift
                // Wraps the difference back into 0..255; for example, a low byte of 10 with a
                // shift of 20 gives -10, which becomes 246.
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // The running byte is rotated right by 3 within 8 bits (0x01 becomes 0x20)
                        // and then XORed with the just-decoded character, so each output depends
                        // on the earlier outputs of the same parity.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                cache[slot] = String(chars).intern()
            }
            return cache[slot]!!
        }
    }

    /**
     * The session-wide map of balloon models: this instance inserts its model under balloonRdMapId
     * and watches for that entry's removal.
     */
    private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons

    /**
     * Nested in the popup model host's lifetime. Terminating it ends the subscriptions made in
     * show and the model conversion of the content, and its liveness is what isDisposed,
     * wasFadedOut and the hideAndDispose guard check.
     */
    private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
    private val lifetime = lifetimeDefinition.lifetime

    private val balloonRdMapId = idCounter.incrementAndGet()
    /**
     * Stays null until show builds the model, so revalidate does nothing before then.
     */
    private var balloonBeModel: BeBalloon? = null

    /**
     * A set, so adding the same listener twice has no effect, and iteration runs over a snapshot,
     * so listeners may add others while an event is being fired.
     */
    private val myPopupListeners: MutableCollection<JBPopupListener> =
        CopyOnWriteArraySet<JBPopupListener>()

    private var myOnClickListener: ActionListener? = null

    /**
     * Blocks a second show, is reported by wasFadedIn and is cleared in hideAndDispose.
     */
    private var isShown = false

    /**
     * Looked up on each access; the sync publisher calls subscribers on the calling thread before
     * returning.
     */
    private val balloonListener: BalloonListener
        get() = ApplicationManager.getApplication()
            .getMessageBus().syncPublisher(BalloonListener.TOPIC)

    /**
     * Wraps the fixed point in a static tracker, so the location is not followed afterwards.
     */
    override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
        show(PositionTracker.Static<Balloon?>(target), preferredPosition)
    }


    override fun show(pane: JLayeredPane?) {
        // Anchors at the pane's top-left corner, above it; a null pane throws at the non-null
        // assertion.
        show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
    }

    override fun showInCenterOf(component: JComponent?) {
        val size = component!!.getSize()
        // Anchors at the component's centre; for a 200x100 component that is (100, 50).
        show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
    }

    override fun show(tracker: PositionTracker<Balloon?>?, preferredPosition: Balloon.Position?) {
        val key = 20898302248316L.toInt()
        logger.trace(decrypt(-1008583650 - 21510, 1008583650 + 41557, key))
        // Content marked as a fake balloon or as a notification balloon is never published through
        // this path.
        if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
            logger.trace(decrypt(-1008583650 - 21509, 1008583650 + 35549, key))
            return
        }
        if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
            logger.trace(decrypt(-1008583650 - 21504, -1008583650 - 16153, key))
            return
        }
        if (isShown) {
            logger.trace(decrypt(-1008583650 - 21503, -1008583650 - 43371, key))
            return
        }
        // A null tracker or null component passes this check, because only an explicit false
        // visibility returns.
        if (tracker?.component?.isVisible == false) {
            logger.trace(decrypt(-1008583650 - 21506, 1008583650 + 28470, key))
            return
        }

        // beforeShown fires before isShown is set and before any model exists.
        fireBeforeShown()
        isShown = true
        // The project is null when there is no tracker component, and that null is passed on to
        // ShowingContainer.getInstance.
        val project = tracker?.component?.let {
            DataManager.getInstance().getDataContext(it).project
        }
        // Kept so hideAndDispose can remove the same content from the same container.
        showingContainer = ShowingContainer.getInstance(project)

        showingContainer?.add(settings.content)

        val balloonControlModel = settings.content.toBeModel(
            TrackOptions(session, conversionContext = BeConversionContext.POPUP),
            lifetime
        )

        val beControl = BeBehaviorControl(balloonControlModel)
        val balloonBeModel = BeBalloon(beControl , settings.toBeModel())
        enrichContext(balloonBeModel, tracker, preferredPosition)
        this.balloonBeModel = balloonBeModel

        // The hide request carried by the model closes the balloon with the result as the isOk
        // flag.
        balloonBeModel.hideWithResult.advise(lifetime) { hideWithResult ->
            val hideKey = 131438330901860L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(decrypt(-553246470 - 18661, -553246470 - 37222, hideKey) + hideWithResult)
            }
            hideAndDispose(hideWithResult)
        }

        // Receives events for every entry in the shared map; only removal of this instance's own
        // id closes it, and other events are just traced.
        beBalloons.adviseAddRemove(lifetime) { addOrRemove, balloonId, beBalloon ->
            val eventKey = 9504708373956L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(
                    decrypt(-54262980 - 644, -54262980 + 15104, eventKey) + addOrRemove +
                        decrypt(-54262980 - 643, 54262980 - 23519, eventKey) + balloonId
                )
            }
            if (balloonId == balloonRdMapId && addOrRemove == AddRemove.Remove) {
                if (logger.isTraceEnabled) {
                    logger.trace(decrypt(-54262980 - 638, 54262980 - 5723, eventKey) + balloonId)
                }
                hideAndDispose(false)
            } else {
                logger.trace(decrypt(-54262980 - 637, -54262980 + 1363, eventKey))
            }
        }

        if (logger.isTraceEnabled) {
            logger.trace(
                decrypt(-1008583650 - 21516, 1008583650 + 47675, key) + balloonRdMapId +
                    decrypt(-1008583650 - 21515, 1008583650 + 41827, key)
            )
        }
        // Inserted only after both subscriptions exist, so a removal or hide request that arrives
        // right after publishing is not missed.
        beBalloons[balloonRdMapId] = balloonBeModel
        balloonBeModel.updateLayout.fire(Unit)
        balloonListener.balloonShown(this)
    }

    /**
     * Reports a zero size and ignores setBounds; no Swing size or bounds are computed here.
     */
    override fun getPreferredSize() = Dimension(0, 0)

    override fun setBounds(bounds: Rectangle?) {

    }

    private var showingContainer: ShowingContainer? = null

    private fun enrichContext(
        beBalloon: BeBalloon,
        tracker: PositionTracker<Balloon?>?,
        preferredPosition: Balloon.Position?
    ) {
        // A null tracker or a null recalculated location leaves the model without a position
        // context.
        val point = tracker?.recalculateLocation(this) ?: return
        val popupPosition = BeUtil.toBePosition(preferredPosition)
        // A static tracker is read through the point's original component, while other trackers
        // are read through their own component.
        val component: Component? = if (tracker is PositionTracker.Static) point.originalComponent else tracker.component
        if (component is EditorComponentImpl) {
            val ctx = BeBackendContextProvider.getPointContext(session, point, null)
            // When the point lookup does not give an editor context, one is built from the
            // editor's text control id and returns without any context if that id is null.
            if (ctx !is BePopupPositionEditorContext) {
                // anchor the balloon to the position stored by the popup factory, if any
                val editor = component.editor
                val textControlId = editor.textControlId ?: return
                // If the popup factory stored a visual anchor position on the editor, it is turned
                // into a logical line, column and lean so the balloon follows that place in the
                // text; otherwise only the editor and preferred position are sent.
                val caretVisual: VisualPosition? = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
                val context = if (caretVisual == null) {
                    BePopupPositionEditorContext(textControlId, popupPosition)
                } else {
                    val caretLogical = editor.visualToLogicalPosition(caretVisual)
                    BePopupPositionEditorAnchorContext(
                        BeEditorAnchor(caretLogical.line, caretLogical.column, caretLogical.leansForward),
                        textControlId,
                        popupPosition,
                    )
                }
                beBalloon.context.set(context)
                return
            }
            beBalloon.context.set(ctx)
            return
        } else if (component is EditorGutterComponentEx) {
            // For the gutter, the line under the point is sent as lineInView; a non-EditorImpl
            // editor, a missing synchronizer or a missing text control id leaves the context
            // unset.
            val editor = component.editor as? EditorImpl ?: return
            val synchronizer = BackendEditorHost.getSynchronizer(editor) ?: return
            val textControlId = synchronizer.textControlId ?: return
            val line = editor.xyToLogicalPosition(point.originalPoint).line
            val ctx =
                BePopupPositionEditorGutterContext(textControlId = textControlId, lineInView = line, position = popupPosition)
            beBalloon.context.set(ctx)
            return
        }

        // Fallback for any other component; a null context leaves the model's context unchanged.
        val ctx = BeBackendContextProvider.getPointContext(session, point, position = popupPosition)
        if (ctx != null) {
            beBalloon.context.set(ctx)
        }
    }


    override fun addListener(listener: JBPopupListener) {
        myPopupListeners.add(listener)
    }

    private fun fireBeforeShown() {
        for (listener in myPopupListeners) {
            // Each listener gets its own new event object carrying this balloon.
            listener.beforeShown(LightweightWindowEvent(this))
        }
    }

    private fun fireOnClosed(isOk: Boolean) {
        for (listener in myPopupListeners) {
            listener.onClosed(LightweightWindowEvent(this, isOk))
        }
    }

    override fun hide() {
        logger.trace(decrypt(1602855030 + 57688, -1602855030 - 59047, 10558632537253L.toInt()))
        // A plain hide counts as not OK.
        hideAndDispose(false)
    }

    override fun hide(ok: Boolean) {
        val key = 51657678004893L.toInt()
        logger.trace(
            decrypt(2106294900 + 36225, -2106294900 - 43542, key) + ok +
                decrypt(2106294900 + 36224, 2106294900 + 46121, key)
        )
        // Passes the caller's OK flag on as the onClosed result.
        hideAndDispose(ok)
    }

    /**
     * Hides and disposes the popup.
     */
    private fun hideAndDispose(isOk: Boolean) {
        // Order matters: the content is removed from the showing container, then the lifetime is
        // terminated, which also ends the map subscription so the removal below does not call back
        // into this method. Then onClosed fires, the map entry is removed and Disposer.dispose
        // calls dispose, which re-enters here and stops at the lifetime check.
        val key = 45831730163475L.toInt()
        logger.trace(decrypt(134084610 + 51811, 134084610 + 61588, key) + isOk)
        // Makes repeated calls from hide, dispose, the model signal or the map listener no-ops
        // after the first.
        if (lifetimeDefinition.isNotAlive) {
            logger.trace(decrypt(134084610 + 51810, 134084610 + 58355, key))
            return
        }
        logger.trace(decrypt(134084610 + 51813, -134084610 - 45408, key))
        isShown = false
        showingContainer?.remove(settings.content)
        logger.trace(decrypt(134084610 + 51812, 134084610 + 41594, key))
        lifetimeDefinition.terminate()
        fireOnClosed(isOk)
        logger.trace(
            decrypt(134084610 + 51807, 134084610 + 53703, key) + balloonRdMapId +
                decrypt(134084610 + 51806, -134215680 + 64369, key)
        )
        beBalloons.remove(balloonRdMapId)
        Disposer.dispose(this)
    }

    override fun setAnimationEnabled(enabled: Boolean) {
    }

    /**
     * True only between a successful show and hiding.
     */
    override fun wasFadedIn() = isShown

    /**
     * Fading out and disposal both mean only that the lifetime has been terminated.
     */
    override fun wasFadedOut() = !lifetime.isAlive

    override fun isDisposed() = !lifetime.isAlive

    override fun setTitle(title: String?) {
        // Only forwards the title to the settings; nothing is re-sent from here.
        settings.setTitle(title)
    }

    override fun dispose() {
        // Disposal goes through the same hide path as closing with a not-OK result.
        hideAndDispose(false)
    }

    override fun revalidate() {
        // The new tracker is not used; both overloads only send the model's layout-update signal,
        // and only after show.
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    override fun revalidate(tracker: PositionTracker<Balloon?>) {
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    fun setOnClickListener(onClickListener: ActionListener?) {
        myOnClickListener = onClickListener
    }
}
