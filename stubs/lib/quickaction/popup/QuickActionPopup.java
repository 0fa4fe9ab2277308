// Stands in for the quick-action popup library's QuickActionPopup (lib.quickaction.popup).
package lib.quickaction.popup;

import android.view.View;

import action.popup.menu.ActionPopup;

public class QuickActionPopup extends ActionPopup {

    public QuickActionPopup(View anchor) {
        super(anchor);
    }

    public void prepare() {
        clearActions();
    }

    public void addActionItem(QuickActionItem item) {
        addAction(item.icon, item.listener);
    }

    public void addItem(QuickActionItem item) {
        addAction(item.icon, item.listener);
    }

    public void show() {
        showBelowAnchor();
    }
}
