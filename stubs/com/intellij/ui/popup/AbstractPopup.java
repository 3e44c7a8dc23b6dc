// Stand-in for the host platform's popup implementation: holds its listeners, settings and state; a popup shown at a component goes to the point under or in the centre of it; cancel tells the listeners and disposes the popup.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
  private final JComponent content = new JPanel();
  private final CaptionPanel caption = new CaptionPanel();
  private Project project;
  private Dimension size;
  private boolean ok;
  private boolean cancelled;
  private boolean disposed;

  public void addListener(JBPopupListener listener) { listeners.add(listener); }

  public void removeListener(JBPopupListener listener) { listeners.remove(listener); }

  public void setAdText(String s, int alignment) {}

  public CaptionPanel getTitle() { return caption; }

  public void setCaption(String title) {}

  public boolean isModalContext() { return false; }

  public void setFinalRunnable(Runnable finalRunnable) {}

  public void setRequestFocus(boolean requestFocus) {}

  public void setMinimumSize(Dimension size) {}

  public void setSpeedSearchAlwaysShown() {}

  public void setSpeedSearchEmptyText(String text) {}

  /**
   * Always false here, shown or not, while the platform's popup reports whether it is on screen.
   */
  public boolean isVisible() { return false; }

  public boolean isPersistent() { return false; }

  public void showInCenterOf(Component component) {
    show(new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2)));
  }

  public void showUnderneathOf(Component component) { show(new RelativePoint(component, new Point(0, component.getHeight()))); }

  public void showUnderneathOf(Component component, boolean useAlignment) { showUnderneathOf(component); }

  /**
   * Keeps only the component and drops the point that showInCenterOf and showUnderneathOf work
   * out, while the platform's popup opens at that point.
   */
  public void show(RelativePoint point) { show(point.getComponent()); }

  /**
   * Empty, so no show call puts anything on screen, unlike the platform's popup.
   */
  public void show(Component owner) {}

  public void showInBestPositionFor(DataContext dataContext) {}

  public void showInBestPositionFor(Editor editor) {}

  public void showInScreenCoordinates(Component owner, Point point) {}

  public void showInFocusCenter() {}

  public void showImpl(PopupShowOptionsBuilder showOptions) {}

  public void showCenteredInCurrentWindow(Project project) { this.project = project; }

  public boolean canShow() { return true; }

  public JComponent getContent() { return content; }

  public JComponent getComponent() { return getContent(); }

  public Project getProject() { return project; }

  public void setSize(Dimension size) { this.size = size; }

  public Dimension getSize() { return size; }

  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }

  public void pack(boolean width, boolean height) {}

  public void moveToFitScreen() {}

  public boolean isFocused() { return false; }

  public boolean isNativePopup() { return false; }

  public void setOk(boolean ok) { this.ok = ok; }

  protected void beforeShow() {}

  public void cancel() { cancel(null); }

  public void cancel(InputEvent e) {
    if (cancelled) return;
    cancelled = true;
    for (JBPopupListener listener : listeners) listener.onClosed(new LightweightWindowEvent(this, ok));
    Disposer.INSTANCE.dispose(this);
  }

  @Override
  public void dispose() { disposed = true; }

  public boolean isDisposed() { return disposed; }

  public static Window getCurrentWindow(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }
}
