// Stand-in for the host platform's choice whether an undo asks for confirmation.
package com.intellij.openapi.command

/**
 * Only DEFAULT here; the IntelliJ Platform enum has more values.
 */
enum class UndoConfirmationPolicy { DEFAULT }
