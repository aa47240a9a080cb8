/*
 * Static wrapper that returns the platform's system pointer icon of the given type for a context.
 */
package app.share;

import android.content.Context;
import android.view.PointerIcon;

public abstract class PointerIconHelper {
    public static PointerIcon getSystemIcon(Context context, int type) {
        return PointerIcon.getSystemIcon(context, type);
    }
}
