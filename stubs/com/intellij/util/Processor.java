// Stand-in for the host platform's processor of values: returns whether to go on.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
