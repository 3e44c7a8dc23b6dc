// Stand-in for the host platform's copy, cut and paste providers of a data context.
package com.intellij.ide

interface CopyProvider

interface CutProvider

interface PasteProvider
