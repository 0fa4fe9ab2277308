// Stands in for the quick-action popup library's ActionPopup (action.popup.menu): a row of icon buttons in a PopupWindow.
package action.popup.menu;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup shown below its anchor view, holding one icon button per action.
 */
public class ActionPopup {

    private final View anchor;
    private final LinearLayout row;
    private final PopupWindow window;

    public ActionPopup(View anchor) {
        this.anchor = anchor;
        row = new LinearLayout(anchor.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xff303030));
        window.setOutsideTouchable(true);
    }

    /** Removes every action. */
    protected void clearActions() {
        row.removeAllViews();
    }

    /** Adds an action button with the given icon. */
    protected void addAction(Drawable icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(row.getContext());
        button.setImageDrawable(icon);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    /** Shows the popup below the anchor view. */
    protected void showBelowAnchor() {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
