/*
 * Forwards system clock broadcasts to one listener. onStart registers this receiver on the stored
 * context for time-set, time-zone and minute-tick actions, onReceive passes those action strings
 * to onTimeChanged, and onStop unregisters it, so onStart must come before onStop.
 */
package name.raltelio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class TimeReceiver extends BroadcastReceiver {
   private static final String TAG = "TimeReceiver";
   private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
   private TimeListener myListener = null;
   private Context appContext;

   public interface TimeListener {
      /**
       * Receive listener messages for either the clock or the minute
       * @param what is the action, one of ACTION_TIME_CHANGED ("android.intent.action.TIME_SET"), "android.intent.action.TIMEZONE_CHANGED" or "android.intent.action.TIME_TICK"
       */
      public void onTimeChanged(String what);
   }

   public TimeReceiver(final Context context, final TimeListener listener) {
      if (DOLOG.value) Log.d(TAG, "constructor");
      appContext = context;
      myListener = listener;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      if (DOLOG.value) Log.d(TAG, "onReceive " + intent.getAction());
      if (intent != null) {
         final String action = intent.getAction();
         // Only these three actions reach the listener; any other action delivered here is
         // dropped.
         if (Intent.ACTION_TIME_CHANGED.equals(action)
             || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
             || Intent.ACTION_TIME_TICK.equals(action)) {
            onTimeChanged(action);
         }
      }
   }
   
   /**
    * Subclasses can override this hook; with a null listener the event is discarded.
    */
   protected void onTimeChanged(final String what) {
      if (myListener != null)
         myListener.onTimeChanged(what);
   }
   
   public void onStart() {
      if (DOLOG.value) Log.d(TAG, "onStart");
       IntentFilter actionFilter = new IntentFilter();
       actionFilter.addAction(Intent.ACTION_TIME_CHANGED);
       actionFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
       // Android delivers TIME_TICK once a minute, and only to receivers registered at run time
       // like this one.
       actionFilter.addAction(Intent.ACTION_TIME_TICK);
       appContext.registerReceiver(this, actionFilter);
   }
   
   public void onStop() {
      if (DOLOG.value) Log.d(TAG, "onStop");
      // Android throws IllegalArgumentException here if this receiver is not currently registered.
      appContext.unregisterReceiver(this);
   }
}
