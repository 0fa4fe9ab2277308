package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this class of Android 16 in its method signatures;
 * android-all 15 (the SDK the tests run on) does not have it, so WallpaperManager cannot load
 * under the tests without this empty stand-in.
 */
public final class WallpaperDescription {
}
