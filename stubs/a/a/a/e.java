// Stands in for the quick-action popup library's popup (a.a.a.e).
package a.a.a;

import android.view.View;

import action.popup.menu.ActionPopup;

public class e extends ActionPopup {

    public e(View anchor) {
        super(anchor);
    }

    public void c() {
        clearActions();
    }

    public void a(c item) {
        addAction(item.icon, item.listener);
    }

    public void d() {
        showBelowAnchor();
    }

    public void b() {
        dismiss();
    }
}
