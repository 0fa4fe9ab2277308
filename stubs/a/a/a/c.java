// Stands in for the quick-action popup library's action item (a.a.a.c).
package a.a.a;

import android.graphics.drawable.Drawable;
import android.view.View;

public class c {

    Drawable icon;
    View.OnClickListener listener;

    public void a(Drawable icon) {
        this.icon = icon;
    }

    public void a(View.OnClickListener listener) {
        this.listener = listener;
    }
}
