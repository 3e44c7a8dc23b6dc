// Stand-in for the host platform's account service: only the types of its answers, which the client's side gives here.
package com.intellij.ui

interface JBAccountInfoService {
    data class JbaServiceConfiguration(val accountServerUrl: String)

    enum class LoginMode { AUTO, WEB }

    sealed interface LoginResult {
        data class LoginSuccessful(val jbaUser: JBAData) : LoginResult
        data class LoginFailed(val errorMessage: String) : LoginResult
    }

    sealed interface LicenseListResult {
        data class LicenseList(val licenseIds: List<String>) : LicenseListResult
        data class RequestFailed(val errorMessage: String) : LicenseListResult
    }

    data class JBAData(val id: String, val loginName: String)

    sealed interface AgreementAcceptanceResult {
        data object Success : AgreementAcceptanceResult
        data class Failure(val errorMessage: String) : AgreementAcceptanceResult
    }
}
