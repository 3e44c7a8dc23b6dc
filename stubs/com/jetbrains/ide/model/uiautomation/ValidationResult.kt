// Stand-in for the generated model of a control's validation result.
package com.jetbrains.ide.model.uiautomation

class ValidationResult(val state: ValidationStates, val text: String? = null)
