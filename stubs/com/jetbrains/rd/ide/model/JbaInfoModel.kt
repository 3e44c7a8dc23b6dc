// Stand-in for the generated account model, with its call arguments and answers: the server asks the client's account.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

class JbaInfoModel {
    val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
    val performLogin = RdCall<LoginParams, JbaLoginResult>()
    val getAvailableLicenses = RdCall<GetLicensesParams, JbaLicenseListResult>()
    val issueTrialLicense = RdCall<IssueTrialLicenseParams, JbaLicenseListResult>()
    val issueTrialLicenseDryRun = RdCall<GetLicensesParams, JbaLicenseListResult>()
    val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, JbaAgreementAcceptanceResult>()

    /** The client's authentication, null while it is logged out. */
    val jbaAuthData = Property<JbaAuthData?>(null)
}

enum class JbaLoginMode { Auto, Web }

data class LoginParams(val loginMode: JbaLoginMode, val authProviderId: String?)
data class GetLicensesParams(val productCode: String)
data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)
data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

data class JbaServiceConfigurationModel(val accountServerUrl: String)
data class JbaUser(val id: String, val loginName: String)
data class JbaAuthData(val jbaUser: JbaUser?, val idToken: String?)

/** An answer is the error's message when there is one. */
data class JbaLoginResult(val user: JbaUser?, val errorMessage: String?)
data class JbaLicenseListResult(val licenseIds: List<String>, val errorMessage: String?)
data class JbaAgreementAcceptanceResult(val errorMessage: String?)

val IProtocol.jbaInfoModel: JbaInfoModel
    get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }
