// Stands in for the quick-action popup library's popup.
package quickaction;

import android.view.View;

import action.popup.menu.ActionPopup;

public class QuickActionMenu extends ActionPopup {

    public QuickActionMenu(View anchor) {
        super(anchor);
    }

    public void clear() {
        clearActions();
    }

    public void addItem(QuickActionMenuItem item) {
        addAction(item.icon, item.listener);
    }

    public void show() {
        showBelowAnchor();
    }
}
