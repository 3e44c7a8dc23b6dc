// Stand-in for the host platform's tracker of where a popup or balloon points: its component and point; a static one keeps a fixed point.
package com.intellij.util.ui;

import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;

public abstract class PositionTracker<T> {
  private final Component component;

  protected PositionTracker(Component component) { this.component = component; }

  public Component getComponent() { return component; }

  public abstract RelativePoint recalculateLocation(T target);

  public static final class Static<T> extends PositionTracker<T> {
    private final RelativePoint point;

    /**
     * Accepts a null point and keeps no component, while the platform's Static fails on it.
     */
    public Static(RelativePoint point) {
      super(point == null ? null : point.getComponent());
      this.point = point;
    }

    @Override
    public RelativePoint recalculateLocation(T target) { return point; }
  }
}
