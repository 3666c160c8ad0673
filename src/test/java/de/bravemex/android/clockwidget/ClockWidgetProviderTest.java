/*
 * Drives ClockWidgetProvider and ClockService through Launcher, which delivers the broadcasts and
 * service starts that Robolectric leaves pending, and checks what the widgets show and store. Each
 * test places widgets, commits settings under keys made of a preference name plus the widget id,
 * and sends an update broadcast. It then reads back the drawable that the widget's last
 * RemoteViews put in R.id.content. The prefs field opens the same preferences file the provider
 * reads, so a value committed here is seen by the next broadcast. The tests cover drawing,
 * resizing, taps, deletion and the per-second ticking.
 */
package de.bravemex.android.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetProviderTest {
    /**
     * Both colours carry full alpha, because count compares them with getPixel's ARGB values bit
     * for bit. The tests only require a lower bound of exactly matching pixels, not an exact
     * count.
     */
    private static final int RED = 0xFFF44336, BLUE = 0xFF2196F3;

    private final Launcher launcher = new Launcher();
    /**
     * This depends on launcher being initialised first. Java runs field initialisers in textual
     * order, and this line reads launcher.app.
     */
    private final SharedPreferences prefs = launcher.app.getSharedPreferences(
            ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);

    /** Stores a configured widget's settings as ActivitySettings saves them, then updates it. */
    private int showConfiguredWidget(SharedPreferences.Editor settings, int appWidgetId) {
        // Uses commit, not apply, so that the values are on disk before update() broadcasts. Every
        // key ends in the widget id, which keeps two widgets' settings apart.
        settings.putBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, true)
                .putInt(ClockWidgetProvider.PREF_OPACITY + appWidgetId, 100)
                .putInt(ClockWidgetProvider.PREF_COLOUR_HOURS + appWidgetId, RED)
                .putInt(ClockWidgetProvider.PREF_STYLE_MINUTES + appWidgetId, ClockBitmap.DISPLAY_STYLE_DOT)
                .putInt(ClockWidgetProvider.PREF_COLOUR_MINUTES + appWidgetId, BLUE)
                .commit();
        update(appWidgetId);
        // Returns the id it was given, so a caller can write showConfiguredWidget(prefs.edit(),
        // launcher.placeWidget()) in one expression.
        return appWidgetId;
    }

    private void update(int... appWidgetIds) {
        // setClass makes the broadcast explicit to the provider. With no ids passed, an empty
        // array is sent.
        launcher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(launcher.app, ClockWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
    }

    private Drawable shown(int appWidgetId) {
        View view = launcher.widgetView(appWidgetId);
        // Gives null while no RemoteViews have been pushed for the widget, which is how the tests
        // tell an unconfigured widget apart.
        return view == null ? null : ((ImageView) view.findViewById(R.id.content)).getDrawable();
    }

    private Bitmap bitmap(int appWidgetId) {
        // Use this only for a widget that shows a bitmap: on null, or on a drawable of another
        // class, the cast or the call throws.
        return ((BitmapDrawable) shown(appWidgetId)).getBitmap();
    }

    /**
     * Visits every pixel. For the default 250 by 110 bitmap that is 27,500 getPixel calls.
     */
    private static int count(Bitmap bitmap, int colour) {
        int found = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                found += bitmap.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return found;
    }

    @Test
    public void updateDrawsConfiguredWidgetsInTheirColoursOnly() throws Exception {
        int configured = showConfiguredWidget(prefs.edit(), launcher.placeWidget());
        int unconfigured = launcher.placeWidget();
        // The unconfigured widget is updated on its own, so any view it ends up with could only
        // come from this update.
        update(unconfigured);

        Bitmap clock = bitmap(configured);
        // No resize has been reported yet, so this is the size the provider picks when the widget
        // has no options.
        assertEquals(250, clock.getWidth());
        assertEquals(110, clock.getHeight());
        assertTrue("hour digits in red", count(clock, RED) > 20);
        assertTrue("minute dot in blue", count(clock, BLUE) > 5);
        assertNull("an unconfigured widget gets no clock", shown(unconfigured));
    }

    @Test
    public void resizeStoresTheSizeThatTheOrientationPicks() throws Exception {
        int appWidgetId = showConfiguredWidget(prefs.edit(), launcher.placeWidget());

        // Reports a minimum of 200x100 and a maximum of 300x150. In portrait the expected stored
        // size takes the minimum width and the maximum height, giving 200x150. The bitmap follows
        // the stored size.
        launcher.resize(appWidgetId, 200, 100, 300, 150);
        assertEquals(200, prefs.getInt(ClockWidgetProvider.PREF_WIDTH + appWidgetId, -1));
        assertEquals(150, prefs.getInt(ClockWidgetProvider.PREF_HEIGHT + appWidgetId, -1));
        assertEquals(200, bitmap(appWidgetId).getWidth());
        assertEquals(150, bitmap(appWidgetId).getHeight());

        // Adds landscape to the current configuration. The same options now yield the maximum
        // width and the minimum height, giving 300x100.
        RuntimeEnvironment.setQualifiers("+land");
        launcher.resize(appWidgetId, 200, 100, 300, 150);
        assertEquals(300, prefs.getInt(ClockWidgetProvider.PREF_WIDTH + appWidgetId, -1));
        assertEquals(100, prefs.getInt(ClockWidgetProvider.PREF_HEIGHT + appWidgetId, -1));
        assertEquals(300, bitmap(appWidgetId).getWidth());
        assertEquals(100, bitmap(appWidgetId).getHeight());
    }

    @Test
    public void tapsStartTheStoredAppsOrSayThatOneIsGone() throws Exception {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.AlarmClock");
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.Month");
        launcher.install(clock, "Clock");
        launcher.install(calendar, "Calendar");
        // With activity checking on, startActivity throws when no installed activity resolves the
        // intent. That is what makes the missing-app case below fail as it would on a device.
        shadowOf(launcher.app).checkActivities(true);
        int appWidgetId = launcher.placeWidget();
        showConfiguredWidget(prefs.edit()
                .putInt(ClockWidgetProvider.PREF_STYLE_DATE + appWidgetId, ClockBitmap.DISPLAY_STYLE_SHOW)
                .putString(ClockWidgetProvider.PREF_START_CLOCK + appWidgetId, clock.flattenToString())
                .putString(ClockWidgetProvider.PREF_START_WEEKDAY + appWidgetId, calendar.flattenToString())
                .putString(ClockWidgetProvider.PREF_START_DATE + appWidgetId, clock.flattenToString()),
                appWidgetId);

        // The two arrays pair up by index: tapping areas[i] must start apps[i]. This matches the
        // three start preferences stored above.
        int[] areas = { R.id.click_centre, R.id.click_left, R.id.click_right };
        ComponentName[] apps = { clock, calendar, clock };
        for (int i = 0; i < areas.length; i++) {
            launcher.widgetView(appWidgetId).findViewById(areas[i]).performClick();
            // The tap only queues work. The started activity is recorded only once runServices has
            // delivered it.
            launcher.runServices();
            Intent started = shadowOf(launcher.app).getNextStartedActivity();
            assertEquals(apps[i], started.getComponent());
            assertEquals(Intent.ACTION_MAIN, started.getAction());
            assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
            // The flags are compared for equality, so an extra flag added to the launch intent
            // would fail this test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
        }

        // Points the clock tap at a package that was never installed. The start must then fail,
        // and the app must show the start_app_failed toast instead.
        prefs.edit().putString(ClockWidgetProvider.PREF_START_CLOCK + appWidgetId,
                "com.example.gone/com.example.gone.Clock").commit();
        launcher.widgetView(appWidgetId).findViewById(R.id.click_centre).performClick();
        launcher.runServices();
        assertNull(shadowOf(launcher.app).getNextStartedActivity());
        assertEquals(launcher.app.getString(R.string.start_app_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingWidgetsDropsTheirSettingsAndStopsTheServiceWithTheLast() throws Exception {
        // Two widgets are used, so the test can check that the service keeps running while one of
        // them is left.
        int first = showConfiguredWidget(prefs.edit(), launcher.placeWidget());
        int second = showConfiguredWidget(prefs.edit(), launcher.placeWidget());

        // deleteWidget makes the provider receive APPWIDGET_DELETED for this id. Every key ending
        // in this id must go, while the other widget's keys stay.
        launcher.deleteWidget(first);
        assertFalse(prefs.contains(ClockWidgetProvider.CONFIGURED_PREFERENCE + first));
        assertFalse(prefs.contains(ClockWidgetProvider.PREF_COLOUR_HOURS + first));
        assertFalse(prefs.contains(ClockWidgetProvider.PREF_WIDTH + first));
        assertTrue(prefs.contains(ClockWidgetProvider.CONFIGURED_PREFERENCE + second));
        assertTrue(launcher.serviceRunning());

        launcher.deleteWidget(second);
        // After the last widget is gone, the preferences file must hold no key at all.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(launcher.serviceRunning());
        // Lets six seconds of looper time pass. After that, neither a scheduled alarm nor a
        // running service may be left.
        launcher.wait(Duration.ofSeconds(6));
        assertNull("no restart alarm once stopped", shadowOf((AlarmManager)
                launcher.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertFalse(launcher.serviceRunning());
    }

    @Test
    public void ticksWhileTheScreenIsOnAndRedrawsOnTimeChanges() throws Exception {
        int appWidgetId = launcher.placeWidget();
        // Shows seconds, so the clock has something to change every second.
        showConfiguredWidget(prefs.edit()
                .putInt(ClockWidgetProvider.PREF_STYLE_SECONDS + appWidgetId, ClockBitmap.DISPLAY_STYLE_DOT),
                appWidgetId);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) launcher.app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull("restart alarm", alarms.peekNextScheduledAlarm());

        Drawable before = shown(appWidgetId);
        secondLater();
        // Compares drawable objects, not pixels: the test takes a new drawable as a redraw and the
        // same one as no redraw.
        assertNotSame("redrawn a second later", before, shown(appWidgetId));

        // Once the screen is off, a further second must leave the widget's drawable untouched.
        launcher.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        before = shown(appWidgetId);
        secondLater();
        assertSame("no tick with the screen off", before, shown(appWidgetId));

        // A time change must redraw the widget at once, with no wait and with the screen still
        // off.
        launcher.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertNotSame("redrawn on a time change", before, shown(appWidgetId));
    }

    /** The clock reads the real time, so a real second passes as well as the looper's. */
    private void secondLater() throws InterruptedException {
        // Sleeps until 10 ms after the next wall-clock second. At 12.345 s, for example, it sleeps
        // 1010 − 345 = 665 ms and wakes at 13.010 s. It then lets one second pass on the looper,
        // so the tick that was due has run.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        launcher.wait(Duration.ofSeconds(1));
    }
}
