package de.bravemex.android.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    @Test
    public void sizeIsLimitedToTheScreenWidthKeepingTheAspectRatioAndStored() throws Exception {
        Launcher launcher = new Launcher();
        int appWidgetId = launcher.placeWidget();
        ClockWidget clock = new ClockWidget(launcher.app, appWidgetId);

        clock.setSize(640, 300);

        SharedPreferences prefs = launcher.app.getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(320, prefs.getInt(ClockWidgetProvider.PREF_WIDTH + appWidgetId, -1));
        assertEquals(150, prefs.getInt(ClockWidgetProvider.PREF_HEIGHT + appWidgetId, -1));
        assertEquals(320, clock.getClockBitmap().getBitmap().getWidth());
        assertEquals(150, clock.getClockBitmap().getBitmap().getHeight());
        assertEquals("a new clock takes the stored size", 320,
                new ClockWidget(launcher.app, appWidgetId).getClockBitmap().getBitmap().getWidth());
    }

    @Test
    public void scaleStaysBetweenHalfAndOneSoShrinkingEnds() {
        ClockBitmap bitmap = new ClockBitmap();
        bitmap.setSize(200, 100);

        assertFalse("above 1 is 1, unchanged", bitmap.setScale(1.5f));
        assertTrue(bitmap.setScale(0.9f));
        assertEquals(180, bitmap.getBitmap().getWidth());
        assertTrue(bitmap.setScale(0.2f));
        assertEquals(0.5f, bitmap.getScale(), 0f);
        assertEquals(100, bitmap.getBitmap().getWidth());
        assertEquals(50, bitmap.getBitmap().getHeight());
        assertFalse("already at the lowest scale", bitmap.setScale(0.45f));
    }
}
