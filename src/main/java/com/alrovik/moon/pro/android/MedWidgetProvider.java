/*
 * Tags each incoming intent with the medium widget layout, then lets the base provider handle it.
 */
package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MedWidgetProvider extends BaseWidgetProvider {
    static final String TAG = "MoonPhase.MedWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
		// Intents without extras reach the base class unchanged.
		if (intent.getExtras() != null) {
			Bundle extras = new Bundle(intent.getExtras());
			extras.putInt("com.alrovik.moon.pro.android.layoutId", R.layout.moonwidget_medium);
			intent.putExtras(extras);
		}
    	super.onReceive(context, intent);
    }

}
