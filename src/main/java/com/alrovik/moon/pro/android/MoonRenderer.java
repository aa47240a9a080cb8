/*
 * Renders the Moon as a textured, lit globe with OpenGL ES 1.x, inside a star sphere, and supports
 * zoom, rotation, tilt, an illumination angle and lunar eclipse shading. Other threads change
 * scale, angles, tilt and lighting through setters, while the GL thread draws through onDrawFrame
 * and drawScene. Below hdZoomThreshold one whole-globe texture is drawn; at or above it a tiled
 * mesh is drawn instead. Crossing a tile zoom level builds a new Mesh on a background thread and
 * parks the old one in recycleBin, which the GL thread empties on the next frame whose scale has
 * changed. TileLoaderTask fills the tiles from the local cache, or from a quarter of the parent
 * tile while a download runs, and reports progress to the ImageryListener. onResume must supply
 * the context before a failed download can register the network receiver, and onPause drops that
 * context again.
 */
package com.alrovik.moon.pro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Keep;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.DebugFlags;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Imagery.ImageryCallback;
import name.raltelio.common.spacetime.Imagery.ImageryResult;
import name.raltelio.common.spacetime.Mesh;
import name.raltelio.common.spacetime.MoonPhase;
import name.raltelio.common.ui.Lifecycle;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.signum;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

public class MoonRenderer implements GLSurfaceView.Renderer, Lifecycle.Listener {

    /**
     * Shared debug configuration. When it is enabled, most methods write trace logs.
     */
    private static final DebugFlags.DebugConfig debugFlags = MoonApp.debugConfig;

    /**
     * Stays 0 until onSurfaceCreated reads GL_MAX_TEXTURE_SIZE. It is static, so every renderer
     * instance sees the last value read, and describeMaxTextureSize reports "N/A" while it is 0.
     */
    private static int maxTextureSize = 0;

    /**
     * Used both by the network receiver and by fetchTile to check whether any network is
     * connected.
     */
    private final ConnectivityManager connectivityManager;
    private Context context;
    /**
     * Finds, downloads, loads and deletes tile images, relative to the tile server URL given in
     * the constructor.
     */
    private final FileOperations downloader;
    /**
     * Download progress per live tile task. A finished tile counts 261, so the sum divided by 261
     * gives the number of finished tiles. Every access locks on the map itself.
     */
    private final Map<TileLoaderTask, Integer> tileProgress;
    private DisplayMetrics displayMetrics;
    /**
     * Its messages carry a string resource id in msg.what, which is shown as a toast.
     */
    private Handler messageHandler;
    private MoonGraphics moonGraphics;
    private ImageryListener imageryListener;
    private ImageryCallback imageryCallback;
    /**
     * surfaceMesh has radius 2.0 and carries either the whole-globe texture or the tiles.
     * overlayMesh has radius 2.01, just outside it, for alpha overlays. starMesh has radius 40 and
     * surrounds the camera. pendingMesh holds the last mesh built by applyZoomLevel, and drawScene
     * reads it to choose the ambient level in the tiled range.
     */
    private Mesh surfaceMesh, overlayMesh, pendingMesh, starMesh;
    /**
     * Replaced meshes wait here until the GL thread can release their GL resources in onDrawFrame.
     * The stack is locked separately from the renderer because onDrawFrame takes it without
     * holding the renderer lock.
     */
    private final Stack<Mesh> recycleBin = new Stack<>();
    private final Mesh.TileFactory tileFactory;
    /**
     * Subdivision depth read from resources. The constructor lowers it by one if building a mesh
     * at full depth fails.
     */
    private int moonPolyDepth;
    /**
     * When 0, setScale does nothing and getSpinAngle uses the plain tilt. When 2, tilePath inserts
     * the device language as a folder.
     */
    int mapSupportLevel;
    /**
     * These GL texture names are only valid in the GL context that created them, which is why
     * onSurfaceCreated compares the context against glContext.
     */
    private int surfaceTexture, skyTexture, bumpTexture, bumpAlphaTexture;
    private int partialEclipseTexture, totalEclipseTexture, eclipseDecalTexture;
    /**
     * Null means not yet loaded. onPause sets it to null, so drawZoom0Overlay loads it again
     * lazily on the GL thread.
     */
    private Integer zoom0Texture;
    /**
     * Set by onResume and compared against the clock in the non-legacy bump-map path of drawScene.
     */
    private long resumeTime = 0L;
    private int screenWidth, screenHeight;
    /**
     * 41% of the shorter screen side. getLocationAt uses it as the globe's radius in pixels at
     * scale 1.
     */
    float screenRadius;
    /**
     * Holds a magnitude requested before baseMagnitude is known. onSurfaceChanged replays it and
     * then resets it to 0.
     */
    private float pendingScale = 0;
    /**
     * A value of -1 means there is no target. When setScale receives exactly this value it resets
     * it to -1. While a target is set, a mesh rebuild happens only if the target's own tile zoom
     * also differs from the current level.
     */
    float targetScale = -1;  // This is used to prevent an unwanted mesh rebuild when the user
    // reverses zoom direction
    private float baseMagnitude, frustumScale;
    /**
     * The scale at which rendering switches to tiles. The default of 2 is replaced in
     * onSurfaceChanged once the screen size and density are known.
     */
    float hdZoomThreshold = 2f;
    /**
     * Cleared whenever the whole-globe textures must be rebuilt. onDrawFrame then calls
     * loadMoonTextures again while below the threshold.
     */
    private boolean texturesLoaded;
    private boolean eclipseTexturesLoaded;
    /**
     * Starts true and is set false only by onResume.
     */
    boolean paused = true;
    /**
     * Volatile because the UI changes it while the GL thread reads it in drawScene.
     */
    volatile boolean starsEnabled = true;
    private float offsetX = 0, offsetY = 0;
    /**
     * A scale of 1 shows the whole globe. Below 1 the camera moves back; above 1 the frustum
     * narrows by 2^(scale-1). lastScale is the scale setProjection last ran for, and resetting it
     * to 0 forces the projection and recycle work on the next frame.
     */
    private float scale = 1, lastScale = 0, viewDistance;
    /**
     * rotationX is stored negated. lastAngleX and lastAngleY hold the angles at the last
     * tiled-mesh refresh, so that refreshes happen only after a move of more than one degree.
     */
    private float rotationX, rotationY, lastAngleX, lastAngleY;
    /**
     * drawScene shifts the projection along z by viewDistance*(1-depthFactor) before drawing the
     * Moon and reverses the shift afterwards. A value of 1 means no shift.
     */
    float depthFactor = 1;
    volatile boolean totalEclipse = false;
    AstroCalc.LunarEclipse eclipse = null;
    /**
     * Written by drawScene from the eclipse state, then read by drawEarthShadow in the same frame.
     */
    private float eclipseLevel;
    /**
     * The w component of 1 makes both lights positional. They are placed along +z before drawScene
     * rotates the modelview.
     */
    private final float[] sunLightPosition = {0, 0, 400, 1};
    private final float[] earthshineLightPosition = {0, 0, 120, 1};
    /**
     * Stored with +90 added (see setTilt). Volatile because it is set off the GL thread.
     */
    private volatile float tiltAngle = 0;
    private volatile double illumAngle = 0.0;
    /**
     * The GL10 object that the current textures were created in. onResume clears it when the style
     * changes, so that onSurfaceCreated creates the textures again.
     */
    private GL10 glContext = null;
    /**
     * When it is set, the end of the next drawScene reads back the frame, passes the bitmap to
     * this callback once and clears it.
     */
    BitmapCallback screenshotCallback = null;

    private boolean networkReceiverRegistered = false;

