// Stand-in for the UI DSL's link builder.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(label: String, lifetime: Lifetime, href: String? = null, onClick: (() -> Unit)? = null): BeLink = BeLink(label, href, onClick)
