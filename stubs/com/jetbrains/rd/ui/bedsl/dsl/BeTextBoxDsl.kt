// Stand-in for the UI DSL's text box builders: a text box edits its property; a rule validates each new text, not the initial one.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

fun textBox(valueProp: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(valueProp)

fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
    var initial = true
    text.advise(lifetime) {
        if (initial) {
            initial = false
            return@advise
        }
        val check = rule(it)
        validationResult.set(ValidationResult(check.states, check.text))
    }
}
