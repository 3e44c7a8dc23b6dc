// Stand-in for the UI DSL's result of a validation rule.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val text: String? = null, val states: ValidationStates)
