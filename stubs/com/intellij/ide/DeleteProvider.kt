// Stand-in for the host platform's delete provider of a data context.
package com.intellij.ide

interface DeleteProvider
