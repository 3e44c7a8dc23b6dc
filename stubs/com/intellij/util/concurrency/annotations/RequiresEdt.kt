// Stand-in for the host platform's mark of a method that must be called on the event dispatch thread.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
