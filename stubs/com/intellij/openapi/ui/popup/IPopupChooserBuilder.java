// Stand-in for the host platform's builder interface of a popup that chooses among items.
package com.intellij.openapi.ui.popup;

public interface IPopupChooserBuilder<T> {
  JBPopup createPopup();
}
