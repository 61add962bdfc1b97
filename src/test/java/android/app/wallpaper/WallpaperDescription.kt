/*
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a method signature,
 * and SDK 35's android-all lacks it, so WallpaperManager could not load under test. Present, it
 * lets the shadow load; nothing here uses it.
 */
package android.app.wallpaper

class WallpaperDescription
