// Host shim, not app code: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which
// SDK 35's android-all lacks, so WallpaperManager cannot load under SDK 35 without it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
