/*
 * Forwards JetBrains Account requests from the backend to the connected client over the session's
 * rd protocol. Each suspending method wraps its arguments in a model params object, starts the
 * matching call on jbaInfoModel with startSuspending, and turns the reply back into a
 * JBAccountInfoService type with fromModel. Two property views follow the shared jbaAuthData
 * property and expose the signed-in user and the ID token.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.framework.startSuspending
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
    companion object {
        /**
         * The host is fetched as a service of the given session, so each client session has its
         * own instance.
         */
        fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
    }

    /**
     * The getter reads the model from the session protocol on every use instead of caching it.
     */
    private val jbaInfoModel: JbaInfoModel
        get() = session.protocol.jbaInfoModel

    suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration =
        jbaInfoModel.getServiceConfiguration.startSuspending(Unit).fromModel()

    suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?): JBAccountInfoService.LoginResult =
        jbaInfoModel.performLogin.startSuspending(LoginParams(loginMode.toModel(), authProviderId)).fromModel()

    suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult =
        jbaInfoModel.getAvailableLicenses.startSuspending(GetLicensesParams(productCode)).fromModel()

    /**
     * IssueTrialLicenseParams takes the consent options first and the product code second, the
     * reverse of this method's parameter order.
     */
    suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult =
        jbaInfoModel.issueTrialLicense.startSuspending(
          IssueTrialLicenseParams(consentOptions, productCode)
        ).fromModel()

    /**
     * The dry run sends the same params type as getAvailableLicenses, so it carries no consent
     * options.
     */
    suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult =
        jbaInfoModel.issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode)).fromModel()

    /**
     * The initializer runs once at construction, so the view stays bound to the model present
     * then. It yields null both when there is no auth data and when the auth data has no user.
     */
    val userData: IPropertyView<JBAccountInfoService.JBAData?> = jbaInfoModel.jbaAuthData.map { jbaAuthData ->
        jbaAuthData?.let {
            jbaAuthData.jbaUser?.fromModel()
        }
    }

    /**
     * Yields null when no auth data is set.
     */
    val idToken: IPropertyView<String?> = jbaInfoModel.jbaAuthData.map { jbaAuthData ->
        jbaAuthData?.idToken
    }

    /**
     * The accepted version goes over the wire as its toString form.
     */
    suspend fun recordAgreementAcceptance(
        productCode: String,
        documentName: String,
        acceptedVersion: Version,
    ): JBAccountInfoService.AgreementAcceptanceResult =
        jbaInfoModel.recordAgreementAcceptance.startSuspending(
            RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString()),
        ).fromModel()
}
