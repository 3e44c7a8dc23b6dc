/*
 * Tests that the backend account host forwards each account call to the client over the protocol's
 * jbaInfoModel and converts the answers into platform types. The test plays the client by setting
 * a handler on each call and recording every argument in asked. It then checks the converted
 * results, the order and shape of what reached the client, and that user data follows the auth
 * data the client sets.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.JbaAuthData
import com.jetbrains.rd.ide.model.JbaLicenseListResult
import com.jetbrains.rd.ide.model.JbaLoginMode
import com.jetbrains.rd.ide.model.JbaLoginResult
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUser
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  @Test
  fun `account calls go to the client and come back converted, licences are refused, user data follows the client`() = runBlocking {
    val protocol = Protocol()
    val session = ClientAppSession().apply { registerService(IProtocol::class.java, protocol) }
    val asked = ArrayList<Any>()
    val user = JbaUser("u1", "jo")
    // The client's part: its account answers the login and the agreement, and refuses licences and trials.
    protocol.jbaInfoModel.apply {
      getServiceConfiguration.set { JbaServiceConfigurationModel("https://account.example") }
      performLogin.set { asked += it; JbaLoginResult(user, null) }
      getAvailableLicenses.set { asked += it.productCode; JbaLicenseListResult(emptyList(), "refused") }
      issueTrialLicense.set { asked.add(it.consentOptions); JbaLicenseListResult(emptyList(), "refused") }
      issueTrialLicenseDryRun.set { asked += it.productCode; JbaLicenseListResult(emptyList(), "refused") }
      recordAgreementAcceptance.set { asked += it; JbaAgreementAcceptanceResult(null) }
    }
    // The host is taken per session, so it talks over the protocol registered on this session.
    val host = BackendJbaInfoModelHost.getInstance(session)
    val refused = JBAccountInfoService.LicenseListResult.RequestFailed("refused")

    assertEquals(JBAccountInfoService.JbaServiceConfiguration("https://account.example"), host.getServiceConfiguration())
    // The client's JbaUser("u1", "jo") becomes JBAData with the same fields, and LoginMode.WEB
    // travels as JbaLoginMode.Web.
    assertEquals(JBAccountInfoService.LoginResult.LoginSuccessful(JBAccountInfoService.JBAData("u1", "jo")),
                 host.performLogin(JBAccountInfoService.LoginMode.WEB, "github"))
    // An empty licence list with an error message turns into RequestFailed with that message, for
    // licences, trials and dry runs alike.
    assertEquals(refused, host.getAvailableLicenses("XX"))
    assertEquals(refused, host.issueTrialLicense("XX", listOf("mail")))
    assertEquals(refused, host.dryRunIssueTrialLicense("YY"))
    // A null error from the client means Success.
    assertEquals(JBAccountInfoService.AgreementAcceptanceResult.Success, host.recordAgreementAcceptance("XX", "eua", Version(2, 1)))
    // Version(2, 1) is sent as the string "2.1", and the trial call hands over only its consent
    // options.
    assertEquals(listOf(LoginParams(JbaLoginMode.Web, "github"), "XX", listOf("mail"), "YY", RecordAgreementAcceptanceParams("XX", "eua", "2.1")), asked)

    // With no auth data yet there is no user; setting it on the client side updates both the user
    // data and the id token.
    assertNull(host.userData.value)
    protocol.jbaInfoModel.jbaAuthData.set(JbaAuthData(user, "token"))
    assertEquals(JBAccountInfoService.JBAData("u1", "jo") to "token", host.userData.value to host.idToken.value)
  }
}
