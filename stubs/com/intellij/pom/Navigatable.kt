// Stand-in for the host platform's element one can navigate to.
package com.intellij.pom

interface Navigatable
