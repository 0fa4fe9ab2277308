// Stands in for the quick-action popup library's action item.
package quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

public class QuickActionMenuItem {

    Drawable icon;
    View.OnClickListener listener;

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
