// Stands in for the quick-action popup library's QuickActionItem (lib.widget.quickaction).
package lib.widget.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

public class QuickActionItem {

    Drawable icon;
    View.OnClickListener listener;

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
