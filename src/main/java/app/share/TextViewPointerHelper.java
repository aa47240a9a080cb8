/*
 * Static wrapper that sets the given pointer icon on a TextView.
 */
package app.share;

import android.view.PointerIcon;
import android.widget.TextView;

public abstract class TextViewPointerHelper {
    public static void setPointerIcon(TextView textView, PointerIcon icon) {
        textView.setPointerIcon(icon);
    }
}
