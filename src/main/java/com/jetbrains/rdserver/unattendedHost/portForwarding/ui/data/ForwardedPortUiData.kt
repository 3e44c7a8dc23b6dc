/*
 * Holds the reactive state for one row of a port forwarding table and builds the controls for that
 * row. A ForwardedPort placed in forwardedPortProperty is copied into string properties for ports,
 * name and description, and reset rebuilds those bindings under a fresh nested lifetime each time
 * it runs. asLineInTable creates the row's controls and maps each requested column to one of them.
 * createLocalPortWithUrl swaps the single element of one grid whenever status, port or read-only
 * state changes. Subclasses decide which port is the target and which is its counterpart, and
 * validators check port text against the valid range and against ports the controller session
 * already forwards.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls

import javax.swing.Icon

/**
 * Row state shared with subclasses; the constructor lifetime bounds the init subscription, the
 * nested reset lifetimes and every subscription made by controls built from this object.
 */
internal abstract class ForwardedPortUiData(
    val lifetime: Lifetime,
    forwardedPort: ForwardedPort? = null,
) {
    /**
     * Replacing a non-null port triggers reset through init; a first assignment from null does
     * not, so callers must call reset themselves in that case.
     */
    val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
    /**
     * Status is written by updateStateDependentData, and the icon is written by updatePortStatus
     * based on that status.
     */
    val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()
    /**
     * Bound to the remote port text box and read when building the local URL link for a forwarded
     * port.
     */
    internal val remotePortValueProperty: Property<String> = Property("")
    @Nls
    internal val localPortValueProperty: Property<String> = Property("")

    /**
     * After reset, edits to this property are written back to the current port's presentation
     * name.
     */
    val nameProperty: IProperty<String> = Property("")
    /**
     * Each time this becomes true, updateRowAsReadonly disables the row's editable controls.
     */
    val isReadOnlyProperty: IProperty<Boolean> = Property(false)
    val descriptionProperty: IProperty<String> = Property("")
    /**
     * Flows into the status icon's tooltip in asLineInTable.
     */
    val tooltipProperty: Property<String?> = Property("")

    /**
     * Owned by the latest reset; terminating it stops the name and description handlers from
     * writing into a port that has since been replaced.
     */
    private var resetLifetime: LifetimeDefinition? = null
    /**
     * Shared by the remote and local port text boxes, so it reflects whichever box reported a
     * validation result most recently.
     */
    private val myHasError: IOptProperty<Boolean> = OptProperty(false)
    public val hasError: IOptPropertyView<Boolean> get() = myHasError

    init {
        // prev.asNullable is null when there was no previous value or it was null. For example,
        // replacing port A with port B resets the row from B, while setting B when nothing was
        // there does not.
        forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
            if (prev.asNullable != null) {
                // reset reads the new value, so when a port is replaced by null, reset returns
                // without touching the bindings.
                reset()
            }
        }
    }

    /**
     * Does nothing while no port is set. The old nested lifetime is terminated before a new one is
     * created, so at most one set of name and description handlers is live. onReset runs last and
     * sees the properties already refreshed.
     */
    fun reset() {
        val forwardedPort = forwardedPortProperty.value ?: return
        resetLifetime?.terminate()
        val portLifetime = lifetime.createNested().also { resetLifetime = it }
        updateTargetPortValueProperty(forwardedPort)
        updateNameProperty(forwardedPort, portLifetime)
        updateDescriptionProperty(forwardedPort, portLifetime)
        onReset(forwardedPort)
    }

    abstract fun getName(): String
    abstract fun getTargetPortPrefix(): String
    abstract fun getTargetPortValueProperty(): IProperty<String>
    abstract fun getCounterpartPortPrefix(): String
    abstract fun getCounterpartPortValueProperty(): IProperty<String>
    abstract fun isReadOnly(): Boolean
    /**
     * The two control factories receive the same grid and text box instances built in
     * asLineInTable.
     */
    abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
    abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
    abstract fun getPortToForwardOrNull(): Int?
    abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

    /** Called from [reset] with the current forwarded port. */
    abstract fun onReset(forwardedPort: ForwardedPort)

    /** Returns one control per requested column, or an empty list when no columns are given. */
    fun asLineInTable(
        lifetime: Lifetime,
        columns: Set<PortForwardingBackendControlCenterColumns>?,
    ): List<BeControl> {
        // The icon follows statusProperty.icon, so later icon writes in updatePortStatus appear in
        // the row.
        val statusIcon = icon(lifetime, statusProperty.icon)
        tooltipProperty.flowInto(lifetime, statusIcon.tooltip)
        val nameTextBox = textBox(nameProperty, lifetime)
        // The target prefix is lowercased and then gets a capital first letter, for example
        // "REMOTE PORT" becomes "Remote port". The counterpart prefix below stays fully lowercase.
        val targetPortPrefixText = richText(
            getTargetPortPrefix().lowercase().replaceFirstChar(Char::titlecaseChar).toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
        ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
        val counterpartPortPrefixText = richText(
            getCounterpartPortPrefix().lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
        ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
        val arrowText = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
        // Built before the grid because the grid's status and exposure handlers disable this box.
        val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
        val localPortWithUrl = createLocalPortWithUrl(lifetime, remotePortTextBox, nameTextBox)
        // All controls are built even when columns is null, in which case the result is an empty
        // list and the controls are never shown.
        val targetPortControl = getTargetPortControl(localPortWithUrl, remotePortTextBox)
        val counterpartPortControl = getCounterpartPortControl(localPortWithUrl, remotePortTextBox)

        // Output order follows the iteration order of the columns set, and each column yields
        // exactly one control.
        return columns?.map {
            when (it) {
                PortForwardingBackendControlCenterColumns.STATUS -> statusIcon
                PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixText
                PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
                PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowText
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixText
                PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
                PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
            }
        } ?: emptyList()
    }

    /**
     * Maps a socket state to a row status. For example, Assigned with port 8081 first sets the
     * counterpart property to "8081" and then sets Success, while FailedToAssign carries its
     * reason into Error.
     */
    fun updateStateDependentData(newState: ServerSocketPortState) {
        val status = when (newState) {
            is ServerSocketPortState.Assigned -> {
                getCounterpartPortValueProperty().set(newState.port.toString())
                PortForwardingStatus.Success
            }
            is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
            is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
        }
        // Setting the status runs the grid handler in createLocalPortWithUrl, which calls reset
        // and then redraws the local port cell.
        statusProperty.status.set(status)
    }

    private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
        // Stores the port's targetPortNumber as a decimal string, for example 8080 becomes "8080".
        getTargetPortValueProperty().set(
            forwardedPort.targetPortNumber.toString(),
        )
    }

    private fun updateNameProperty(forwardedPort: ForwardedPort, lifetime: Lifetime) {
        // A null presentation name appears as an empty string; an edit to an empty name writes ""
        // back rather than null.
        nameProperty.set(forwardedPort.presentation.name ?: "")
        nameProperty.advise(lifetime) {
            forwardedPort.presentation.name = it
        }
    }

    private fun updateDescriptionProperty(forwardedPort: ForwardedPort, lifetime: Lifetime) {
        // Same scheme as the name: a null description is shown as "", and edits are pushed back to
        // the presentation until the next reset.
        descriptionProperty.set(forwardedPort.presentation.description ?: "")
        descriptionProperty.advise(lifetime) {
            forwardedPort.presentation.description = it
        }
    }

    /**
     * Keeps one port property in step with another, copying only valid port text. Non-numeric or
     * out-of-range text clears the target to "".
     */
    protected fun advisePortValueUpdate(
        lifetime: Lifetime,
        sourcePortProperty: IProperty<String>,
        portToUpdateProperty: IProperty<String>,
    ) {
        sourcePortProperty.advise(lifetime) {
            val validPortOrNull = it.toIntOrNull()?.run {
                // Copies the original text rather than the parsed number, so "08080" is copied as
                // "08080" when 8080 is in range.
                if (isPortNumberValid(this)) it else null
            }
            portToUpdateProperty.set(validPortOrNull ?: "")
        }
    }

    /**
     * Returns the parsed port when the text is numeric and inside validPortsRange, and null
     * otherwise; each step is logged at debug level.
     */
    protected fun getValidPortNumberOrNull(portString: String): Int? {
        // The same key is passed to every lookup below; decodeEntry combines it with the two
        // integer parts to choose a table slot and a seed.
        val stringKey = 90467072626005L.toInt()
        val portToForward = portString.toIntOrNull()
        // The debug lambdas are evaluated only when debug logging is enabled, so the lookups cost
        // nothing otherwise.
        logger.debug { decodeString(2118484410 + 18035, -2118484410 - 278, stringKey) + portToForward }

        // Non-numeric text, including blank text, returns null here before any range check.
        if (portToForward == null) {
            logger.debug { decodeString(2118484410 + 18032, -2118484410 - 14764, stringKey) + portString }
            return null
        }

        val isValidPort = isPortNumberValid(portToForward)
        logger.debug {
            decodeString(2118484410 + 18033, 2118484410 + 2805, stringKey) + portString +
                decodeString(2118484410 + 18030, -2118484410 - 32230, stringKey) + isValidPort
        }

        if (!isValidPort) {
            return null
        }

        logger.debug { decodeString(2118484410 + 18031, 2118484410 + 2293, stringKey) + portToForward }

        return portToForward
    }

    private fun createLocalUrlLink(
        lifetime: Lifetime,
        forwardedPort: ForwardedPort,
        localPortValue: String,
        remotePortValue: String,
    ): BeLink = when {
        // Per-client reversed ports get a click-driven link; every other configuration gets a
        // plain href link built from the remote port.
        !isPerClientReversedForwardedPort(forwardedPort.configuration) -> createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
        else -> createReversePortLocalUrlLink(lifetime, localPortValue)
    }

    /**
     * The label shows the local port value, and the href is a table-looked-up prefix followed by
     * the remote port value.
     */
    private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String) = link(
        localPortValue,
        lifetime = lifetime,
        href = decodeString(-762172050 - 49422, -762172050 - 51579, 13147657136387L.toInt()) + remotePortValue,
    )

    /**
     * The link has no href. Clicking it resolves the controller session at that moment and fires
     * openUrlInBrowser with a looked-up prefix plus the local port value.
     */
    private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String) = link(
        localPortValue,
        lifetime = lifetime,
        onClick = {
            getControllerSession(getApplication()).protocol.portForwardingModel.openUrlInBrowser.fire(
                decodeString(1026671310 + 30128, 1026671310 + 33859, 21778752453910L.toInt()) + localPortValue
            )
        },
    )

    /**
     * Runs the remote validator on the box's text, and each validation result updates the shared
     * error flag.
     */
    private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
        val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
        return textBox(
            portProperty, lifetime
        ).withValidationRule(lifetime, remotePortTextBoxValidator).apply {
            validationResult.advise(lifetime) {
                myHasError.set(it.state != ValidationStates.validationPassed)
            }
        }
    }

    /**
     * Builds the cell that shows a local port box, a link or an error label; the grid starts empty
     * and its single element is replaced by the handlers below.
     */
    protected fun createLocalPortWithUrl(
        lifetime: Lifetime,
        remotePortValueTextBox: BeTextBox,
        nameTextBox: BeTextBox,
    ): BeGrid {
        val localPortWithUrlGrid = horizontalGrid { }

        // Each status change resets the bindings from the current port first, so the redrawn cell
        // uses refreshed values.
        statusProperty.status.advise(lifetime) {
            reset()
            updatePortStatus(it, remotePortValueTextBox, localPortWithUrlGrid)
        }

        // Exposed ports always show their URL. Other ports, and a null port, are redrawn from the
        // current status. The cast depends on isExposedPort implying UrlExposure, and otherwise
        // throws ClassCastException.
        forwardedPortProperty.advise(lifetime) { forwardedPort ->
            if (forwardedPort != null && isExposedPort(forwardedPort.configuration)) {
                updateRowAsExposed(
                    forwardedPort.configuration as PortConfiguration.UrlExposure,
                    remotePortValueTextBox,
                    localPortWithUrlGrid,
                )
            } else {
                updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
            }
        }

        // Runs on every transition to true, after the status and port handlers have already drawn
        // the cell, so it overrides their result.
        isReadOnlyProperty.whenTrue(lifetime) {
            updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
        }
        return localPortWithUrlGrid
    }

    /**
     * Yields a SplitBackendBundle error for non-numeric text, and a PlatformSplitBundle error that
     * names the number and the range text for numbers outside validPortsRange.
     */
    protected fun validatePortString(portString: String): ValidationCheckResult {
        val stringKey = 21573282818853L.toInt()
        val portToForward = portString.toIntOrNull() ?: return ValidationCheckResult(
            text = SplitBackendBundle.message(decodeString(337898460 + 33382, -337898460 - 26195, stringKey)),
            states = ValidationStates.validationError
        )

        return when {
            !isPortNumberValid(portToForward) -> {
                val messageKey = decodeString(337898460 + 33383, -337898460 - 33002, stringKey)
                ValidationCheckResult(
                    text = PlatformSplitBundle.message(
                        messageKey,
                        portToForward,
                        PortForwardingConfiguration.validPortsRange.toString()
                    ),
                    states = ValidationStates.validationError
                )
            }

            else -> ValidationCheckResult(states = ValidationStates.validationPassed)
        }
    }

    /**
     * Blank text passes, so the local port may be left empty; any other text must pass format and
     * range checks and must not already be forwarded on the frontend.
     */
    open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = { portString: String ->
        val stringKey = 21921995806248L.toInt()
        when {
            portString.isBlank() -> ValidationCheckResult(states = ValidationStates.validationPassed)
            else -> {
                val result = validatePortString(portString)
                when (result.states) {
                    ValidationStates.validationPassed -> {
                        // Parses again because validatePortString returns only a result, not the
                        // number.
                        val portToForward = portString.toIntOrNull()
                        when {
                            portToForward == null -> ValidationCheckResult(
                                text = SplitBackendBundle.message(decodeString(-482730810 + 14004, 482730810 - 14543, stringKey)),
                                states = ValidationStates.validationError
                            )

                            // Any match returned by the frontend filter for this port number makes
                            // the text invalid.
                            isFrontendPortAlreadyForwarded(portToForward) -> ValidationCheckResult(
                                text = SplitBackendBundle.message(decodeString(-482730810 + 14003, -482730810 + 11653, stringKey)),
                                states = ValidationStates.validationError
                            )

                            else -> ValidationCheckResult(states = ValidationStates.validationPassed)
                        }
                    }
                    else -> result
                }
            }
        }
    }

    /**
     * Unlike the local validator, blank text fails here, because validatePortString rejects it as
     * non-numeric.
     */
    open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = { portString: String ->
        val result = validatePortString(portString)
        when (result.states) {
            // toInt cannot throw here, since a passed result means the text parsed as an Int.
            ValidationStates.validationPassed -> if (isBackendPortAlreadyForwarded(portString.toInt())) {
                ValidationCheckResult(
                    text = SplitBackendBundle.message(
                        decodeString(1216329600 - 57873, 1216198530 + 52654, 116259253473343L.toInt())
                    ),
                    states = ValidationStates.validationError
                )
            } else ValidationCheckResult(states = ValidationStates.validationPassed)

            else -> result
        }
    }

    /**
     * Reads the controller session's current ports on every call, so the answer follows ports
     * added or removed since the row was built.
     */
    private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
        @Suppress("DEPRECATION_ERROR")
        val manager =
            PerClientPortForwardingManager.getInstance(getControllerSession(getApplication()))

        return ForwardedPortsFilter.filterBackendForwardedPorts(
            manager.getPorts(), port
        ).isNotEmpty()
    }

    private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
        @Suppress("DEPRECATION_ERROR")
        val manager =
            PerClientPortForwardingManager.getInstance(getControllerSession(getApplication()))

        // Same query as the backend check but through the frontend filter; a non-empty match means
        // the port is already forwarded.
        return ForwardedPortsFilter.filterFrontendForwardedPorts(
            manager.getPorts(), port
        ).isNotEmpty()
    }

    private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
        // The error defaults remain in place when status is Success but no port is set.
        var newIcon: Icon = errorIcon
        var newTooltip: String = getErrorTooltipMessage()

        val forwardedPort = forwardedPortProperty.value
        val localPortValue = localPortValueProperty.value
        val remotePortValue = remotePortValueProperty.value

        when (status) {
            is PortForwardingStatus.Success -> {
                // After forwarding succeeds, the remote port can no longer be edited.
                remotePortValueTextBox.enabled.set(false)

                if (forwardedPort != null) {
                    val link = createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue)
                    localPortWithUrlGrid.setElement(link)

                    // The presentation's own tooltip and icon take precedence over the generic
                    // forwarded ones.
                    newTooltip = forwardedPort.presentation.tooltip ?: getForwardedStateTooltipMessage()
                    newIcon = forwardedPort.presentation.icon ?: forwardedIcon
                }

                tooltipProperty.set(newTooltip)
                statusProperty.icon.set(newIcon)
            }

            is PortForwardingStatus.Pending -> {
                newIcon = status.defaultIcon
                newTooltip = status.getMessage(forwardedPort)

                // Each Pending redraw creates a new local port text box tied to the row lifetime,
                // which replaces the grid's previous element.
                val localPortWithTextBox = textBox(
                    valueProp = localPortValueProperty,
                    lifetime = lifetime,
                ).withValidationRule(lifetime, getLocalPortTextBoxValidator())

                localPortWithTextBox.validationResult.advise(lifetime) {
                    myHasError.set(it.state != ValidationStates.validationPassed)
                }
                localPortWithUrlGrid.setElement(localPortWithTextBox)

                tooltipProperty.set(newTooltip)
                statusProperty.icon.set(newIcon)
            }

            is PortForwardingStatus.Error -> {
                newIcon = errorIcon
                newTooltip = getErrorTooltipMessage()

                // The label shows the generic error text, and the Error status reason is not shown
                // in this cell.
                localPortWithUrlGrid.setElement(label(text = getErrorTooltipMessage()))

                tooltipProperty.set(newTooltip)
                statusProperty.icon.set(newIcon)
            }
        }
    }

    private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
        // The tooltip is replaced with the read-only text regardless of status.
        tooltipProperty.set(getReadOnlyTooltipText())

        val forwardedPort = forwardedPortProperty.value
        if (forwardedPort != null) {
            // A link is shown only when a port is set; otherwise the cell keeps its current
            // element but is still disabled.
            val link = createLocalUrlLink(
                lifetime,
                forwardedPort,
                localPortValueProperty.value,
                remotePortValueProperty.value
            )
            localPortWithUrlGrid.setElement(link)
        }

        remotePortValueTextBox.enabled.set(false)
        localPortWithUrlGrid.enabled.set(false)
        nameTextBox.enabled.set(false)
    }

    private fun updateRowAsExposed(
        portConfiguration: PortConfiguration.UrlExposure,
        remotePortValueTextBox: BeTextBox,
        localPortUrlGrid: BeGrid,
    ) {
        // The exposed URL becomes both the link label and its href, and both controls are disabled
        // so the row cannot be edited.
        localPortValueProperty.set(portConfiguration.exposedUrl)
        localPortUrlGrid.setElement(
            element = link(
                label = localPortValueProperty.value,
                lifetime = lifetime,
                href = portConfiguration.exposedUrl,
            )
        )
        remotePortValueTextBox.enabled.set(false)
        localPortUrlGrid.enabled.set(false)
    }

    companion object {
        // Per-position XOR keys used when unpacking the string tables
        private val stringCipherKey = intArrayOf(105, 101, 71, 26, 14, 93, 103)
        private val companionStringCipherKey = intArrayOf(96, 40, 91, 49, 41, 56, 8)

        /**
         * Two unpack calls fill this 40-slot table; the second starts at the slot returned by the
         * first so their entries do not overlap.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(40).also { table ->
            val next = unpackStrings(table, 0, "", 8, 48, stringCipherKey)
            unpackStrings(table, next, "", 12, 75, stringCipherKey)
        }
        /**
         * Per-slot cache filled the first time each slot is looked up.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(40)

        private val companionEncryptedStrings: Array<String?> = arrayOfNulls<String>(3).also { table ->
            unpackStrings(table, 0, "", 59, 115, companionStringCipherKey)
        }
        private val companionDecodedStrings: Array<String?> = arrayOfNulls(3)

        // Substitution tables indexed by the low byte of an entry's first character
        private val stringSubstitution = intArrayOf(
            47, 250, 171, 9, 2, 127, 204, 12, 70, 43, 179, 140, 40, 132, 34, 126,
            31, 150, 182, 146, 49, 167, 188, 111, 151, 186, 219, 233, 133, 18, 212, 194,
            119, 218, 7, 144, 74, 63, 15, 168, 160, 26, 83, 42, 110, 156, 240, 205,
            79, 152, 253, 93, 50, 92, 55, 234, 54, 98, 68, 248, 112, 121, 243, 242,
            58, 244, 24, 97, 184, 220, 14, 0, 59, 35, 227, 177, 143, 99, 192, 191,
            195, 202, 51, 13, 158, 162, 10, 109, 178, 36, 6, 90, 101, 174, 252, 237,
            30, 25, 157, 66, 207, 199, 247, 183, 53, 225, 187, 114, 200, 145, 165, 44,
            78, 23, 100, 16, 170, 148, 222, 223, 193, 228, 251, 65, 52, 3, 134, 46,
            115, 81, 129, 131, 72, 154, 17, 230, 141, 120, 41, 229, 104, 163, 142, 206,
            232, 217, 161, 215, 75, 48, 21, 19, 94, 95, 82, 56, 213, 255, 91, 73,
            22, 80, 88, 231, 5, 135, 209, 123, 216, 159, 118, 122, 221, 173, 235, 203,
            76, 211, 29, 128, 166, 175, 67, 208, 71, 139, 176, 180, 254, 37, 33, 130,
            103, 87, 116, 224, 117, 181, 113, 239, 196, 57, 69, 77, 11, 96, 149, 189,
            84, 107, 197, 169, 62, 138, 27, 226, 45, 238, 164, 246, 32, 64, 38, 85,
            172, 106, 125, 236, 245, 105, 8, 39, 1, 124, 201, 155, 20, 86, 241, 190,
            4, 198, 61, 28, 185, 60, 102, 137, 89, 136, 249, 108, 147, 210, 153, 214,
        )

        private val companionStringSubstitution = intArrayOf(
            118, 22, 204, 64, 189, 177, 229, 241, 3, 13, 176, 7, 43, 108, 219, 37,
            138, 239, 231, 180, 159, 170, 184, 156, 58, 83, 121, 217, 195, 33, 48, 90,
            85, 129, 66, 91, 254, 130, 186, 12, 18, 147, 28, 86, 145, 47, 238, 151,
            77, 106, 154, 110, 0, 80, 57, 114, 124, 9, 131, 187, 116, 132, 94, 30,
            101, 148, 62, 183, 252, 92, 76, 161, 34, 20, 242, 45, 16, 201, 32, 216,
            31, 200, 155, 96, 228, 35, 157, 84, 220, 95, 63, 113, 11, 39, 193, 126,
            235, 98, 71, 190, 73, 168, 115, 198, 19, 223, 112, 67, 78, 14, 227, 253,
            82, 136, 122, 60, 150, 152, 185, 211, 251, 29, 25, 222, 75, 88, 50, 137,
            199, 27, 141, 240, 5, 24, 127, 107, 192, 104, 174, 233, 61, 53, 135, 41,
            49, 42, 23, 249, 250, 167, 21, 163, 111, 181, 214, 55, 171, 196, 197, 149,
            207, 208, 109, 206, 215, 117, 142, 188, 51, 210, 162, 143, 69, 4, 36, 46,
            105, 255, 209, 68, 160, 203, 182, 17, 70, 10, 237, 81, 26, 218, 99, 244,
            236, 6, 134, 175, 234, 119, 79, 87, 224, 191, 40, 1, 164, 247, 8, 248,
            226, 44, 123, 225, 246, 74, 120, 93, 213, 158, 202, 221, 65, 212, 102, 100,
            89, 232, 56, 59, 169, 165, 153, 38, 205, 133, 2, 178, 128, 72, 97, 243,
            245, 140, 54, 15, 173, 230, 103, 194, 172, 139, 179, 166, 52, 144, 125, 146,
        )

        /**
         * Shared by every row, and only used for the debug messages in getValidPortNumberOrNull.
         */
        private val logger: Logger = Logger.getInstance(Companion::class.java)
        private val errorIcon: Icon = AllIcons.General.BalloonError
        private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

        private fun getErrorTooltipMessage(): String =
            SplitBackendBundle.message(decodeCompanionString(960612030 + 43529, 960612030 + 43946, 113250658300985L.toInt()))
        private fun getReadOnlyTooltipText(): String =
            SplitBackendBundle.message(decodeCompanionString(463332450 + 18698, 463332450 + 17364, 111978850707856L.toInt()))
        private fun getForwardedStateTooltipMessage(): String =
            SplitBackendBundle.message(decodeCompanionString(1005044760 + 3099, 1005044760 - 1829, 14685498217676L.toInt()))

        /**
         * Inclusive membership test against the configured range.
         */
        private fun isPortNumberValid(port: Int) = port in PortForwardingConfiguration.validPortsRange

        /**
         * Unpacks length-prefixed entries of [packed] into [table] starting at [start],
         * XOR-ing every character with [seed] and the position key; returns the next free slot.
         */
        private fun unpackStrings(
            table: Array<String?>,
            start: Int,
            packed: String,
            firstLength: Int,
            seed: Int,
            key: IntArray,
        ): Int {
            // An empty packed string adds nothing and returns start unchanged.
            if (packed.isEmpty()) return start
            var next = start
            var length = firstLength
            var index = 0
            while (true) {
                // The first entry is firstLength characters long; each later entry's length is
                // read from the single character that follows the previous entry.
                val chars = packed.substring(index, index + length).toCharArray()
                for (position in chars.indices) {
                    // The position restarts at 0 for each entry, so the key index cycles as
                    // position mod 7 within every entry.
                    chars[position] = (chars[position].code xor (seed xor key[position % key.size])).toChar()
                }
                table[next++] = String(chars).intern()
                index += length
                // Stops once the packed text is used up; a length that runs past the end makes
                // substring throw.
                if (index >= packed.length) {
                    return next
                }
                length = packed[index].code
                index++
            }
        }

        /**
         * The two lookup functions use different masks and tables, so the same numeric arguments
         * pick different slots.
         */
        private fun decodeString(indexPart: Int, seedPart: Int, key: Int): String =
            decodeEntry(encryptedStrings, decodedStrings, stringSubstitution, 0xffff8573.toInt(), indexPart, seedPart, key)

        private fun decodeCompanionString(indexPart: Int, seedPart: Int, key: Int): String =
            decodeEntry(companionEncryptedStrings, companionDecodedStrings, companionStringSubstitution, 0x44fe, indexPart, seedPart, key)

        private fun decodeEntry(
            encrypted: Array<String?>,
            decoded: Array<String?>,
            substitution: IntArray,
            mask: Int,
            indexPart: Int,
            seedPart: Int,
            key: Int,
        ): String {
            // The slot index is kept to 16 bits; a slot outside the table or an empty slot returns
            // "" without caching.
            val index = (indexPart xor key xor mask) and 0xffff
            encrypted.getOrNull(index) ?: return ""
            if (decoded[index] == null) {
                val chars = encrypted[index]!!.toCharArray()
                // The low byte of the entry's first character selects a shift from the
                // substitution table, which is taken off both seed bytes.
                val shift = substitution[chars[0].code and 0xff]
                val seed = seedPart xor key
                // Subtraction wraps into 0..255, for example a seed byte of 10 with a shift of 30
                // gives -20 + 256 = 236.
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by 3 bits within 8 bits and XORed with the result character.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // The cache is keyed only by slot, so later calls for the same slot return this
                // string whatever seedPart and key they pass.
                decoded[index] = String(chars).intern()
            }
            return decoded[index]!!
        }
    }
}
