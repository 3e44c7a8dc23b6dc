// Stand-in for the generated model of validation states.
package com.jetbrains.ide.model.uiautomation

enum class ValidationStates { validationPassed, validationError, validationWarning }
