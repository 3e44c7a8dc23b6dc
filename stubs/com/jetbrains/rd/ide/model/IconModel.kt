// Stand-in for the generated model of an icon.
package com.jetbrains.rd.ide.model

import javax.swing.Icon

class IconModel(val icon: Icon)
