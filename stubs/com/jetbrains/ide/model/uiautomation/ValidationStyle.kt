// Stand-in for the generated model of how a control shows its validation result.
package com.jetbrains.ide.model.uiautomation

enum class ValidationStyle { Border, InnerBorder }
