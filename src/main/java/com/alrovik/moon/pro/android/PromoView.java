/*
 * Layout that hides itself once attached unless every condition for promoting the companion app
 * holds. Neither its main nor its licence package may be installed, and the screen must count as
 * tall. The language must not be Korean, and the build's channel name must be "google" so a store
 * intent is made. When shown, clicks go to a PromoViewClickListener with that intent. launchMarket
 * starts a market intent with version-dependent flags and shows a toast if that fails.
 */
package com.alrovik.moon.pro.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

import app.share.PromoViewClickListener;

import me.drakeet.support.toast.ToastCompat;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.channel.Channel;

/**
 * Promotes the companion clock app when it isn't installed.
 */
public class PromoView
    extends RelativeLayout
{

  public PromoView(Context context) {
    this(context, null);
  }

  public PromoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PromoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Context context = getContext();
    // Either package counts as installed; the licence package is checked only when the main lookup
    // fails.
    boolean hasBrother = false;
    try {
      context.getPackageManager().getPackageInfo("com.daylightclock.android", 0);
      hasBrother = true;
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (!hasBrother) {
      try {
        context.getPackageManager().getPackageInfo("com.daylightclock.android.license", 0);
        hasBrother = true;
      } catch (PackageManager.NameNotFoundException e) {
      }
    }

    // in the Google channel, link to the store listing
    Intent goThereIntent = null;
    if (!hasBrother && context.getString(R.string.channel_name).equalsIgnoreCase("google")) {
      // The two extra strings are campaign parameters, with this app's package name as the source.
      goThereIntent = Channel.getInstance().getStoreIntent("com.daylightclock.android", "utm_source=" + context.getPackageName(), "utm_campaign=nav_menu");
    }
    if (hasBrother || !getResources().getBoolean(R.bool.is_tall) ||
        Locale.getDefault().getLanguage().equals("ko") || goThereIntent == null) {
      setVisibility(GONE);
    }
    else {
      setOnClickListener(new PromoViewClickListener(goThereIntent, this));
    }
  }

  public static void launchMarket(Intent intent, Context context, View view) {
    // Below Lollipop the intent gets CLEAR_WHEN_TASK_RESET; from Lollipop on it gets NEW_DOCUMENT,
    // which has the same constant value.
    if (DebugFlags.sdkLevel < Build.VERSION_CODES.LOLLIPOP)  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    else                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    try {
      context.startActivity(intent);
    } catch(Exception e) {
      ToastCompat.makeText(context, R.string.no_market, Toast.LENGTH_SHORT).show();
    }
  }

}
