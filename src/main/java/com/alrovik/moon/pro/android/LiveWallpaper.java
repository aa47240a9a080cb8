/*
 * Runs the app's OpenGL live wallpaper: onCreateEngine hands the system a MoonEngine, which gives
 * a MoonRenderer the moon's illumination angle, eclipse state and tilt for the current time and
 * place, and asks for a frame only after such a change. Redraws come from the app's own update
 * broadcasts and onCommand, from a minute tick or half-hour alarm set while visible, and from
 * location changes. Home-screen scrolling moves the moon either directly, through angle and offset
 * setters, or in the small-rotation mode through a background spring thread. The static helpers
 * detect whether this package's wallpaper is active, recognise update actions, and clear the
 * wallpaper with an optional notification.
 */
package com.alrovik.moon.pro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import dev.raltelio.Utils;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.LicenseChecker;
import name.raltelio.common.channel.Channel;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Imagery;
import name.raltelio.common.spacetime.MoonPhase;

import ephemeris.MoonModel;

import gl.GLWallpaperBase;

import util.NotifChannelHelper;
import util.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveWallpaper extends GLWallpaperBase {

    /**
     * Shared settings object; the engine reads only its debug flag here, to gate logging.
     */
    private static final Utils.AppSettings config = MoonApp.SETTINGS;

    /**
     * Package-level access to the same settings object the engine uses.
     */
    static Utils.AppSettings getConfig() {
        return config;
    }

    public static boolean isWallpaperActive(Context ctx) {
        final WallpaperManager wpm = WallpaperManager.getInstance(ctx);

        if (wpm == null) {
            return false;
        }

        WallpaperInfo wpi;

        // True only when a live wallpaper is set and its package matches this app's package; a
        // static image wallpaper gives null info and so false.
        if ((wpi = wpm.getWallpaperInfo()) != null && ctx != null
                && ctx.getPackageName().equals(wpi.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Matches the two app-specific update broadcasts and the system time-change action;
     * updateReceiver and onCommand use it to decide whether to redraw.
     */
    public static boolean isUpdateAction(String action) {
        return "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND".equals(action)
                || "com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC".equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action);
    }

    public static void clearWallpaper(Context ctx, boolean notify) {
        // From API 33 (TIRAMISU) the active-wallpaper check is skipped and clear() is always
        // attempted; on older versions it runs only while this app's wallpaper is showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || isWallpaperActive(ctx)) {
            try {
                WallpaperManager.getInstance(ctx).clear();
            } catch (Exception e) {
                Log.w("LiveWallpaper", "Trouble clearing wallpaper", e);
                // A failed clear returns early, so no notification says the wallpaper was
                // disabled.
                return;
            }
            if (notify) {
                NotificationManager nm =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from API 26, where the low-importance channel
                // has to be created before posting to it; creating it again on a later call does
                // not duplicate it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel(
                                    "notif_channel_other",
                                    ctx.getString(R.string.notif_channel_other_title),
                                    NotificationManager.IMPORTANCE_LOW);
                    nm.createNotificationChannel(channel);
                }
                NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "notif_channel_other");

                // Tapping the notification opens MoonActivity in a new task, because the context
                // may not be an activity, and the notification dismisses itself.
                b.setContentTitle(ctx.getText(R.string.lwp_disabled))
                        .setSmallIcon(R.drawable.ic_notif_generic)
                        .setAutoCancel(true)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        ctx,
                                        0,
                                        new Intent(ctx, MoonActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                        PendingIntent.FLAG_IMMUTABLE));

                // The fixed id 1004 means repeated calls replace a single notification instead of
                // stacking new ones.
                nm.notify(1004, b.build());
            }
        }
    }

    @Override
    public GLWallpaperBase.GLEngine onCreateEngine() {
        if (config.debug) Log.d("LiveWallpaper", "onCreateEngine");
        // Each call builds a new engine that holds its own renderer, receivers and scroll state.
        return new MoonEngine();
    }

    /**
     * Drives one wallpaper surface. Lifecycle callbacks set up and tear down the renderer and
     * receivers, visibility changes switch scheduling and location updates on and off, and offset
     * changes turn launcher scrolling into renderer angles and offsets.
     */
    class MoonEngine extends GLWallpaperBase.GLEngine
            implements LicenseChecker.Callback,
                    MoonRenderer.ImageryListener {
        private MoonRenderer renderer;
        /**
         * Starts as true, so drawWallpaper leaves the renderer alone until onResume has run.
         */
        private boolean paused = true;

        private Geo.NamedLocation place;
        private Preferences prefs;
        private Channel sessionHelper;
        /**
         * Set only when setSchedule falls back to the half-hour alarm, so clearSchedule cancels an
         * alarm only if one was created.
         */
        private PendingIntent alarmIntent = null;
        /**
         * Palette computed on first request and then kept for the engine's lifetime.
         */
        private WallpaperColors colors;

        /**
         * Last offsets handled; x must differ from the stored value before the renderer is moved
         * horizontally.
         */
        private float prevXOffset = 0.0f;
        private float prevYOffset = 0.0f;
        /**
         * Home panel as a horizontal offset: 0 is left, 0.5 is middle and 1 is right.
         */
        private float panelPosition = 0.5f;
        /**
         * -1 can never equal a real panel position, so the first visible pass resets the x angle
         * and offset; updateReceiver sets it back to -1 to force that reset again.
         */
        private float prevPanelPosition = -1.0f;
        private boolean slideEnabled, rotateLot, rotateLittle;

        /**
         * setSchedule registers this receiver for time changes and, when the model is available,
         * for the minute tick; it redraws but, unlike updateReceiver, keeps the panel state.
         */
        private final BroadcastReceiver timeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (config.debug) {
                            Log.d(
                                    "LiveWallpaper",
                                    "timeReceiver.onReceive, action=" + intent.getAction());
                        }
                        drawWallpaper(false);
                    }
                };

        private final BroadcastReceiver updateReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (config.debug) {
                            Log.d("LiveWallpaper", "updateReceiver.onReceive, action=" + action);
                        }
                        if (isUpdateAction(action)) {
                            // Resetting the sentinel makes the next onVisibilityChanged clear the
                            // horizontal angle and offset.
                            prevPanelPosition = -1.0f;
                            drawWallpaper(false);
                        }
                    }
                };

        private final DeviceLocation.ChangeListener locationListener =
                new DeviceLocation.ChangeListener() {
                    @Override
                    public void onChange(Geo.NamedLocation here) {
                        if (config.debug) {
                            Log.d("LiveWallpaper", "onLocationChanged here=" + here);
                        }
                        // The first fix is always taken. Later fixes redraw only when they are
                        // more than 16000 distance units from the stored place, so small jitter
                        // does not cause redraws.
                        if (place == null || here.distanceTo(place) > 16000.0f) {
                            place = new Geo.NamedLocation(here);
                            drawWallpaper(false);
                        }
                    }
                };

        @Override
        public void onImageryLoaded(Imagery.ImageryResult result) {
            try {
                // Any NullPointerException thrown by requestRender is swallowed, so this callback
                // never passes it on.
                requestRender();
            } catch (NullPointerException e) { }
        }

        @Override
        public void onTileTotal(int total) { }

        @Override
        public void onTileProgress(int progress) { }

        @Override
        public void onLicenseChecked(boolean valid, String reason) {
            if (!valid) {
                // An invalid result removes the wallpaper and posts the disabled notification; in
                // either outcome the channel opened in onCreate is disconnected.
                clearWallpaper(getApplicationContext(), true);
            }
            sessionHelper.disconnect();
        }

        @Override
        public void onPause() {
            if (config.debug) {
                Log.d("LiveWallpaper", "MoonEngine.onPause");
            }
            // paused is set before the base pause, so a draw that arrives meanwhile skips the
            // renderer.
            paused = true;
            super.onPause();

            if (renderer != null) {
                renderer.onPause();
            }
        }

        @Override
        public void onResume() {
            if (config.debug) {
                Log.d("LiveWallpaper", "MoonEngine.onResume");
            }

            if (renderer != null) {
                renderer.onResume(LiveWallpaper.this);
                requestRender();
            }
            // The renderer resumes and has a frame queued before the base class resumes; paused is
            // cleared last.
            super.onResume();
            paused = false;
        }

        @Override
        public Bundle onCommand(
                String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            if (config.debug) {
                Log.d("LiveWallpaper", "onCommand, action=" + action);
            }
            if (isUpdateAction(action)) {
                // Every update command reads the device location again, but only the on-demand
                // action draws while the wallpaper is invisible.
                place = new Geo.NamedLocation(DeviceLocation.getInstance(LiveWallpaper.this));
                drawWallpaper(action.equals("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND"));
            }
            return null;
        }

        @Override
        public WallpaperColors onComputeColors() {
            // The star bitmap is decoded once; later calls return the cached colors.
            if (colors == null) {
                colors =
                        WallpaperColors.fromBitmap(
                                BitmapFactory.decodeResource(
                                        getResources(), R.drawable.stars_1024_1024));
            }
            if (config.debug) {
                Log.d("LiveWallpaper", "onComputeColors returning " + colors);
            }
            return colors;
        }

        @Override
        public void onCreate(SurfaceHolder sh) {
            super.onCreate(sh);
            if (config.debug) {
                Log.d("LiveWallpaper", "MoonEngine.onCreate");
            }

            sessionHelper = Channel.getInstance();
            // The check runs only for the preview engine in this exact package, and its result
            // arrives in onLicenseChecked.
            if (isPreview() && getPackageName().equals("com.alrovik.moon.pro.android")) {
                sessionHelper.checkLicense(LiveWallpaper.this, this, MoonApp.LICENSE_KEY);
            }

            prefs = new Preferences(LiveWallpaper.this);

            renderer = new MoonRenderer(LiveWallpaper.this, this);

            // Requests 8-bit red, green, blue and alpha with no depth or stencil buffer.
            setEGLConfigChooser(8, 8, 8, 8, 0, 0);

            setRenderer(renderer);
            // Frames are drawn only after requestRender, which is why the handlers below call it
            // after changing renderer state.
            setRenderMode(RENDERMODE_WHEN_DIRTY);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND");
            intentFilter.addAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC");
            // The receiver is not exported, so only broadcasts from within the app reach it;
            // onDestroy unregisters it.
            ContextCompat.registerReceiver(LiveWallpaper.this, updateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onDestroy() {
            if (config.debug) {
                Log.d("LiveWallpaper", "MoonEngine.onDestroy");
            }
            super.onDestroy();

            // Cancels the alarm and the time receiver before dropping the update receiver
            // registered in onCreate.
            clearSchedule();
            unregisterReceiver(updateReceiver);
        }

        // Rotates and slides the moon as the home screen pages are scrolled.
        @Override
        public void onOffsetsChanged(
                float xOffset,
                float yOffset,
                float xStep,
                float yStep,
                int xPixels,
                int yPixels) {
            if (config.debug) {
                Log.v(
                        "LiveWallpaper",
                        "onOffsetsChanged, xOffset="
                                + xOffset
                                + ", xOffsetStep="
                                + xStep
                                + ", yOffsetStep="
                                + yStep
                                + ", yOffset="
                                + yOffset);
            }

            // Work happens only when x has moved. A launcher that reports an x step under 0.01 is
            // treated as having a single page, and panelPosition becomes 0.
            if (prevXOffset != xOffset) {
                if (Math.abs(xStep) < 0.01f) {
                    panelPosition = 0f;
                }

                // Off-centre panels halve the offset. Example: with panel 0 (left), an xOffset of
                // 0.5 becomes 0.25; with rotateLot the x angle is (0 - 0.25) * -180 = 45, and with
                // slide the x offset is (0 - 0.25) * 2.5 = -0.625.
                float panelDivisor = panelPosition == 0.5f ? 1 : 2;
                xOffset /= panelDivisor;
                if (rotateLittle) {
                    // Small rotation hands the scroll delta to the spring thread instead of
                    // setting the angle; moving from 0.125 to 0.25 adds (0.125) * 15 = 1.875 to
                    // pendingDelta.
                    doNudge((xOffset - prevXOffset) * 15f);
                } else if (rotateLot) {
                    renderer.setAngleX((panelPosition - xOffset) * -180);
                } else {
                    renderer.setAngleX(0f);
                }
                if (slideEnabled) {
                    renderer.setOffsetX((panelPosition - xOffset) * 2.5f);
                    if (!rotateLot) {
                        // Without large rotation, sliding adds a slight turn: at the same offset,
                        // (0 - 0.25) * -4.5 = 1.125.
                        renderer.setAngleX((panelPosition - xOffset) * -4.5f);
                    }
                } else {
                    renderer.setOffsetX(0f);
                }
                // The offset is stored after halving, so the next nudge delta is measured in the
                // same scaled units.
                prevXOffset = xOffset;
            }

            // Vertical movement is ignored when the launcher reports no vertical step, and a
            // yOffset of exactly 0 is skipped.
            if (yStep != 0) {
                if (yOffset != 0 && yOffset != prevYOffset) {
                    if (config.debug) {
                        Log.v(
                                "LiveWallpaper",
                                "yOffset changed, prevYOffset = "
                                        + prevYOffset
                                        + ", yOffset="
                                        + yOffset
                                        + ", yOffsetStep="
                                        + yStep);
                    }
                    if (rotateLot) {
                        // Example: yOffset 0.25 gives an angle of (0.5 - 0.25) * -90 = -22.5 here;
                        // with slide it gives an offset of -2.5 * 0.25 = -0.625 and, without large
                        // rotation, an angle of 0.25 * 4.5 = 1.125.
                        renderer.setAngleY((0.5f - yOffset) * -90);
                    } else {
                        renderer.setAngleY(0f);
                    }
                    if (slideEnabled) {
                        renderer.setOffsetY(
                                -2.5f * (0.5f - yOffset));
                        if (!rotateLot) {
                            renderer.setAngleY((0.5f - yOffset) * 4.5f);
                        }
                    } else {
                        renderer.setOffsetY(0f);
                    }
                    prevYOffset = yOffset;
                }
            }
            // A render is requested on every call, even when neither offset changed.
            requestRender();
        }

        /**
         * Reverses setSchedule: cancels the fallback alarm if one was made and unregisters the
         * time receiver.
         */
        private void clearSchedule() {
            if (config.debug) {
                Log.d("LiveWallpaper", "clearSchedule");
            }

            AlarmManager alma = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alma != null) {
                if (alarmIntent != null) {
                    alma.cancel(alarmIntent);
                }
            }

            try {
                unregisterReceiver(timeReceiver);
            } catch (IllegalArgumentException e) {
                // It was never registered, no need to unregister
            }
        }

        /**
         * onVisibilityChanged calls this when the non-preview wallpaper becomes visible;
         * clearSchedule undoes it when the wallpaper is hidden.
         */
        private void setSchedule() {
            if (config.debug) {
                Log.d("LiveWallpaper", "setSchedule");
            }

            IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);

            // Redraw every minute when the model is available, otherwise every half hour
            if (MoonModel.compute(new MoonPhase(System.currentTimeMillis()), false) != null) {
                tickFilter.addAction(Intent.ACTION_TIME_TICK);

            } else {
                final Intent i =
                        new Intent("com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC")
                                .setPackage(getPackageName());

                // FLAG_UPDATE_CURRENT reuses one pending intent for this action, so repeated
                // scheduling targets a single alarm.
                alarmIntent =
                        PendingIntent.getBroadcast(
                                LiveWallpaper.this,
                                0,
                                i,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager alma = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alma != null) {
                    // An inexact alarm on elapsed time fires first after 30 minutes and then about
                    // every 30 minutes, without waking the device.
                    alma.setInexactRepeating(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime()
                                    + AlarmManager.INTERVAL_HALF_HOUR,
                            AlarmManager.INTERVAL_HALF_HOUR,
                            alarmIntent);
                }
            }

            // The time-change action is registered whichever redraw path was chosen.
            registerReceiver(timeReceiver, tickFilter);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (config.debug) {
                Log.d("LiveWallpaper", "onVisibilityChanged, visibility=" + visible);
            }

            if (visible) {
                // Preferences are read again on every show, so changed settings take effect the
                // next time the wallpaper becomes visible.
                renderer.starsEnabled = prefs.getBoolean("wp_stars", R.bool.wp_pref_stars_default);

                // Launchers on the blacklist get no transitions
                String launcher = NotifChannelHelper.getLauncherPackage(LiveWallpaper.this);
                boolean okToAnimate = true;
                for (String bl : getResources().getStringArray(R.array.lwp_transition_blacklist)) {
                    if (launcher.equals(bl)) {
                        okToAnimate = false;
                        break;
                    }
                }

                if (!okToAnimate) {
                    rotateLot = rotateLittle = slideEnabled = false;
                } else {
                    // The boolean maps to exactly one rotation mode, so while animation is allowed
                    // exactly one of rotateLot and rotateLittle is true.
                    String rotation = prefs.getBoolean("wp_rotate", R.bool.wp_pref_rotate_default) ? "lot" : "little";
                    rotateLittle = rotation.equals("little");
                    rotateLot = rotation.equals("lot");
                    slideEnabled = prefs.getBoolean("wp_slide", R.bool.wp_pref_slide_default);

                    // The preview is always centred. Otherwise the resolved home panel gives 0.5
                    // for middle, 0 for left and 1 for any other value.
                    if (isPreview()) {
                        panelPosition = 0.5f;
                    } else {
                        switch (WallpaperSettings.resolveHomePanel(LiveWallpaper.this)) {
                            case "middle":
                                panelPosition = 0.5f;
                                break;
                            case "left":
                                panelPosition = 0f;
                                break;
                            default:
                                panelPosition = 1f;
                        }
                    }
                    // Resetting only when the panel changes keeps the current pose across ordinary
                    // visibility changes.
                    if (panelPosition != prevPanelPosition) {
                        renderer.setAngleX(0f);
                        renderer.setOffsetX(0f);
                        prevPanelPosition = panelPosition;
                    }
                }

                // Must come before drawWallpaper: onResume clears paused, and drawWallpaper skips
                // the renderer while paused.
                onResume();

                // An existing place is kept; only the first show reads the device location here.
                if (place == null) {
                    place = new Geo.NamedLocation(DeviceLocation.getInstance(LiveWallpaper.this));
                }
                drawWallpaper(false);

                // Scheduling and location updates run only for the real wallpaper, not the
                // preview.
                if (!isPreview()) {
                    setSchedule();
                    DeviceLocation.startUpdates(
                            LiveWallpaper.this, locationListener, 0);
                }
            } else {
                if (!isPreview()) {
                    clearSchedule();
                    if (place != null) {
                        DeviceLocation.stopUpdates(
                                LiveWallpaper.this, locationListener, 0);
                    }
                }

                // onPause runs after teardown and sets paused, so later broadcasts no longer
                // update the renderer.
                onPause();
            }
        }

        /**
         * Reads place without a null check, so callers depend on onVisibilityChanged or onCommand
         * having set it first.
         */
        private void drawWallpaper(boolean ondemand) {
            // Skip drawing while invisible unless the update was requested on demand
            if (!isVisible() && !ondemand) {
                return;
            }

            Location here = place.getLocation();

            MoonPhase accurateNow = new MoonPhase(System.currentTimeMillis(), here);
            if (config.debug) {
                Log.d(
                        "LiveWallpaper",
                        "drawWallpaper here=" + place + ", now = " + new Date(accurateNow.queryMillis));
            }

            if (renderer != null && !paused) {

                // The phase fraction becomes a full-circle angle: 0.25 gives 90 and 0.5 gives 180.
                renderer.setIllumAngle((float) (360 * accurateNow.fraction));
                MoonModel model = MoonModel.compute(accurateNow, false);
                // With no model result, eclipse is cleared and totalEclipse is false.
                renderer.eclipse = model == null ? null : model.eclipse;
                renderer.totalEclipse = model != null && model.total;

                renderer.setTilt( accurateNow.getTilt(LiveWallpaper.this, here));

                requestRender();
            }
        }

        /**
         * Shared by doNudge and NudgeThread: pendingDelta is the scroll impulse still to be
         * applied, and nudgeDeadline is the wall-clock time after which the thread stops.
         */
        float pendingDelta = 0f;
        long nudgeDeadline = 0;
        private NudgeThread nudgeThread = null;
        private AnimatorSet nudgeAnimator = null;

        /**
         * Adds a scroll impulse, moves the deadline to 6000 ms from now, and starts the spring
         * thread only if none is running; a zero delta changes nothing.
         */
        private void doNudge( float addlDelta) {
            synchronized (this) {
                if (config.debug) {
                    Log.d(
                            "LiveWallpaper",
                            "NudgeThread.doNudge() called with: addlDelta = [" + addlDelta + "]");
                }

                if (addlDelta == 0f) {
                    return;
                }

                pendingDelta += addlDelta;
                nudgeDeadline = System.currentTimeMillis() + 6000;
                if (nudgeThread == null) {
                    nudgeThread = new NudgeThread();
                    nudgeThread.start();
                }
            }
        }

        /**
         * On each message it ends any running return animation, then animates angleX and offsetX
         * from their current values to 0 together over 3000 ms; ObjectAnimator drives them through
         * the renderer's setters named after those properties.
         */
        private final Handler unNudgeHandler =
                new Handler(
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (config.debug) {
                                    Log.d("LiveWallpaper", "unNudgeHandler.handleMessage");
                                }
                                synchronized (unNudgeHandler) {
                                    if (nudgeAnimator != null) {
                                        // end() jumps the previous animation to its final values
                                        // and fires its onAnimationEnd before the new set replaces
                                        // it.
                                        nudgeAnimator.end();
                                    }
                                    if (renderer != null) {
                                        // Animate the rotation and slide back to rest
                                        List<Animator> anims = new ArrayList<Animator>(2);
                                        anims.add(
                                                ObjectAnimator.ofFloat(
                                                        renderer,
                                                        "angleX",
                                                        renderer.getAngleX(),
                                                        0f));
                                        anims.add(
                                                ObjectAnimator.ofFloat(
                                                        renderer,
                                                        "offsetX",
                                                        renderer.getOffsetX(),
                                                        0f));

                                        nudgeAnimator = new AnimatorSet();
                                        nudgeAnimator.playTogether(anims);
                                        nudgeAnimator.setDuration(3000);
                                        nudgeAnimator.setInterpolator(
                                                new AccelerateDecelerateInterpolator());
                                        nudgeAnimator.addListener(
                                                new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationStart(Animator a) {
                                                        // Continuous rendering is held only while the
                                                        // animator runs; it ends with the animation.
                                                        setRenderMode(RENDERMODE_CONTINUOUSLY);
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator a) {
                                                        setRenderMode(RENDERMODE_WHEN_DIRTY);
                                                        nudgeAnimator = null;
                                                    }
                                                });
                                        nudgeAnimator.start();
                                    }
                                    // Returning false lets the Handler's own handleMessage run as
                                    // well.
                                    return false;
                                }
                            }
                        });

        /**
         * Simulates a damped spring on the x angle, stepping about every 17 ms until angle plus
         * velocity is almost zero or the deadline passes, then snaps the angle to 0.
         */
        private class NudgeThread extends Thread {
            public void run() {
                float velocity = 0f;
                float angle;
    
                // Spring the angle back towards zero while pending nudges push it around
                do {
                    angle = renderer.getAngleX();
                    // The pull towards zero is proportional to the angle.
                    velocity -= angle * 0.001f;
                    // Caps return speed at 3% of the angle once it exceeds 5% of it: an angle of
                    // 10 with velocity -1 gets velocity -0.3.
                    if (Math.signum(angle) != Math.signum(velocity)
                            && Math.abs(velocity) > Math.abs(angle) * 0.05f) {
                        velocity = -0.03f * angle;
                    }
                    // The pending impulse shrinks by 0.9 each step, so a delta of 1.875 adds
                    // 0.001875 at first and about 0.019 in total.
                    velocity += 0.001f * pendingDelta;
                    if (config.debug) {
                        Log.v(
                                "LiveWallpaper",
                                String.format(
                                        "NudgeThread running: angle = %1.3f, velocity = %1.4f, deltaOffset = %1.3f",
                                        angle, velocity, pendingDelta));
                    }
                    pendingDelta *= 0.9;
                    renderer.setAngleX(angle + velocity);
                    requestRender();
                    try {
                        Thread.sleep(17);
                    } catch (InterruptedException e) {
                        break;
                    }
                } while (Math.abs(angle) + Math.abs(velocity) > 0.0001
                        && System.currentTimeMillis() < nudgeDeadline);
    
                if (config.debug) {
                    Log.d(
                            "LiveWallpaper",
                            String.format(
                                    "NudgeThread finished: angle = %1.3f, velocity = %1.4f, deltaOffset = %1.3f",
                                    angle, velocity, pendingDelta));
                }
                // Whether the loop stops by settling, by deadline or by interruption, the angle
                // ends at exactly 0 and one more frame is requested.
                renderer.setAngleX(0f);
                requestRender();
    
                // Clearing the field lets the next doNudge start a new thread.
                nudgeThread = null;
            }
        }
    }
}
