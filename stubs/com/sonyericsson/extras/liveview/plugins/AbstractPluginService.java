// Stand-in for the LiveView watch host app's plug-in SDK, which no registry serves: the plug-in
// base service with only the members LiveViewService uses. The host app would bind the plug-in and
// call startPlugin, button and the others; here a caller does so. What the plug-in sends to the
// watch goes to the LiveViewAdapter stand-in, which keeps it.
package com.sonyericsson.extras.liveview.plugins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public abstract class AbstractPluginService extends Service {

    protected SharedPreferences mSharedPreferences;
    protected LiveViewAdapter mLiveViewAdapter;
    protected int mPluginId;

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mLiveViewAdapter = new LiveViewAdapter();
        mPluginId = 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract boolean isSandboxPlugin();

    protected abstract void startWork();

    protected abstract void stopWork();

    protected abstract void onServiceConnectedExtended(ComponentName className, IBinder service);

    protected abstract void onServiceDisconnectedExtended(ComponentName className);

    protected abstract void onSharedPreferenceChangedExtended(SharedPreferences prefs, String key);

    protected abstract void startPlugin();

    protected abstract void stopPlugin();

    protected abstract void button(String buttonType, boolean doublepress, boolean longpress);

    protected abstract void displayCaps(int displayWidthPx, int displayHeigthPx);

    protected abstract void onUnregistered();

    protected abstract void openInPhone(String openInPhoneAction);

    protected abstract void screenMode(int mode);
}
