// Stand-in for the host platform's context in which a mod command runs.
package com.intellij.modcommand

class ActionContext
