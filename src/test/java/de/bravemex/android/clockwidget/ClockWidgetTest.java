/*
 * Tests ClockWidget and ClockBitmap directly, without the provider's per-widget settings. The
 * first test installs, through @Config, a shadow that throws when an update's RemoteViews exceed a
 * byte limit, as the real AppWidgetManager does. With that shadow, the test checks that the widget
 * shrinks its bitmap and at the lowest scale shows the error image. The other tests check the size
 * cap with its storage, and the bounds of setScale.
 */
package de.bravemex.android.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    /** The system's limit on a widget update's bitmap memory, which AppWidgetManager enforces. */
    @Implements(AppWidgetManager.class)
    public static class BitmapLimitedAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * Static, so the test can set the limit before the broadcast that the shadow instance
         * handles. It starts at 0, so a test that used this shadow without setting it would see
         * every update throw.
         */
        static int maxBitmapBytes;

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Throws the same IllegalArgumentException the platform throws, so the widget's
            // shrink-and-retry path is the one that runs.
            if (views.estimateMemoryUsage() > maxBitmapBytes) {
                throw new IllegalArgumentException("RemoteViews for widget update exceeds maximum bitmap memory usage");
            }
            super.updateAppWidget(appWidgetId, views);
        }
    }

    @Test
    @Config(shadows = BitmapLimitedAppWidgetManager.class)
    public void aTooLargeBitmapIsShrunkAndAtTheLowestScaleGivesTheErrorImage() throws Exception {
        Launcher launcher = new Launcher();
        int appWidgetId = launcher.placeWidget();
        // Only the configured flag is set, so every other setting takes its default.
        launcher.app.getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, true).commit();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(launcher.app, ClockWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });

        // At four bytes a pixel, 250x110 needs 110,000 bytes and one 10% shrink to 225x99 still
        // needs 89,100. The second shrink to 202x89 (0.81 of each side, rounded down) needs
        // 71,912, which fits under 80,000.
        BitmapLimitedAppWidgetManager.maxBitmapBytes = 80000;
        launcher.broadcast(update);
        ImageView content = (ImageView) launcher.widgetView(appWidgetId).findViewById(R.id.content);
        Bitmap shown = ((BitmapDrawable) content.getDrawable()).getBitmap();
        assertEquals("250 x 110 shrunk twice by 10%", 202, shown.getWidth());
        assertEquals(89, shown.getHeight());

        // Even the lowest scale, 125x55, needs 27,500 bytes at four bytes a pixel, so shrinking
        // stops at 0.5. The error drawable is shown, and ACRA's custom data says why.
        BitmapLimitedAppWidgetManager.maxBitmapBytes = 1000;
        launcher.broadcast(update);
        content = (ImageView) launcher.widgetView(appWidgetId).findViewById(R.id.content);
        assertEquals(R.drawable.error, shadowOf(content.getDrawable()).getCreatedFromResId());
        assertTrue(ACRA.getErrorReporter().getCustomData("EXCEPTION_INFO")
                .startsWith("Image scale already on lowest value (0.5)"));
    }

    @Test
    public void sizeIsLimitedToTheScreenWidthKeepingTheAspectRatioAndStored() throws Exception {
        Launcher launcher = new Launcher();
        int appWidgetId = launcher.placeWidget();
        ClockWidget clock = new ClockWidget(launcher.app, appWidgetId);

        // 640 is more than the 320 the test expects as the cap, so both sides are halved: 640x300
        // becomes 320x150, which keeps the aspect ratio.
        clock.setSize(640, 300);

        SharedPreferences prefs = launcher.app.getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(320, prefs.getInt(ClockWidgetProvider.PREF_WIDTH + appWidgetId, -1));
        assertEquals(150, prefs.getInt(ClockWidgetProvider.PREF_HEIGHT + appWidgetId, -1));
        assertEquals(320, clock.getClockBitmap().getBitmap().getWidth());
        assertEquals(150, clock.getClockBitmap().getBitmap().getHeight());
        // A new ClockWidget for the same id reads its size back from the preferences written
        // above.
        assertEquals("a new clock takes the stored size", 320,
                new ClockWidget(launcher.app, appWidgetId).getClockBitmap().getBitmap().getWidth());
    }

    @Test
    public void scaleStaysBetweenHalfAndOneSoShrinkingEnds() {
        ClockBitmap bitmap = new ClockBitmap();
        bitmap.setSize(200, 100);

        // 1.5 is clamped to 1, the current scale, so nothing changes and setScale returns false.
        assertFalse("above 1 is 1, unchanged", bitmap.setScale(1.5f));
        assertTrue(bitmap.setScale(0.9f));
        assertEquals(180, bitmap.getBitmap().getWidth());
        // 0.2 is clamped to 0.5, so 200x100 becomes 100x50.
        assertTrue(bitmap.setScale(0.2f));
        assertEquals(0.5f, bitmap.getScale(), 0f);
        assertEquals(100, bitmap.getBitmap().getWidth());
        assertEquals(50, bitmap.getBitmap().getHeight());
        // 0.45 is clamped to 0.5 again, which is already set. This false return is what lets a
        // shrink loop stop.
        assertFalse("already at the lowest scale", bitmap.setScale(0.45f));
    }
}
