/*
 * Static helper returning the system default locale list from LocaleList.getDefault.
 */
package app.widgets;

import android.os.LocaleList;

public abstract class LocaleUtils {
    public static LocaleList getLocales() {
        return LocaleList.getDefault();
    }
}