    /**
     * fetchTile registers this receiver when a tile download fails with no connected network. Once
     * a connection shows up while the view is in the tiled range, it empties the mesh, asks for
     * every tile again and unregisters itself. Below that range it leaves itself registered.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (scale > hdZoomThreshold) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                Log.d("MoonRenderer", "onReceive: " + networkInfo);
                if (networkInfo != null && networkInfo.isConnected()) {
                    surfaceMesh.clear();
                    resetTiles();
                    context.unregisterReceiver(this);
                    networkReceiverRegistered = false;
                    Log.d("MoonRenderer", "onReceive: networkStateReceiver unregistered");
                }
            }
        }
    };

    /**
     * Builds the meshes and helpers and reads settings from resources. Must run on a thread with a
     * Looper, since the Handler is bound to the creating thread's looper.
     */
    MoonRenderer(Context context, final ImageryListener imageryListener) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "MoonRenderer constructor");
        }
        tileProgress = new HashMap<>();
        // The Mesh calls this factory for each tile it needs, and each call creates a
        // TileLoaderTask that starts loading at once.
        tileFactory = this::createTile;

        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A toast is shown only while the stored context is an Activity. After onPause the
                // context is null, so failures raised while paused show nothing.
                if (MoonRenderer.this.context instanceof Activity) {
                    Toast.makeText(MoonRenderer.this.context, msg.what, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        moonGraphics = new MoonGraphics(context);
        this.imageryListener = imageryListener;
        // On SUCCESS it switches to style 'm' and clears texturesLoaded so the next frame
        // regenerates the textures. On any other result it falls back to 'h'. The result is then
        // forwarded to the outer listener if there is one.
        imageryCallback = result -> {
            if (debugFlags.enabled) {
                Log.d("MoonRenderer", "MR onImageryLoaded, result = " + result);
            }
            if (result == ImageryResult.SUCCESS) {
                moonGraphics.style = 'm';
                this.texturesLoaded = false;
            } else {
                moonGraphics.style = 'h';
            }
            if (imageryListener != null) {
                imageryListener.onImageryLoaded(result);
            }
        };
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tile files are resolved against the tile server URL read from resources.
        downloader = new FileOperations(context, context.getString(R.string.tile_server_url));
        Resources resources = context.getResources();

        mapSupportLevel = resources.getInteger(R.integer.map_support_level);
        moonPolyDepth = resources.getInteger(R.integer.moon_poly_depth);
        displayMetrics = resources.getDisplayMetrics();
        // If building either mesh overflows a buffer or runs out of memory, the depth drops by
        // one, the partial meshes are dropped and a GC is requested before retrying. A second
        // failure is not caught.
        try {
            surfaceMesh = new Mesh.Builder(2.0f, moonPolyDepth).build();
            overlayMesh = new Mesh.Builder(2.01f, moonPolyDepth).build();
        } catch (BufferOverflowException | OutOfMemoryError e) {
            Log.e("MoonRenderer", "Instantiation of polyhedra failed. Falling back to depth - 1.", e);
            moonPolyDepth--;
            surfaceMesh = null;
            overlayMesh = null;
            System.gc();
            surfaceMesh = new Mesh.Builder(2.0f, moonPolyDepth).build();
            overlayMesh = new Mesh.Builder(2.01f, moonPolyDepth).build();
        }
        pendingMesh = null;
        // The camera sits at most 32 units from the centre, inside this radius-40 sphere, so the
        // sphere is seen from inside; that is why its front face is set to clockwise.
        starMesh = new Mesh.Builder(40f, 2).rotate((float) Math.PI).build();
        starMesh.frontFace = GLES10.GL_CW;
    }

    /**
     * For example, a stored size of 4096 gives "4096px".
     */
    public static String describeMaxTextureSize() {
        return maxTextureSize == 0 ? "N/A" : String.valueOf(maxTextureSize) + "px";
    }

    private Mesh.TileSource createTile(int tileX, int tileY) {
        return new TileLoaderTask(tileX, tileY);
    }

    /**
     * For zoom 3, x 5, y 2 this gives "tiles/combined_3_5_2.jpg", or "tiles/en/combined_3_5_2.jpg"
     * when mapSupportLevel is 2 and the locale language is "en".
     */
    private String tilePath(int zoom, int x, int y) {
        String languageCode = mapSupportLevel == 2 ? Locale.getDefault().getLanguage() + "/" : "";
        String filename = String.format(Locale.US, "combined_%d_%d_%d.jpg", zoom, x, y);
        return "tiles/" + languageCode + filename;
    }

    /**
     * Marks the renderer paused and flags the zoom-0 and eclipse textures for lazy reload. In the
     * tiled range it also empties the mesh so that onResume refetches the tiles. It then
     * unregisters the network receiver and drops the context, after which fetchTile can no longer
     * register a receiver and no toasts appear.
     */
    void onPause() {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "onPause");
        }
        paused = true;
        zoom0Texture = null;
        eclipseTexturesLoaded = false;
        if (scale > hdZoomThreshold) {
            surfaceMesh.clear();
        }
        if (this.context != null) {
            if (networkReceiverRegistered) {
                this.context.unregisterReceiver(networkStateReceiver);
                networkReceiverRegistered = false;
                Log.d("MoonRenderer", "onPause: networkStateReceiver unregistered");
            }
        }
        this.context = null;
        System.gc();
    }

    /**
     * Stores the context and refreshes the graphics style. If the style changed, clearing
     * glContext and texturesLoaded forces fresh GL textures. A new style of 'm' is first set back
     * to 'h' and loaded through moonGraphics.load, and imageryCallback switches it to 'm' again on
     * success.
     */
    public void onResume(Context context) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "onResume");
        }
        this.context = context;
        char lastStyle = moonGraphics.style;
        moonGraphics.refresh();
        if (lastStyle != moonGraphics.style) {
            glContext = null;
            if (moonGraphics.style == 'm') {
                moonGraphics.style = 'h';
                moonGraphics.load(this.context, imageryCallback);
            }
            texturesLoaded = false;
        }

        // In the tiled range the mesh may have been emptied by onPause, so it is refreshed for the
        // current rotation.
        if (scale > hdZoomThreshold) {
            surfaceMesh.update(rotationX, rotationY);
        }
        paused = false;
        resumeTime = System.currentTimeMillis();
    }

    @Keep
    public float getOffsetX() {
        return offsetX;
    }

    @Keep
    public void setOffsetX(float ofsx) {
        offsetX = ofsx;
    }

    @Keep
    public float getOffsetY() {
        return offsetY;
    }

    @Keep
    public void setOffsetY(float ofsy) {
        offsetY = ofsy;
    }

    /**
     * Negates the stored value back, since setAngleX stores the angle negated.
     */
    @Keep
    public synchronized float getAngleX() {
        return -rotationX;
    }

    /**
     * Stores the negated angle after normalizing it with normalizeDegrees180. In the tiled range
     * the mesh is refreshed only after a change of more than one degree since the last refresh,
     * which limits tile churn during a drag.
     */
    @Keep
    public synchronized void setAngleX(float x) {
        rotationX = (float) Utility.normalizeDegrees180(-x);
        if (surfaceMesh.getLevel() > 0) {
            if (Math.abs(lastAngleX - rotationX) > 1) {
                surfaceMesh.update(rotationX, rotationY);
                lastAngleX = rotationX;
            }
        }
    }

    @Keep
    public synchronized float getAngleY() {
        return rotationY;
    }

    /**
     * Same rule as setAngleX, except the angle is not negated.
     */
    @Keep
    public synchronized void setAngleY(float y) {
        rotationY = (float) Utility.normalizeDegrees180(y);
        if ((Math.abs(lastAngleY - rotationY) > 1) && (surfaceMesh.getLevel() > 0)) {
            surfaceMesh.update(rotationX, rotationY);
            lastAngleY = rotationY;
        }
    }

    /**
     * The centre's lunar coordinates follow the rotations, plus the spin scaled by max(0,
     * zoomPercent). At or above the threshold that factor is 0, so lat = rotationY and lng =
     * -rotationX. At scale 1 the full spin of getSpinAngle()+90 takes part.
     */
    Location getScreenLocation() {
        float angle = (getSpinAngle() + 90.0f) * max(0.0f, getZoomPercent());
        float lat = rotationY + ((float) sin(toRadians(rotationX)) * angle);
        float lng = -rotationX + (rotationY * (float) sin(toRadians(angle)));
        return Geo.createLocation(lat, lng, "screen");
    }

    /**
     * The lunar place under the view point (x, y), seen from afar around the centre of the view,
     * its altitude the scale; NaN where the point misses the globe.
     */
    Location getLocationAt(float x, float y) {
        // Globe radius in pixels: screenRadius*scale at scale ≤1, otherwise
        // screenRadius*2^(scale-1). For example, 410 px at scale 1 becomes 1640 px at scale 3.
        float radius = screenRadius * (scale <= 1 ? scale : getZoomFactor());
        double spin = toRadians((getSpinAngle() + 90.0f) * max(0.0f, getZoomPercent()));
        // The tap's offset from the screen centre is measured in globe radii, with y pointing up,
        // then rotated by the same spin drawScene applies, giving dx and dy in the globe's frame.
        double sx = (x - screenWidth / 2f) / radius, sy = (screenHeight / 2f - y) / radius;
        double dx = sx * Math.cos(spin) - sy * sin(spin), dy = sx * sin(spin) + sy * Math.cos(spin);
        // Inverts an orthographic projection about the centre's latitude. With a 410 px radius, no
        // spin and lat0 0, a tap 205 px right of centre gives rho 0.5 and c 30°, so lat 0 and lng
        // atan2(0.25, 0.433) = 30° east of the centre. When rho is above 1, asin returns NaN.
        double rho = Math.hypot(dx, dy), c = Math.asin(rho);
        Location center = getScreenLocation();
        double lat0 = toRadians(center.getLatitude());
        // At the exact centre rho is 0, so the general formula would divide by zero. The centre's
        // latitude is used directly instead.
        double lat = rho == 0 ? lat0 : Math.asin(Math.cos(c) * sin(lat0) + dy * sin(c) * Math.cos(lat0) / rho);
        double lng = Math.atan2(dx * sin(c), rho * Math.cos(c) * Math.cos(lat0) - dy * sin(c) * sin(lat0));
        Location location = Geo.createLocation(Math.toDegrees(lat),
                Utility.normalizeDegrees180(center.getLongitude() + Math.toDegrees(lng)), "tap");
        // The altitude field carries the current scale, not a distance.
        location.setAltitude(scale);
        return location;
    }

    /**
     * Equals 2^(scale-1): scale 1 gives 1, scale 3 gives 4.
     */
    float getZoomFactor() {
        return (float) Math.pow(2, scale - 1);
    }

    @Keep
    public float getScale() {
        return scale;
    }

    /**
     * Ignored when mapSupportLevel is 0. The stored scale is clamped to [0.5, getMaxScale()], but
     * the tile zoom comes from the requested value before clamping. When the zoom level changes,
     * the new mesh is built on a fresh thread by applyZoomLevel, so this call returns before the
     * swap.
     */
    @Keep
    public synchronized void setScale(final float newScale) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "setScale() called with: scale = " + newScale + ", baseMag = " + baseMagnitude);
        }
        if (mapSupportLevel == 0) {
            return;
        }
        scale = max(0.5f, min(getMaxScale(), newScale));
        if (newScale == targetScale) {
            targetScale = -1;
        }
        int zoom = getTileZoom(newScale);
        if (zoom != surfaceMesh.getLevel()) {
            // While a target is pending and this call is not it, a rebuild happens only if the
            // target's zoom differs too. An intermediate scale passed on the way back therefore
            // does not rebuild the mesh.
            if (targetScale > -1 && newScale != targetScale) {
                zoom = getTileZoom(targetScale);
                if (zoom == surfaceMesh.getLevel()) {
                    return;
                }
            }
            if (debugFlags.enabled) {
                Log.i("MoonRenderer", "setScale changing zoom level: zoom = [" + zoom + "]");
            }
            // A level-0 mesh gets no tile factory and shows the whole-globe textures. Only deeper
            // levels create a TileLoaderTask per tile.
            Mesh.Builder builder = new Mesh.Builder(2f, moonPolyDepth).withLevel(zoom);
            if (zoom > 0) {
                builder.withTileFactory(tileFactory);
            }
            final int fZoom = zoom;
            new Thread(() -> applyZoomLevel(builder, fZoom)).start();
        }
    }

    /**
     * Runs off the GL thread under the renderer lock, so drawScene never sees a half-finished
     * swap. The old mesh goes to recycleBin for the GL thread to release. lastScale = 0 makes the
     * next frame empty the bin. The listener hears onImageryLoaded(null). A tiled level keeps
     * pendingMesh set and requests its tiles through resetTiles.
     */
    private void applyZoomLevel(Mesh.Builder builder, final int fZoom) {
        synchronized (MoonRenderer.this) {
            pendingMesh = builder.build();
            synchronized (recycleBin) {
                recycleBin.push(surfaceMesh);
            }
            surfaceMesh = pendingMesh;
            lastScale = 0;
            imageryListener.onImageryLoaded(null);
            if (fZoom == 0) {
                pendingMesh = null;
            } else {
                resetTiles();
            }
        }
    }

    /**
     * The lower bound is 1 here, not the 0.5 that setScale allows, so pinching cannot zoom below
     * the whole-globe view. For example, scale 2 and factor 1.5 give 3 if getMaxScale() allows it.
     */
    void scaleBy(float factor) {
        setScale(max(1.0f, min(getMaxScale(), scale * factor)));
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "scaleBy " + factor + " -> " + scale);
        }
    }

    /**
     * Equals baseMagnitude*2^(scale-1), so scale 1 gives baseMagnitude itself. It is the inverse
     * of magnitudeToScale.
     */
    public float getMagnitude() {
        return scaleToMagnitude(scale);
    }

    private float scaleToMagnitude(float scale) {
        return baseMagnitude * (float) Math.pow(2, subtractOne(scale));
    }

    /**
     * Before onSurfaceChanged, baseMagnitude is 0 and no scale can be derived, so the magnitude is
     * kept in pendingScale and replayed later.
     */
    public void setInitialScale(float mag) {
        if (baseMagnitude == 0) {
            pendingScale = mag;
            return;
        }
        setScale(magnitudeToScale(mag));
    }

    /**
     * The scale at magnitude 500, i.e. log2(1000/baseMagnitude). With baseMagnitude 8 it is about
     * 6.97, and scaleToMagnitude of that gives back about 500.
     */
    float getMaxScale() {
        return magnitudeToScale(500f);
    }

    /**
     * Computes 1 + log2(mag/baseMagnitude). It is undefined while baseMagnitude is 0, which
     * setInitialScale guards against.
     */
    private float magnitudeToScale(float mag) {
        return (float) (Math.log(mag * 2 / baseMagnitude) / Math.log(2));
    }

    float getZoomLevel() {
        return subtractOne(scale);
    }

    /**
     * Below the threshold this is always 0. Otherwise it is round(log2(baseMagnitude) + scale -
     * 5.4), clamped to 0..4. With baseMagnitude 18.28 (log2 4.19) and scale 3 it gives round(1.79)
     * = 2.
     */
    private int getTileZoom(float newScale) {
        if (newScale < hdZoomThreshold) {
            return 0;
        }
        return (int) Math.round(max(0, min(4, Math.log(baseMagnitude) / Math.log(2) + (double) newScale - 5.4f)));
    }

    /**
     * Clears old progress and reports the new total as tiles*261, which is the sum onProgress
     * reaches once every tile reports 261. It then refreshes the mesh for the current rotation.
     */
    private void resetTiles() {
        synchronized (tileProgress) {
            tileProgress.clear();
        }
        imageryListener.onTileTotal(surfaceMesh.tileCount() * 261);
        surfaceMesh.update(rotationX, rotationY);
    }

    /**
     * Equals 1 at scale 1 or below and falls linearly to 0 at the threshold, and becomes negative
     * above it. With a threshold of 3, scale 2 gives 0.5. Callers use it to fade the spin,
     * sunlight and overlays.
     */
    private float getZoomPercent() {
        return (scale < 1) ? 1 : (hdZoomThreshold - scale) / (hdZoomThreshold - 1);
    }

    /**
     * Below the threshold it only flags the whole-globe and eclipse textures for regeneration. In
     * the tiled range it deletes every current tile's cached file, and its local copy too when
     * local storage is enabled, then empties the mesh and requests the tiles again.
     */
    public void reloadTiles() {
        if (scale < hdZoomThreshold)
            this.texturesLoaded = this.eclipseTexturesLoaded = false;
        else {
            for (Mesh.Tile tile : surfaceMesh.tiles()) {
                String tilePath = tilePath(surfaceMesh.getLevel(), tile.x, tile.y);
                FileOperations.deleteFile(downloader.joinPath(downloader.serverPath, tilePath));
                if (downloader.localEnabled) {
                    FileOperations.deleteFile(downloader.joinPath(downloader.localBaseUrl, tilePath));
                }
            }
            surfaceMesh.clear();
            resetTiles();
        }
    }

    /**
     * With maps, the tilt shrinks as the view is rotated away from the centre. With tiltAngle 30,
     * rotationX 10 and rotationY 5 the result is signum(30)*max(0, 30-15) - 90 = -75, and callers
     * add 90 back to get 15.
     */
    final float getSpinAngle() {
        return (mapSupportLevel == 0) ? getBaseTilt() : signum(tiltAngle) * max(0.0f, abs(tiltAngle) - (abs(rotationX) + abs(rotationY))) - 90.0f;
    }

    final float getBaseTilt() {
        return tiltAngle - 90.0f;
    }

    /**
     * Stores the angle plus 90. wrapAngle shifts it by 360 at most once so that it lies between
     * the old tiltAngle-270 and tiltAngle+90, which keeps successive values from jumping a full
     * turn.
     */
    final void setTilt(float angle) {
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "setTilt: " + angle);
        }
        tiltAngle = wrapAngle(angle + 90.0f);
    }

    /**
     * With tiltAngle 0, an input of 100 exceeds 90 and becomes -260, while an input of -300 falls
     * below -270 and becomes 60.
     */
    final float wrapAngle(float a) {
        if (a > tiltAngle + 90.0f) {
            a -= 360.0f;
        } else if (a < tiltAngle - 270.0f) {
            a += 360.0f;
        }
        return a;
    }

    /**
     * The angle is in degrees. drawScene turns it into the sun's position and into the bump-map
     * light colour.
     */
    void setIllumAngle(double angle) {
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "setIllumAngle: " + angle);
        }
        illumAngle = angle;
    }

    double getIllumAngle(boolean inRadians) {
        return inRadians ? Math.toRadians(illumAngle) : illumAngle;
    }

    /**
     * Creates the whole-globe textures on the GL thread. If the final upload reports
     * GL_OUT_OF_MEMORY, it halves its size limit and retries, generating three new texture names
     * on each pass. Any other GL error ends the loop. A missing decal bitmap leaves texturesLoaded
     * false, so the next frame tries again.
     */
    private void loadMoonTextures(GL10 gl10) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "loadTextures, moonGraphics.style = " + moonGraphics.style);
        }
        int glError = 1;
        // A local copy, so the halving on out-of-memory applies only to this call. The shadows
        // image below is generated from the static field and keeps the full size.
        int maxTextureSize = MoonRenderer.maxTextureSize;
        while (glError != 0)
        {
            int[] texNames = new int[3];
            gl10.glGenTextures(3, texNames, 0);
            surfaceTexture = texNames[0];
            bumpTexture = texNames[1];
            bumpAlphaTexture = texNames[2];
            // Drains queued errors so that later glGetError checks reflect only the uploads that
            // follow.
            for (int e = gl10.glGetError(); e != 0; e = gl10.glGetError()) {
                Log.w("MoonRenderer", "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") after creating new textures");
            }
            // Style 'm' needs the shadows bitmap in bumpTexture. If it is missing or its upload
            // reports any GL error, the style falls back to 'h' and the rest of the pass follows
            // the 'h' path.
            if (moonGraphics.style == 'm') {
                Bitmap bm = moonGraphics.generate(MoonGraphics.ImageType.SHADOWS, 'e', MoonRenderer.maxTextureSize);
                if (bm != null) {
                    gl10.glBindTexture(GLES10.GL_TEXTURE_2D, bumpTexture);
                    gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
                    gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
                    GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bm, 0);
                    for (int e = gl10.glGetError(); e != 0; e = gl10.glGetError()) {
                        Log.w(
                            "MoonRenderer",
                            "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") after loading bumpmap image: falling back to HD");
                        this.moonGraphics.style = 'h';
                    }
                } else {
                    Log.w("MoonRenderer", "Couldn't load bumpmap: falling back to HD.");
                    this.moonGraphics.style = 'h';
                }
            }
            Bitmap bitmap = moonGraphics.generate(MoonGraphics.ImageType.DECAL, 'e', maxTextureSize);
            if (bitmap == null) {
                texturesLoaded = false;
                return;
            }
            if (debugFlags.enabled) {
                Log.i("MoonRenderer", "Moon surface loaded at " + bitmap.getWidth() + " x " + bitmap.getHeight());
            }
            gl10.glBindTexture(GLES10.GL_TEXTURE_2D, surfaceTexture);
            gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
            
            for (int e = gl10.glGetError(); e != 0; e = gl10.glGetError()) {
                Log.w("MoonRenderer", "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") before setting moon texture");
            }
            
            if (moonGraphics.style == 'm') {
                if (MoonGraphics.legacyBumpmap) {
                    GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
                    // Drawing the decal through a paint with alpha 128 gives bumpAlphaTexture a
                    // copy at about half opacity. The overlay mesh uses it when zoomed out with
                    // the legacy bump map.
                    try {
                        Bitmap bitmapCopy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Paint alphaPaint = new Paint();
                        alphaPaint.setAlpha(128);
                        Canvas canvas = new Canvas(bitmapCopy);
                        canvas.drawBitmap(bitmap, 0.0f, 0.0f, alphaPaint);
                        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, bumpAlphaTexture);
                        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
                        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
                        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, bitmapCopy, 0);
                    }
                    catch (OutOfMemoryError e2) {
                        Log.w("MoonRenderer", "OOM adding transparency: falling back to HD.");
                        moonGraphics.style = 'h';
                    }
                } else {
                    // DST_IN keeps the decal's colours and multiplies its alpha by 144/255, about
                    // 0.56, in place before the RGBA upload.
                    Canvas maskCanvas = new Canvas(bitmap);
                    Paint maskPaint = new Paint();
                    maskPaint.setAlpha(144);
                    maskPaint.setStyle(Paint.Style.FILL);
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    maskCanvas.drawRect(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight(), maskPaint);
                    GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, bitmap, 0);
                }
            } else {
                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            // Only the last upload's error decides a retry. For example, GL_OUT_OF_MEMORY at a
            // limit of 4096 retries at 2048. Setting the error to 0 ends the loop for any other
            // error.
            glError = gl10.glGetError();
            if (glError != 0) {
                Log.w("MoonRenderer", "OpenGL error of " + glError + " (" + GLU.gluErrorString(glError) + ") after setting moon texture");
                if (glError == GL10.GL_OUT_OF_MEMORY) {
                    maxTextureSize /= 2;
                    Log.i("MoonRenderer", "Downscaling to " + maxTextureSize);
                    continue;
                }
                glError = 0;
            }
        }
        texturesLoaded = true;
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "loadTextures completed, moonGraphics.style = " + moonGraphics.style);
        }
    }

    /**
     * Rebuilds the partial-shadow, total-shadow and inverted-decal textures. The old names are
     * deleted first; GL ignores names of 0, so the first call is harmless. On out-of-memory, the
     * sample size doubles and the loop goes on to the next texture at the reduced size.
     */
    private synchronized void loadEclipseTextures(GL10 gl10) {
        BitmapFactory.Options decodeOptions = new FileOperations.SafeOptions();
        decodeOptions.inSampleSize = 1;
        gl10.glDeleteTextures(3, new int[]{partialEclipseTexture, totalEclipseTexture, eclipseDecalTexture}, 0);
        int[] texNames = new int[3];
        gl10.glGenTextures(3, texNames, 0);
        
        for (int i = 0; i < 3; i += 1) {
            if (decodeOptions.inSampleSize > 16) {
                return;
            }
            
            Bitmap bitmap = null;
            try {
                switch (i) {
                    case 0:
                        bitmap = moonGraphics.loadDrawable(R.drawable.eclipse_partial_e_512, decodeOptions);
                        break;
                    case 1:
                        bitmap = moonGraphics.loadDrawable(R.drawable.eclipse_total_e_512, decodeOptions);
                        break;
                    case 2:
                        // The decal size limit is divided by the current sample size, so after one
                        // out-of-memory the decal is generated at half size.
                        bitmap = moonGraphics.generate(MoonGraphics.ImageType.DECAL, 'e', maxTextureSize / decodeOptions.inSampleSize);
                        if (bitmap != null) {
                            Bitmap invertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Paint invertPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            // The RGB channels get the source alpha added, and the new alpha is
                            // 255 minus the luminance. For an opaque pixel every colour channel
                            // saturates to 255, so white becomes fully transparent and black fully
                            // opaque white.
                            invertPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                                1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
                                0.0f, 1.0f, 0.0f, 1.0f, 0.0f,
                                0.0f, 0.0f, 1.0f, 1.0f, 0.0f,
                                -0.213f, -0.715f, -0.072f, 0.0f, 255.0f
                            })));
                            Canvas bitmapCanvas = new Canvas(invertedBitmap);
                            bitmapCanvas.drawBitmap(bitmap, 0.0f, 0.0f, invertPaint);
                            bitmap = invertedBitmap;
                        }
                        break;
                    default:
                        break;
                }
                gl10.glBindTexture(GLES10.GL_TEXTURE_2D, texNames[i]);
                gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
                gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
                gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
                
                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, bitmap, 0);

                // A GL out-of-memory error is turned into a Java OutOfMemoryError so that both go
                // through the same downscale path.
                if (gl10.glGetError() == GL10.GL_OUT_OF_MEMORY) {
                    throw new OutOfMemoryError("from OpenGL");
                }
            }
            catch (OutOfMemoryError e) {
                decodeOptions.inSampleSize *= 2;
                Log.w("MoonRenderer", "OOM in loadEclipseTextures; downscaling to " + decodeOptions.inSampleSize + ". Error was " + e.getMessage());
                System.gc();
            }
        }
        // The names are published only after the loop, so drawEarthShadow never binds a name that
        // is still being filled.
        partialEclipseTexture = texNames[0];
        totalEclipseTexture = texNames[1];
        eclipseDecalTexture = texNames[2];
        eclipseTexturesLoaded = true;
    }

    /**
     * Loads the bundled zoom-0 image as RGB_565, trying sample size 1 and then 2, and returns
     * after the first upload that succeeds. The name is stored before any upload, so zoom0Texture
     * is non-null after this call even if both attempts fail.
     */
    private synchronized void loadZoom0Texture(GL10 gl10) {
        BitmapFactory.Options decodeOptions;
        int[] texName = new int[1];
        gl10.glGenTextures(1, texName, 0);
        zoom0Texture = texName[0];
        decodeOptions = new FileOperations.SafeOptions();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        for (decodeOptions.inSampleSize = 1; decodeOptions.inSampleSize <= 2; decodeOptions.inSampleSize *= 2) {
            try {
                Bitmap bitmap = moonGraphics.loadDrawable(R.drawable.combined_0_0_0, decodeOptions);
                gl10.glBindTexture(GLES10.GL_TEXTURE_2D, zoom0Texture);
                gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
                gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
                gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);

                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, bitmap, 0);

                if (gl10.glGetError() == GL10.GL_OUT_OF_MEMORY) {
                    throw new OutOfMemoryError("from OpenGL");
                }
                return;
            } catch (OutOfMemoryError outOfMemoryError) {
                Log.w("MoonRenderer", "OOM in loadZoom0Texture");
                System.gc();
            }
        }
    }

    /**
     * The sky texture repeats in both directions so that the star sphere's coordinates can wrap.
     * onSurfaceCreated loads it once per GL context.
     */
    private void loadSkyTexture(GL10 gl10) {
        int[] texName = new int[1];
        gl10.glGenTextures(1, texName, 0);
        skyTexture = texName[0];
        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, skyTexture);
        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
        gl10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
        Bitmap bitmap = moonGraphics.loadDrawable(R.drawable.stars_1024_1024, null);

        if (debugFlags.enabled) {
            Log.i("MoonRenderer", "sky image loaded at width " + bitmap.getWidth());
        }
        
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
        for (int e = gl10.glGetError(); e != 0; e = gl10.glGetError()) {
            Log.w("MoonRenderer", "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") after loading sky image");
        }
    }

    /**
     * Sets fixed GL state for every new surface. The black ambient light model means only the
     * lights that drawScene enables contribute. A GL10 object different from glContext means
     * earlier texture names are invalid, so textures are marked for rebuild and the sky and
     * texture size limit are loaded again.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "onSurfaceCreated");
        }
        gl10.glClearColor(0, 0, 0, 0);
        gl10.glShadeModel(GLES10.GL_SMOOTH);
        float[] lightModelAmbient = {0, 0, 0, 1};
        gl10.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, lightModelAmbient, 0);
        float[] white = {1, 1, 1, 1};
        gl10.glMaterialfv(GLES10.GL_FRONT_AND_BACK, GLES10.GL_DIFFUSE, white, 0);
        gl10.glMaterialfv(GLES10.GL_FRONT_AND_BACK, GLES10.GL_AMBIENT, white, 0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glDisable(GLES10.GL_DITHER);
        gl10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
        gl10.glHint(GLES10.GL_LINE_SMOOTH_HINT, GLES10.GL_FASTEST);
        gl10.glEnable(GLES10.GL_CULL_FACE);
        gl10.glEnable(GLES10.GL_DEPTH_TEST);

        if (gl10 != glContext) {
            if (debugFlags.enabled) {
                Log.d("MoonRenderer", "need to create new surface textures");
            }
            int e = gl10.glGetError();
            while (e != 0) {
                Log.w("MoonRenderer", "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") after deleting old textures");
                e = gl10.glGetError();
            }
            texturesLoaded = false;
            loadSkyTexture(gl10);

            // glGetIntegerv needs a direct buffer in native byte order.
            IntBuffer value = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            gl10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, value);
            // A non-positive answer leaves the previous limit in place.
            if (value.get(0) > 0) {
                maxTextureSize = value.get(0);
            }
            if (debugFlags.enabled) {
                Log.i("MoonRenderer", "Max texture size = " + maxTextureSize);
            }
            glContext = gl10;
        } else if (debugFlags.enabled) {
            Log.d("MoonRenderer", "reusing surface textures");
        }
    }

    /**
     * Derives baseMagnitude from the globe radius in pixels and the screen density, and derives
     * the threshold from baseMagnitude. For example, at 1080x2000 and 420 dpi: radius 442.8,
     * baseMagnitude about 18.28, threshold max(1.5, 6-4.19) = 1.81.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "onSurfaceChanged");
        }
        screenWidth = w;
        screenHeight = h;
        screenRadius = Math.min(w, h) * 0.41f;
        baseMagnitude = (float) Math.toDegrees(Math.atan(screenRadius * 5.08f / displayMetrics.densityDpi / 32.2f)) / 0.51666665f;
        // A larger baseMagnitude lowers the threshold, but never below 1.5.
        hdZoomThreshold = (float) Math.max(1.5, 6.0 - Math.log(baseMagnitude) / Math.log(2));
        // Tile zoom depends on baseMagnitude, so a pending magnitude is replayed now, or a
        // non-default scale is applied again under the new values.
        if (pendingScale != 0) {
            setInitialScale(pendingScale);
            pendingScale = 0;
        } else if (scale != 1) {
            setScale(scale);
        }
        // At 1080x2000 this gives 0.3/1080, so setProjection's half-width at zoom factor 1 is 0.3
        // at a near plane of 2.
        frustumScale = 0.3f / Math.min(w, h - 30);
        setProjection(gl10);
        gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        for (int e = gl10.glGetError(); e != 0; e = gl10.glGetError()) {
            Log.w("MoonRenderer", "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") at end of onSurfaceChanged");
        }
    }

    /**
     * At scale ≤1 the camera backs away with a fixed frustum: scale 0.5 puts it at 32. Above 1 the
     * camera stays at 16 and the frustum narrows: scale 3 makes it a quarter as wide. The far
     * plane of 80 still contains the radius-40 star sphere seen from 32, whose far side is 72
     * away.
     */
    private void setProjection(GL10 gl10) {
        float zoomFact;
        if (scale <= 1) {
            viewDistance = 16 / scale * 1.0f;
            zoomFact = 1.0f;
        } else {
            zoomFact = getZoomFactor();
            viewDistance = 16.0f;
        }
        float width = screenWidth * frustumScale / zoomFact;
        float height = screenHeight * frustumScale / zoomFact;
        gl10.glMatrixMode(GLES10.GL_PROJECTION);
        gl10.glLoadIdentity();
        gl10.glFrustumf(-width, width, -height, height, 2.0f, 80f);
    }

    /**
     * Below the threshold, or while the target is scale 1, the whole-globe textures are loaded
     * lazily. The warning fires when the style became 'm' during the load.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        if (debugFlags.enabled) {
            Log.d("MoonRenderer", "onDrawFrame, texturesLoaded = " + texturesLoaded);
        }
        if (((scale < hdZoomThreshold) || (targetScale == 1)) && ((!texturesLoaded))) {
            char lastStyle = moonGraphics.style;
            loadMoonTextures(gl10);
            if (lastStyle == 'h' && moonGraphics.style == 'm') {
                Log.w("MoonRenderer", "Attempted to load textures before style has been set, aborting");
            }
        }
        // Runs only when the scale changed since the last projection. Tiled meshes release their
        // own GL data. A level-0 mesh used the shared whole-globe and eclipse textures, so those
        // are deleted and flagged to load again.
        if (scale != lastScale) {
            lastScale = scale;
            setProjection(gl10);
            synchronized (recycleBin) {
                while (!recycleBin.isEmpty()) {
                    if (debugFlags.enabled) {
                        Log.i("MoonRenderer", "Emptying recycleBin");
                    }
                    Mesh mesh = recycleBin.pop();
                    if (mesh.getLevel() > 0) {
                        mesh.release(gl10);
                    } else {
                        if (texturesLoaded) {
                            gl10.glDeleteTextures(3, new int[]{surfaceTexture, bumpTexture, bumpAlphaTexture}, 0);
                            texturesLoaded = false;
                        }
                        if (eclipseTexturesLoaded) {
                            gl10.glDeleteTextures(3, new int[]{partialEclipseTexture, totalEclipseTexture, eclipseDecalTexture}, 0);
                            eclipseTexturesLoaded = false;
                        }
                    }
                }
            }
        }
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "onDrawFrame, scale = " + scale);
        }

        gl10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
        gl10.glDisable(GLES10.GL_LIGHTING);
        gl10.glViewport(0, 0, screenWidth, screenHeight);
        gl10.glMatrixMode(GLES10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        // The eye shift is the offset divided by scale*0.55, so at scale 2 an offset of 1.1 moves
        // the eye by 1.
        float eyeDivisor = ((scale * 1.1f) / 2.0f);
        float ceyex = (-offsetX) / eyeDivisor;
        float ceyey = (-offsetY) / eyeDivisor;
        // The eye looks straight down -z at its own x and y, so the offset pans the view rather
        // than turning it.
        GLU.gluLookAt(gl10, ceyex, ceyey, viewDistance, ceyex, ceyey, 0.0f, 0.0f, 1.0f, 0.0f);

        drawScene(gl10);
    }

    /**
     * Draws one frame in this order: rotations, stars, the first surface pass, lights, the main
     * surface, overlays, and finally undoing the state changes. It runs under the renderer lock,
     * so a mesh swap cannot happen mid-frame.
     */
    private synchronized void drawScene(GL10 gl10) {
        float zoomPercent = getZoomPercent();
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "zoomPercent = " + zoomPercent);
        }

        // Adds atan(offset/viewDistance) to each rotation, so a panned globe still presents its
        // face toward the shifted eye.
        gl10.glRotatef(rotationY + ((float) Math.toDegrees(Math.atan(offsetY / viewDistance))), 1.0f, 0.0f, 0.0f);
        gl10.glRotatef(rotationX - ((float) Math.toDegrees(Math.atan(offsetX / viewDistance))), 0.0f, 1.0f, 0.0f);

        gl10.glMatrixMode(GLES10.GL_MODELVIEW);
        // The spin fades out as zoomPercent goes from 1 to 0, and none is applied at or above the
        // threshold.
        gl10.glRotatef((-(getSpinAngle() + 90.0f)) * max(0.0f, zoomPercent), 0.0f, 0.0f, 1.0f);
        gl10.glMatrixMode(GLES10.GL_TEXTURE);
        gl10.glLoadIdentity();
        gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // Stars are drawn when enabled, or always at tile levels above 1. Their sky texture is
        // used only below scale 3, and at higher scales -1 is passed instead.
        if (surfaceMesh.getLevel() > 1 || starsEnabled) {
            gl10.glEnable(GLES10.GL_LIGHT1);
            float[] white = {1, 1, 1, 1};
            gl10.glLightfv(GLES10.GL_LIGHT1, GLES10.GL_AMBIENT, white, 0);

            gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
            gl10.glActiveTexture(GLES10.GL_TEXTURE0);
            gl10.glEnable(GLES10.GL_TEXTURE_2D);
            gl10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);

            gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
            gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

            if (this.scale < 3.0f) {
                this.starMesh.bindTexture(this.skyTexture);
            } else {
                this.starMesh.bindTexture(-1);
            }

            this.starMesh.draw(gl10);

            gl10.glDisable(GLES10.GL_LIGHT1);
            gl10.glDisable(GLES10.GL_TEXTURE_2D);
            gl10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
            gl10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        }
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "after drawing stars");
        }

        // The projection shift for depthFactor made here is reversed by the opposite translate at
        // the end of this method, and the two must stay paired.
        gl10.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
        gl10.glMatrixMode(GLES10.GL_PROJECTION);
        gl10.glTranslatef(0, 0, viewDistance * (1 - depthFactor));
        gl10.glMatrixMode(GLES10.GL_MODELVIEW);

        // Below the threshold the globe uses the whole-globe textures. With style 'm', a bump-lit
        // first pass is drawn before the lights are set up.
        if (this.scale < this.hdZoomThreshold) {
            surfaceMesh.bindTexture(surfaceTexture);

            if (moonGraphics.style == 'm') {

                if (MoonGraphics.legacyBumpmap) {
                    // First texture unit: dot3 of the bumpmap with the light color
                    gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
                    // In the legacy path, unit 0 takes a DOT3 of the bump map with the primary
                    // colour, and unit 1 multiplies that result by the surface texture.
                    gl10.glActiveTexture(GLES10.GL_TEXTURE0);
                    gl10.glEnable(GLES10.GL_TEXTURE_2D);
                    gl10.glBindTexture(GLES10.GL_TEXTURE_2D, bumpTexture);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);

                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES11.GL_DOT3_RGB);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES10.GL_TEXTURE);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES11.GL_PRIMARY_COLOR);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);

                    gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
                    gl10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, surfaceMesh.texCoords[0]);

                    // Second texture unit: modulate the previous result by the surface texture
                    gl10.glClientActiveTexture(GLES10.GL_TEXTURE1);
                    gl10.glActiveTexture(GLES10.GL_TEXTURE1);
                    gl10.glEnable(GLES10.GL_TEXTURE_2D);
                    gl10.glBindTexture(GLES10.GL_TEXTURE_2D, surfaceTexture);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);

                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_MODULATE);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_PREVIOUS);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES10.GL_TEXTURE);
                    gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);

                    gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
                    gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
                    gl10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, surfaceMesh.texCoords[0]);

                    double radians = Math.toRadians(illumAngle);
                    // The light direction is packed into the colour, which DOT3 maps from [0,1] to
                    // [-1,1]. An illumination angle of 90 gives (1, 0.5, 0.5), i.e. the vector (1,
                    // 0, 0), and 0 gives (0.5, 0.5, 0), i.e. (0, 0, -1).
                    gl10.glColor4f(0.5f + ((float) Math.sin(radians) / 2), 0.5f, 0.5f - (((float) Math.cos(radians)) / 2), 1.0f);

                    surfaceMesh.draw(gl10);

                    // Blending is left on, so the main surface pass that follows blends over this
                    // bump-lit result.
                    gl10.glEnable(GLES10.GL_BLEND);
                    gl10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);

                } else {
                    // Skips only frames drawn within the same millisecond as onResume.
                    if (System.currentTimeMillis() - resumeTime > 0L) {
                        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, bumpTexture);
                        gl10.glEnable(GLES10.GL_TEXTURE_2D);
                        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);

                        // Rv = texture
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES10.GL_TEXTURE);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_REPLACE);

                        // Rv = dot3(texture, previous)
                        gl10.glClientActiveTexture(GLES10.GL_TEXTURE1);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES10.GL_TEXTURE);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES11.GL_DOT3_RGB);
                        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES11.GL_PREVIOUS);

                        double radians = Math.toRadians(illumAngle);
                        gl10.glColor4f(0.5f + ((float) Math.sin(radians) / 2), 0.5f, 0.5f - (((float) Math.cos(radians)) / 2), 1.0f);
                        
                        gl10.glFrontFace(surfaceMesh.frontFace);
                        // Draws the mesh directly instead of through surfaceMesh.draw, so that
                        // unit 1 can take the vertex positions as 3-component texture coordinates.
                        gl10.glVertexPointer(3, GLES10.GL_FLOAT, 0, surfaceMesh.vertices[0]);
                        gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);

                        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
                        gl10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, surfaceMesh.texCoords[0]);
                        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

                        gl10.glClientActiveTexture(GLES10.GL_TEXTURE1);
                        gl10.glTexCoordPointer(3, GLES10.GL_FLOAT, 0, surfaceMesh.vertices[0]);
                        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

                        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);

                        gl10.glDrawElements(GLES10.GL_TRIANGLE_STRIP, surfaceMesh.triangleCount * 3, GLES10.GL_UNSIGNED_SHORT, surfaceMesh.indices);

                        // The next surface draw is blended by destination alpha and source colour
                        // against this shaded result.
                        gl10.glBlendFunc(GLES10.GL_DST_ALPHA, GLES10.GL_SRC_COLOR);
                        gl10.glEnable(GLES10.GL_BLEND);
                    }
                }
            }
        } else {
            // This branch runs only at or above the threshold, so the alpha passed is always 1.
            drawZoom0Overlay(gl10, (this.scale >= this.hdZoomThreshold) ? 1.0f : (1.0f - zoomPercent));
        }
        gl10.glEnable(GLES10.GL_LIGHTING);
        // In the tiled range only the ambient LIGHT1 is lit: 0.3 while pendingMesh is null,
        // otherwise min(1, 1-zoomPercent). zoomPercent is at most 0 here, so that value is 1.
        if (this.scale > this.hdZoomThreshold) {
            float pendingFactor = pendingMesh == null ? .3f : min(1.0f, 1.0f - zoomPercent);
            gl10.glLightfv(GLES10.GL_LIGHT1, GLES10.GL_AMBIENT, new float[]{pendingFactor, pendingFactor, pendingFactor, 1.0f}, 0);
            gl10.glDisable(GLES10.GL_LIGHT0);
            gl10.glEnable(GLES10.GL_LIGHT1);
            gl10.glDisable(GLES10.GL_LIGHT2);
            gl10.glDisable(GLES10.GL_LIGHT3);

        } else {
            float intensity;

            gl10.glEnable(GLES10.GL_LIGHT0);

            // The sun's position is rotated by -90 about z and then by illumAngle+180 about x.
            // Push and pop keep these rotations out of the model matrix.
            gl10.glPushMatrix();
            gl10.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);
            gl10.glRotatef(((float) illumAngle) + 180.0f, 1.0f, 0.0f, 0.0f);
            gl10.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_POSITION, sunLightPosition, 0);

            // In totality the sun light turns deep red. eclipseLevel is forced to 1 for
            // drawEarthShadow.
            if (totalEclipse) {
                // In totality the moon is wholly in the umbra; drawEarthShadow reads this level.
                eclipseLevel = 1.0f;
                gl10.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_DIFFUSE, new float[]{1.0f, 0.2f, 0.1f, 1.0f}, 0);
            } else {
                if (eclipse == null) {
                    gl10.glDisable(GLES10.GL_LIGHT3);
                    intensity = 1.0f;
                } else {
                    // When the visible fraction is exactly 1, LIGHT3 adds a reddish glow scaled by
                    // (umbraInnerEdge-radius)/umbraInnerEdge and by zoomPercent. Otherwise LIGHT3
                    // is off.
                    eclipseLevel = eclipse.getVisibleFraction();
                    if (eclipseLevel == 1) {
                        float umbraLight = ((eclipse.getUmbraInnerEdge() - eclipse.radius) / eclipse.getUmbraInnerEdge()) * zoomPercent;
                        if (debugFlags.enabled) {
                            Log.v("MoonRenderer", "Eclipse light (2): " + umbraLight);
                        }
                        gl10.glEnable(GLES10.GL_LIGHT3);
                        gl10.glLightfv(GLES10.GL_LIGHT3, GLES10.GL_POSITION, sunLightPosition, 0);
                        gl10.glLightfv(GLES10.GL_LIGHT3, GLES10.GL_DIFFUSE, new float[]{umbraLight, 0.2f * umbraLight, 0.074f * umbraLight, umbraLight}, 0);
                        gl10.glLightfv(GLES10.GL_LIGHT3, GLES10.GL_DIFFUSE, new float[]{0.74f * umbraLight, 0.32f * umbraLight, 0.055f * umbraLight, umbraLight}, 0);
                    } else {
                        gl10.glDisable(GLES10.GL_LIGHT3);
                    }

                    // Sun intensity by distance: from the umbra's outer edge to the penumbra
                    // half-width it rises linearly from 0.5 to 1. Between the inner and outer
                    // edges it is 0.5 + 0.5*((outer-radius)/(outer-inner))^2. Inside the inner
                    // edge, a radius of half that edge gives 0.2+0.8*0.0625 = 0.25 on the legacy
                    // or 'h' path, and 0.53 otherwise.
                    if (eclipse.radius > eclipse.getUmbraOuterEdge()) {
                        intensity = 0.5f + ((0.5f * (eclipse.radius - eclipse.getUmbraOuterEdge())) / (eclipse.getPenumbraHalfWidth() - eclipse.getUmbraOuterEdge()));
                    } else if (eclipse.radius > eclipse.getUmbraInnerEdge()) {
                        intensity = 0.5f + (((float) Math.pow((eclipse.getUmbraOuterEdge() - eclipse.radius) / (eclipse.getUmbraOuterEdge() - eclipse.getUmbraInnerEdge()), 2.0)) * 0.5f);
                    } else if (MoonGraphics.legacyBumpmap || moonGraphics.style != 'm') {
                        intensity = (0.8f * (float) Math.pow(eclipse.radius / eclipse.getUmbraInnerEdge(), 4.0)) + 0.2f;
                    } else {
                        intensity = 0.5f + ((float) Math.pow(eclipse.radius / eclipse.getUmbraInnerEdge(), 4.0)) * 0.5f;
                    }
                    if (debugFlags.enabled) {
                        Log.v("MoonRenderer", "Eclipse light (3): " + intensity);
                    }
                }
                // Scaling by zoomPercent fades the sun out as the scale nears the threshold. The
                // skipEclipseDim flag halves it.
                float sunLight = intensity * ((!DebugFlags.skipEclipseDim ? 1.0f : 0.5f) * zoomPercent);
                gl10.glLightfv(GLES10.GL_LIGHT0, GLES10.GL_DIFFUSE, new float[]{sunLight, sunLight, sunLight, sunLight}, 0);
            }
            gl10.glPopMatrix();
            if (debugFlags.enabled) {
                Log.v("MoonRenderer", "after lighting setup");
            }
            // The ambient fill rises from 0 at scale 1 to 0.3 at the threshold, taking over as the
            // sunlight fades.
            intensity = max(0.0f, (1.0f - zoomPercent) * 0.3f);
            if (intensity > 0) {
                gl10.glEnable(GLES10.GL_LIGHT1);
                gl10.glLightfv(GLES10.GL_LIGHT1, GLES10.GL_AMBIENT, new float[]{intensity, intensity, intensity, 1.0f}, 0);
            } else {
                gl10.glDisable(GLES10.GL_LIGHT1);
            }
            // Earthshine is 0.08 times the phase fraction. For example, a fraction of 0.5 gives
            // 0.04. With style 'm' it is doubled to 0.08 (times 5 with the legacy bump map),
            // giving a bluish diffuse of (0.056, 0.08, 0.08). In totality it turns red instead.
            float earthshine = MoonPhase.fractionOfCycle(illumAngle / 360.0) * 0.08f;
            if ((!this.totalEclipse) && (!(earthshine > 0.01))) {
                gl10.glDisable(GLES10.GL_LIGHT2);
            } else {
                float em;
                gl10.glEnable(GLES10.GL_LIGHT2);
                gl10.glLightfv(GLES10.GL_LIGHT2, GLES10.GL_POSITION, earthshineLightPosition, 0);
                if (totalEclipse) {
                    em = earthshine * 0.1f;
                    gl10.glLightfv(GLES10.GL_LIGHT2, GLES10.GL_DIFFUSE, new float[]{earthshine, em, 0, 1}, 0);
                } else {
                    if (moonGraphics.style == 'm') {
                        earthshine *= (float) (MoonGraphics.legacyBumpmap ? 5 : 2);
                    }
                    em = earthshine * 0.7f;
                    gl10.glLightfv(GLES10.GL_LIGHT2, GLES10.GL_DIFFUSE, new float[]{em, earthshine, earthshine, 1}, 0);
                }
            }
        }
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "after earthshine");
        }
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        
        if (this.scale >= this.hdZoomThreshold || (!MoonGraphics.legacyBumpmap) || moonGraphics.style != 'm') {
            // Draw base map if not legacy bumpmapped, or if zoomed in
            surfaceMesh.draw(gl10);
        } else {
            // Zoomed out and legacy bumpmapped: draw alpha transparencies on overlay layer
            overlayMesh.bindTexture(bumpAlphaTexture);
            overlayMesh.draw(gl10);
        }
        
        // Both texture units are switched off and their arrays disabled, so the overlay passes and
        // the next frame start from a known state.
        gl10.glActiveTexture(GLES10.GL_TEXTURE1);
        gl10.glDisable(GLES10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glDisable(GLES10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        // Between scale 1 and the threshold, the zoom-0 imagery fades in with alpha 1-zoomPercent.
        // The earth shadow is drawn only once the Moon is within the umbra's outer edge.
        if (this.scale < this.hdZoomThreshold) {
            if (this.scale > 1) {
                drawZoom0Overlay(gl10, 1.0f - zoomPercent);
            }
            if (this.eclipse != null && this.eclipse.radius <= this.eclipse.getUmbraOuterEdge()) {
                drawEarthShadow(gl10, zoomPercent);
            }
        }

        gl10.glDisable(GLES10.GL_BLEND);
        gl10.glDisable(GLES10.GL_LIGHTING);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        gl10.glMatrixMode(GLES10.GL_PROJECTION);
        gl10.glTranslatef(0, 0, viewDistance * (depthFactor - 1));
        // The screenshot is taken last, so it contains the finished frame.
        if (screenshotCallback != null) {
            captureScreen(gl10);
        }
    }

    /**
     * Blends the bundled zoom-0 image over overlayMesh. The combiner keeps the texture's colour
     * and multiplies its alpha by alpha squared, so 0.5 gives 0.25 and the fade starts slowly. The
     * constant colour is reset to opaque white afterwards so later passes do not inherit the fade.
     */
    private void drawZoom0Overlay(GL10 gl10, float alpha) {
        if (zoom0Texture == null) {
            loadZoom0Texture(gl10);
        }
        if (zoom0Texture == null) {
            return;
        }
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl10.glEnable(GLES10.GL_BLEND);
        gl10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, surfaceMesh.texCoords[0]);

        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, zoom0Texture);
        gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{1.0f, 1.0f, 1.0f, alpha * alpha}, 0);

        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_MODULATE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_CONSTANT);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES10.GL_TEXTURE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES10.GL_MODULATE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_CONSTANT);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES10.GL_TEXTURE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES10.GL_SRC_ALPHA);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES10.GL_SRC_ALPHA);
        overlayMesh.bindTexture(zoom0Texture);
        overlayMesh.draw(gl10);
        gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glDisable(GLES10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Layers a partial shadow, a total shadow and, from level 0.5 upward, the inverted decal over
     * surfaceMesh. All three are turned toward the shadow's direction, which comes from eclipse.x
     * and eclipse.y less the Moon's elevation. The eclipse textures are loaded lazily, and the
     * method returns if that fails.
     */
    private void drawEarthShadow(GL10 gl10, float alpha) {
        if (!eclipseTexturesLoaded) {
            loadEclipseTextures(gl10);
        }
        if (!eclipseTexturesLoaded) {
            return;
        }
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glClientActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        gl10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        gl10.glPushMatrix();
        gl10.glRotatef((-eclipse.moonElevation) + ((float) Math.toDegrees(Math.atan2((-eclipse.y), -eclipse.x))), 0, 0, 1);

        gl10.glEnable(GLES10.GL_BLEND);
        gl10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glEnable(GLES10.GL_TEXTURE_2D);
        gl10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, surfaceMesh.texCoords[0]);

        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, partialEclipseTexture);
        // Opacity grows by 8 per unit that the radius lies inside the inner edge. With alpha 1 and
        // a margin of 0.05 it reaches 1.1, so REPLACE is used and the constant colour is skipped.
        float shadowAlpha = alpha * (0.7f + ((eclipse.getUmbraInnerEdge() - eclipse.radius) * 8.0f));
        if (shadowAlpha >= 1.0f) {
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
        } else {
            gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{1.0f, 1.0f, 1.0f, shadowAlpha}, 0);
            
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_MODULATE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_CONSTANT);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES10.GL_TEXTURE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES10.GL_MODULATE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_CONSTANT);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES10.GL_TEXTURE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES10.GL_SRC_ALPHA);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES10.GL_SRC_ALPHA);
        }
        double shadowAngle;
        // Unless fully eclipsed, the partial shadow is turned about y by asin((radius -
        // umbraHalfWidth)/radiusMargin) + 90 degrees. A radius equal to the half-width gives 90.
        if (eclipseLevel < 1.0f) {
            shadowAngle = Math.toDegrees(Math.asin((eclipse.radius - eclipse.getUmbraHalfWidth()) / eclipse.radiusMargin)) + 90.0;
        } else {
            shadowAngle = 0.0;
        }
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "Translating earth shadow: c = " + shadowAngle + ", s = " + shadowAlpha);
        }
        gl10.glPushMatrix();
        gl10.glRotatef((float) shadowAngle, 0, 1, 0);
        surfaceMesh.bindTexture(partialEclipseTexture);
        surfaceMesh.draw(gl10);
        gl10.glPopMatrix();

        gl10.glBindTexture(GLES10.GL_TEXTURE_2D, totalEclipseTexture);
        // Fourth power of the visible fraction: 0.5 gives 0.0625 and 1 gives full alpha, so the
        // total shadow appears late.
        shadowAlpha = alpha * ((float) Math.pow(eclipse.getVisibleFraction(), 4.0));
        
        gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{1.0f, 1.0f, 1.0f, shadowAlpha}, 0);
        if (debugFlags.enabled) {
            Log.v("MoonRenderer", "Blending earth shadow: " + shadowAlpha);
        }
        
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_MODULATE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_CONSTANT);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES10.GL_TEXTURE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES10.GL_MODULATE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_CONSTANT);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES10.GL_TEXTURE);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES10.GL_SRC_ALPHA);
        gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES10.GL_SRC_ALPHA);
        gl10.glPushMatrix();
        gl10.glRotatef(Math.max(0.0f, eclipse.getUmbraInnerEdge() - eclipse.radius), 0.0f, 1.0f, 0.0f);

        surfaceMesh.bindTexture(totalEclipseTexture);
        surfaceMesh.draw(gl10);
        
        gl10.glPopMatrix();
        if (eclipseLevel >= 0.5f) {
            gl10.glBindTexture(GLES10.GL_TEXTURE_2D, eclipseDecalTexture);
            // At level 1 both formulas give 0.2. The constant colour is half the strength in grey,
            // with alpha equal to the strength.
            float decalStrength = (MoonGraphics.legacyBumpmap && moonGraphics.style == 'm') ? min(eclipseLevel - 0.7f, 0.2f) : eclipseLevel - 0.8f;
            gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{decalStrength * 0.5f, decalStrength * 0.5f, decalStrength * 0.5f, decalStrength}, 0);
            
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES10.GL_MODULATE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_CONSTANT);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES10.GL_TEXTURE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES10.GL_SRC_COLOR);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES10.GL_SRC_COLOR);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES10.GL_MODULATE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_CONSTANT);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES10.GL_TEXTURE);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES10.GL_SRC_ALPHA);
            gl10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES10.GL_SRC_ALPHA);
            // Pops the outer direction rotation before the decal is drawn. Both branches pop it,
            // which keeps the matrix stack balanced.
            gl10.glPopMatrix();
            surfaceMesh.bindTexture(eclipseDecalTexture);
            surfaceMesh.draw(gl10);
        } else {
            gl10.glPopMatrix();
        }
        gl10.glTexEnvfv(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_COLOR, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);
        gl10.glActiveTexture(GLES10.GL_TEXTURE0);
        gl10.glDisable(GLES10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        gl10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
        gl10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Reads back the right half when panned right, and only the height above the midline when
     * panned down. The pixels are then flipped vertically into a Bitmap. An out-of-memory during
     * the read sets skip past 8 so the loop never runs and the callback gets null.
     */
    private void captureScreen(GL10 gl) {
        int[] pixels = null;
        int skip = 1;
        int x = offsetX > 0 ? screenWidth / 2 : 0;
        int y = offsetY < 0 ? screenHeight / 2 : 0;
        int w = screenWidth - x;
        int h = screenHeight - y;

        int size = w * h;
        Bitmap result = null;
        try {
            pixels = new int[size];
            IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
            pixelBuffer.position(0);
            gl.glReadPixels(x, 0, w, h, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, pixelBuffer);
        } catch (OutOfMemoryError ignored) {
            skip = 1025;
        }
        while (skip <= 8) {
            try {
                int[] corrected = new int[w * h];
                // Flip vertically and swap red and blue channels
                for (y = 0; y < h; y++)
                    for (x = 0; x < w; x++) {
                        int v = pixels[(y * skip * w) + (x * skip)];
                        // Keeps the alpha and green bytes in place and swaps the other two,
                        // turning GL's byte order into the ARGB ints that Bitmap expects.
                        corrected[((h - y - 1) * w) + x] = (v & 0xFF00FF00) | ((v << 16) & 0xFF0000) | ((v >> 16) & 0xFF);
                    }
                // On out-of-memory the skip doubles and both sides halve, with up to three retries
                // before the loop gives up and leaves the result null.
                result = Bitmap.createBitmap(corrected, w, h, Bitmap.Config.ARGB_8888);
                break;
            } catch (OutOfMemoryError er) {
                // Try again at a lower resolution
                skip = (skip << 1);
                w /= 2;
                h /= 2;
            }
        }
        // The callback fires at most once per request and is then cleared, so another capture
        // needs it set again.
        if (screenshotCallback != null) {
            screenshotCallback.onBitmapReady(result);
            screenshotCallback = null;
        }
    }

    private float subtractOne(float f) {
        return f - 1;
    }

    /**
     * onTileTotal receives the tile count times 261. onTileProgress receives the running sum, or
     * 68121 once every tile is complete.
     */
    public interface ImageryListener extends ImageryCallback {
        void onTileTotal(int tileTotal);

        void onTileProgress(int tileProgress);
    }

    public abstract static class BitmapCallback {
        public abstract void onBitmapReady(Bitmap bitmap);
    }

    /**
     * One task per tile of surfaceMesh. Its constructor puts a picture on the tile at once, either
     * the cached file or a quarter of an ancestor, and a download of the real tile runs on its own
     * thread when the cache misses.
     */
    private class TileLoaderTask implements FileOperations.DownloadListener, Mesh.TileSource {
        private Thread loaderThread = null;
        private boolean cancelled = false, fromParentTile = false;
        private final int tileX, tileY;

        /**
         * Registers with progress 0 before loading, so the completion check counts this tile even
         * if it finishes at once.
         */
        private TileLoaderTask(int xTile, int yTile) {
            tileX = xTile;
            tileY = yTile;
            synchronized (MoonRenderer.this.tileProgress) {
                MoonRenderer.this.tileProgress.put(this, 0);
            }
            applyBitmap(loadTile(MoonRenderer.this.surfaceMesh.getLevel(), xTile, yTile, 0));
        }

        private void applyBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                MoonRenderer.this.surfaceMesh.setTile(tileX, tileY, bitmap, this.fromParentTile);
                MoonRenderer.this.imageryListener.onImageryLoaded(null);
            }
        }

        /**
         * Loads a tile from the cache. If it's missing, starts downloading it and meanwhile
         * returns the matching quarter of the parent tile.
         */
        private Bitmap loadTile(int tileZoom, int tileX, int tileY, int parentLevel) {
            // parentLevel is the recursion depth. Only depth 0 records progress or starts a
            // download. The recursion ends at zoom 0 with the bundled image.
            if (debugFlags.enabled) {
                Log.d("MoonRenderer", "TileLoaderTask.loadTile() called with: zoom = " + tileZoom + ", x = " + tileX + ", y = " + tileY + ", depth = " + parentLevel);
            }

            BitmapFactory.Options options = new FileOperations.SafeOptions();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (tileZoom <= 0) {
                return MoonRenderer.this.moonGraphics.loadDrawable(R.drawable.combined_0_0_0, options);
            }

            String relPath = tilePath(tileZoom, tileX, tileY);
            String fileOrUrl = MoonRenderer.this.downloader.findFile(MoonRenderer.this.downloader.joinPath(MoonRenderer.this.downloader.localBaseUrl, relPath)).toString();
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(fileOrUrl)) {
                bitmap = MoonRenderer.this.downloader.loadBitmap(new StringBuilder(fileOrUrl), false, options);
            }
            if (bitmap != null) {
                if (parentLevel == 0) {
                    // If an original tile was found, mark its progress as complete
                    synchronized (MoonRenderer.this.tileProgress) {
                        // A cache hit for the requested tile counts as fully complete right away.
                        onProgress(261);
                    }
                }
                return bitmap;
            }

            // The requested tile wasn't found. If it's an original file, not a parent tile,
            // then it's OK to load it from the server.
            if (!this.cancelled && parentLevel == 0) {
                // The thread is kept so that cancel can interrupt it.
                this.loaderThread = new Thread(() -> fetchTile(relPath, options));
                this.loaderThread.start();
            }

            int parentX = tileX / 2;
            int parentY = tileY / 2;
            int parentZoom = tileZoom - 1;
            Bitmap parentBitmap = loadTile(parentZoom, parentX, parentY, parentLevel + 1);
            int subW = parentBitmap.getWidth() / 2;
            int subH = parentBitmap.getHeight() / 2;
            // Picks the quarter by the child's position within its parent. Tile (5,2) has parent
            // (2,1); x is odd, so the right half is used, and y is even, so the top half is used.
            int subX = (parentX == tileX / 2.0f) ? 0 : subW;
            int subY = (parentY == tileY / 2.0f) ? 0 : subH;
            this.fromParentTile = true;
            return Bitmap.createBitmap(parentBitmap, subX, subY, subW, subH);
        }

        private void fetchTile(String relPath, BitmapFactory.Options options) {
            if (debugFlags.enabled) {
                Log.d("MoonRenderer", "loadTile: fetching " + relPath);
            }
            CharSequence data = MoonRenderer.this.downloader.download(relPath, this);
            if (debugFlags.enabled) {
                Log.i("MoonRenderer", "loadTile: fetchBitmap completed: " + data);
            }
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(data)) {
                CharSequence localPath = MoonRenderer.this.downloader.readChunk(data, 98304);
                bitmap = MoonRenderer.this.downloader.loadBitmap(new StringBuilder(localPath), false, options);
            }
            if (bitmap != null) {
                this.fromParentTile = false;
                applyBitmap(bitmap);
            } else {
                if (!this.cancelled) {
                    synchronized (MoonRenderer.this) {
                        // Removing any pending toast first means a burst of failures shows a
                        // single message 500 ms after the last one.
                        MoonRenderer.this.messageHandler.removeMessages(R.string.no_imagery_title);
                        MoonRenderer.this.messageHandler.sendEmptyMessageDelayed(R.string.no_imagery_title, 500L);
                        NetworkInfo activeNetworkInfo = MoonRenderer.this.connectivityManager.getActiveNetworkInfo();
                        Context context = MoonRenderer.this.context;
                        // The receiver is registered once, and only when no network is connected,
                        // on the context that onPause has not yet dropped.
                        if (!MoonRenderer.this.networkReceiverRegistered && context != null) {
                            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                context.registerReceiver(MoonRenderer.this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                                MoonRenderer.this.networkReceiverRegistered = true;
                                Log.d("MoonRenderer", "TileLoaderTask.run: networkStateReceiver registered");
                            }
                        }
                    }
                }
            }
            try {
                Thread.sleep(250L);
                onProgress(261);
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Records this tile's count and sums all tiles. Once the sum divided by 261 reaches the
         * tile count, full progress (261*261) is reported; otherwise only counts divisible by 10
         * are passed on, which limits UI updates. For example, four tiles are done at a sum of
         * 1044.
         */
        @Override
        public void onProgress(int downloaded) {
            // Notify the UI
            synchronized (MoonRenderer.this.tileProgress) {
                MoonRenderer.this.tileProgress.put(this, downloaded);
                int sum = 0;
                for (Integer value : MoonRenderer.this.tileProgress.values()) {
                    sum += value;
                }
                if ((sum / 261f) >= MoonRenderer.this.tileProgress.size()) {
                    // 261 * 261: all tiles complete
                    MoonRenderer.this.imageryListener.onTileProgress(68121);
                } else if (downloaded % 10 == 0) {
                    MoonRenderer.this.imageryListener.onTileProgress(sum);
                }
            }
        }

        /**
         * Sets the flag and interrupts any download thread. After this, loadTile starts no
         * download and a failed fetch shows no toast.
         */
        @Override
        public void cancel() {
            if (debugFlags.enabled) {
                Log.d("MoonRenderer", "TileLoaderTask.stop: x = " + tileX + ", y = " + tileY);
            }
            cancelled = true;
            if (loaderThread != null) {
                loaderThread.interrupt();
            }
        }

        /**
         * Also counts as cancelled once the loader thread has been interrupted, so the downloader
         * can see it through this listener.
         */
        @Override
        public boolean isCancelled() {
            return cancelled || (loaderThread != null && loaderThread.isInterrupted());
        }
    }
}
