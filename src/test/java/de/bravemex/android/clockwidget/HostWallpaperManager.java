package de.bravemex.android.clockwidget;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's wallpaper service: Robolectric 4.18.1's own ShadowWallpaperManager
 * can't be loaded on SDK 35 (it names android.app.wallpaper.WallpaperDescription, which that SDK
 * lacks), so robolectric.properties puts this shadow in its place. The host has no wallpaper.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    @Implementation
    protected Drawable getFastDrawable() {
        // Null stands for no wallpaper, so callers must be able to draw without one.
        return null;
    }
}
