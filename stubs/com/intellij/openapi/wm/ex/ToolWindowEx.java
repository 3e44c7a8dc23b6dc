// Stand-in for the host platform's extended tool window: its decorator, decoration and watcher.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.openapi.wm.impl.InternalDecorator;
import com.intellij.ui.content.ContentManager;
import javax.swing.Icon;

public interface ToolWindowEx extends ToolWindow {
    InternalDecorator getDecorator();
    ToolWindowDecoration getDecoration();
    ToolWindowType getInternalType();
    void installWatcher(ContentManager contentManager);
    void stretchWidth(int value);
    void stretchHeight(int value);

    final class ToolWindowDecoration {
        private final Icon icon;
        private final ActionGroup actionGroup;

        public ToolWindowDecoration(Icon icon, ActionGroup actionGroup) {
            this.icon = icon;
            this.actionGroup = actionGroup;
        }

        public Icon getIcon() { return icon; }

        public ActionGroup getActionGroup() { return actionGroup; }
    }
}
