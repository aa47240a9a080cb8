/*
 * Passes broadcasts to BaseWidgetProvider after adding the large layout id to the extras, so the
 * updater service draws these instances with moonwidget_large.
 */
package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Extension of BaseWidgetProvider used to start up the large version of the widget.
 */
public class LargeWidgetProvider extends BaseWidgetProvider {
    static final String TAG = "MoonPhase.LargeWidgetProvider";
    
	@Override
	public void onReceive(Context context, Intent intent) {
        
		if (intent.getExtras() != null) {
		    Bundle bundle = new Bundle(intent.getExtras());
			bundle.putInt(LAYOUT_ID_KEY, R.layout.moonwidget_large);
			intent.putExtras(bundle);
		}
		
		super.onReceive(context, intent);

	}

}
