// Stand-in for the rd platform's conversions between the account service's types and the account model.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.JbaLicenseListResult
import com.jetbrains.rd.ide.model.JbaLoginMode
import com.jetbrains.rd.ide.model.JbaLoginResult
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUser

fun JBAccountInfoService.LoginMode.toModel(): JbaLoginMode = when (this) {
    JBAccountInfoService.LoginMode.AUTO -> JbaLoginMode.Auto
    JBAccountInfoService.LoginMode.WEB -> JbaLoginMode.Web
}

fun JbaServiceConfigurationModel.fromModel() = JBAccountInfoService.JbaServiceConfiguration(accountServerUrl)

fun JbaUser.fromModel() = JBAccountInfoService.JBAData(id, loginName)

fun JbaLoginResult.fromModel(): LoginResult = user?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage.orEmpty())

fun JbaLicenseListResult.fromModel(): LicenseListResult =
    errorMessage?.let { LicenseListResult.RequestFailed(it) } ?: LicenseListResult.LicenseList(licenseIds)

fun JbaAgreementAcceptanceResult.fromModel(): AgreementAcceptanceResult =
    errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success
