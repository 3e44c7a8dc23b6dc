/*
 * Tests the per-client port forwarding manager, the action that forwards a suggested port and
 * opens it, and the tab state and rows that mirror the client's ports. Each test registers a fresh
 * protocol on a controller session and adds the session under a lifetime that teardown ends. Most
 * bodies run on the Swing thread through onEdt. The tab state is fed by an updater subscribed to
 * PerClientPortListener, and some events are published on it directly.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.portForwarding.actions.ForwardPortAndOpenInBrowserAction
import com.jetbrains.rdserver.portForwarding.actions.OpenInBrowserAction
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID
import javax.swing.SwingUtilities

class PortForwardingTest {
    private val lifetime = LifetimeDefinition()
    private val session = ClientAppSession(isController = true)
    private val protocol = Protocol()
    /**
     * A getter, so each use asks the session for its manager.
     */
    private val manager get() = PerClientPortForwardingManager.getInstance(session)

    @BeforeEach
    fun connectClient() {
        ApplicationManager.setApplication(Application())
        session.registerService(IProtocol::class.java, protocol)
        ClientSessionsManager.addSession(lifetime, session)
    }

    @AfterEach
    fun disconnectClient() = lifetime.terminate()

    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps an exception thrown on the Swing thread, such as a failed assertion,
        // and getOrThrow rethrows it on the caller's thread.
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    /**
     * Every direct port gets the tag "web", which getPorts("web") filters by.
     */
    private fun forward(portNumber: Int, name: String? = null) = manager.forwardPort(portNumber, PortPresentation(name), setOf("web"))

    /**
     * reverseForwardPort suspends, so it is awaited with runBlocking, even on the Swing thread.
     */
    private fun reverseForward(portNumber: Int) = runBlocking { manager.reverseForwardPort(portNumber, PortPresentation()) }

    @Test
    fun `forwarded ports are listed, and a port forwarded already, out of range or closing a cycle is refused`() = onEdt {
        val first = (forward(8080) as PortForwardingResult.Success).port
        forward(8081)
        // Ports are listed in the order they were forwarded.
        assertEquals(listOf(8080, 8081), manager.getPorts().map { it.targetPortNumber })
        assertEquals(2, manager.getPorts("web").size)
        assertEquals(listOf(first), manager.getPorts(8080))

        assertEquals(PortForwardingResult.PortAlreadyForwarded(8080), forward(8080))
        // 70000 is past 65535, the top of 1..65535, so it is refused with that range.
        assertEquals(PortForwardingResult.PortOutOfValidRange(70000, 1..65535), forward(70000))
        // The client agrees to every reverse request, so the refusal below comes from the cycle,
        // not from the client.
        protocol.portForwardingModel.askReverseForwardingConfirmation.set { true }
        // client port 8080 back to server port 8080, which goes to client port 8080
        assertEquals(PortForwardingResult.PortAlreadyForwarded(8080), reverseForward(8080))

        // Removal returns true and invalidates the port object, which then drops out of the list.
        assertTrue(manager.removePort(first))
        assertFalse((first as ForwardedPortImpl).isValid)
        assertEquals(listOf(8081), manager.getPorts().map { it.targetPortNumber })
    }

    @Test
    fun `a reverse port the client declines is not listed, and a URL is exposed`() = onEdt {
        // The client declines, so the port is never added.
        protocol.portForwardingModel.askReverseForwardingConfirmation.set { false }
        assertEquals(PortForwardingResult.DeclinedByUsers(9000), reverseForward(9000))
        assertEquals(emptyList<Any>(), manager.getPorts())

        // A URL exposure is listed like any other port and keeps its URL in a UrlExposure
        // configuration.
        val exposed = manager.exposeUrl(3000, "https://app.example", PortPresentation()) as PortForwardingResult.Success
        assertEquals("https://app.example", (exposed.port.configuration as PortConfiguration.UrlExposure).exposedUrl)
        assertEquals(listOf(exposed.port), manager.getPorts())
    }

    @Test
    fun `the action forwards a suggested port and the client opens its address`() {
        val opened = mutableListOf<String>()
        protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { opened += it }
        val suggestionId = UUID.randomUUID()
        // The action finds the suggestion by this id; the lifetime removes it again so the shared
        // map does not carry it into other tests.
        PortForwardingSessionUtils.sessionsMap[suggestionId] = Suggestion(8080)
        lifetime.onTermination { PortForwardingSessionUtils.sessionsMap.remove(suggestionId) }
        // the data the client names by the action's timestamps
        val dataContext = DataContext { dataId -> OpenInBrowserAction.actionTimestamps()?.firstOrNull { it.key.name == dataId }?.getData() }
        // The data context answers a data id with the data of the action timestamp whose key has
        // that name, or with null.
        val action = ForwardPortAndOpenInBrowserAction()
        // Builds a fresh event each time, runs update on the Swing thread and reports whether the
        // action is visible.
        fun isShown() = AnActionEvent(dataContext, Presentation(), null).also { onEdt { action.update(it) } }.getPresentation().isVisible()

        assertTrue(isShown())
        // Unlike the update events, this event carries a project.
        onEdt { action.actionPerformed(AnActionEvent(dataContext, Presentation(), Project())) }
        onEdt {} // the address is sent in a later UI task
        assertEquals(listOf("http://localhost:8080"), opened)
        // Once the port is forwarded, the action is hidden for the same data.
        assertFalse(isShown())
    }

    @Test
    fun `a subscribed tab shows the client's ports and drops the row of a removed port, a reverse one on another server port too`() = onEdt {
        val state = PortForwardingTabState()
        // The updater writes into state for as long as the lifetime lives.
        PerClientPortListener.subscribe(lifetime, PortForwardingTabStateUpdater(lifetime, state))
        protocol.portForwardingModel.askReverseForwardingConfirmation.set { true }
        val direct = (forward(8080, "web") as PortForwardingResult.Success).port
        val reverse = (reverseForward(9000) as PortForwardingResult.Success).port
        // The direct row takes its name from the presentation given when the port was forwarded.
        assertEquals(listOf("web"), state.directForwardPorts.map { it.getName() })
        assertEquals(1, state.reverseForwardPorts.size)
        assertEquals(2, state.allForwardedPorts.size)

        manager.removePort(direct)
        assertEquals(emptyList<Any>(), state.directForwardPorts)
        // After the direct port goes, only the reverse row is left in the combined list.
        assertEquals(state.reverseForwardPorts, state.allForwardedPorts)

        // For a reverse row the server port is the counterpart, held in the remote property, so
        // the assigned 19000 lands in remotePortValueProperty.
        PerClientPortListener.publish { stateChanged(session, reverse, ServerSocketPortState.Assigned(19000)) }
        assertEquals("19000", state.reverseForwardPorts.single().remotePortValueProperty.value)
        manager.removePort(reverse)
        assertEquals(emptyList<Any>(), state.allForwardedPorts)
    }

    @Test
    fun `a row follows its port's name, read-only state and socket state, and flags a taken port only when typed`() = onEdt {
        val state = PortForwardingTabState()
        PerClientPortListener.subscribe(lifetime, PortForwardingTabStateUpdater(lifetime, state))
        val port = (forward(33145) as PortForwardingResult.Success).port
        forward(8081)
        val row = state.directForwardPorts.first()
        // Builds the table line with every column, so a column's ordinal indexes its control.
        val line = row.asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet())
        // valueOrNull false means the row has been validated with no error.
        assertEquals(false, row.hasError.valueOrNull)

        // Published as one batch. The row follows the name, the read-only flag and the assigned
        // local port 18080, with a Success status.
        PerClientPortListener.publish {
            nameChanged(session, port, null, "api")
            becameReadOnly(session, port, "shared")
            stateChanged(session, port, ServerSocketPortState.Assigned(18080))
        }
        assertEquals("api", row.getName())
        assertTrue(row.isReadOnlyProperty.value)
        assertEquals("18080", row.localPortValueProperty.value)
        assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
        assertEquals(false, row.hasError.valueOrNull)

        (line[PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE.ordinal] as BeTextBox).text.set("8081")
        // Typing 8081, a port forwarded already, into this row's target port box flags the row.
        assertEquals(true, row.hasError.valueOrNull)
    }

    @Test
    fun `a typed port that is no number, out of range or forwarded already fails validation`() = onEdt {
        forward(8081)
        // A new row with no port behind it, checked only through its target port box.
        val line = ForwardedDirectPortUiData(lifetime).asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet())
        val portBox = line[PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE.ordinal] as BeTextBox
        // Sets the text and reads the validation state straight away, so validation runs as the
        // text changes.
        fun typed(text: String) = portBox.text.set(text).let { portBox.validationResult.value.state }

        assertEquals(ValidationStates.validationError, typed("abc"))
        assertEquals(ValidationStates.validationError, typed("70000"))
        // 8081 was forwarded above. 8082 is a number, lies within 1..65535 and is free, so it
        // passes.
        assertEquals(ValidationStates.validationError, typed("8081"))
        assertEquals(ValidationStates.validationPassed, typed("8082"))
    }
}
