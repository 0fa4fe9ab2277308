// Stands in for the quick-action popup library's QuickActionWindow (lib.widget.quickaction).
package lib.widget.quickaction;

import android.view.View;

import action.popup.menu.ActionPopup;

public class QuickActionWindow extends ActionPopup {

    public QuickActionWindow(View anchor) {
        super(anchor);
    }

    public void setup() {
        clearActions();
    }

    public void addActionItem(QuickActionItem item) {
        addAction(item.icon, item.listener);
    }

    public void show() {
        showBelowAnchor();
    }
}
