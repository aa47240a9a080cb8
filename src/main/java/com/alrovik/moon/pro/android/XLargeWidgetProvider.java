/*
 * Extra-large moon widget provider. Every incoming intent that carries extras gets this layout's
 * id added, then is passed to BaseWidgetProvider for the shared handling.
 */
package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class XLargeWidgetProvider extends BaseWidgetProvider {

    static final String TAG = "MoonPhase.XLargeWidgetProvider";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = new Bundle(intent.getExtras());
            extras.putInt("com.alrovik.moon.pro.android.layoutId", R.layout.moonwidget_xlarge);
            intent.putExtras(extras);
        }
        super.onReceive(context, intent);
     }


}
