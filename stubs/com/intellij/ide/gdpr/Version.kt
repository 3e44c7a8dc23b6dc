// Stand-in for the host platform's version of a user agreement.
package com.intellij.ide.gdpr

class Version(private val major: Int, private val minor: Int) {
    override fun toString(): String = "$major.$minor"
}
