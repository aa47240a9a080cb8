// Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager declares static fields of this
// SDK 36 class, which the SDK 35 runtime lacks, so WallpaperManager fails to load without it.
// Nothing here creates or reads one.
package android.app.wallpaper;

/**
 * Declares nothing, since only the class itself must exist when the shadow's fields load.
 */
public final class WallpaperDescription {
}
