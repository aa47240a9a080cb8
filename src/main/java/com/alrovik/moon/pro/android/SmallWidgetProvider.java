package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This is the WidgetProvider class for the small widget layout.
 */


public class SmallWidgetProvider extends BaseWidgetProvider {
    /**
     * Widget provider for the small layout. It tags incoming intents with that layout before the
     * base class handles them.
     */
    static final String TAG = "MoonPhase.SmallWidgetProvider";

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        //
        // Add the small layout id to the extras of the Intent that we pass to our super.
        //
        if (intent.getExtras() != null) {
            // Copies the extras, adds the layout id, and merges the result back into the same
            // Intent.
            Bundle localExtras = new Bundle(intent.getExtras());
            localExtras.putInt("com.alrovik.moon.pro.android.layoutId", R.layout.moonwidget_small);
            intent.putExtras(localExtras);
        }

        super.onReceive(context, intent);
    }
}
