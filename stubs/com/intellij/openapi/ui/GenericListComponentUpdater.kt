// Stand-in for the host platform's updater of a chooser's items in the background.
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T>
