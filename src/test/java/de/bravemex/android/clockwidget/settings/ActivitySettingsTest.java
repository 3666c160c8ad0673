/*
 * Robolectric tests of the widget settings screen, driven the way a user reaches it. Each test
 * places a widget through Launcher and opens ActivitySettings, either as the configure step of a
 * new widget or by a tap on a placed one. It then works the screen's views and checks the shared
 * preferences, the ids still bound to ClockWidgetProvider, the update broadcasts, the activity
 * result and the preview's pixels. The helpers cast views found by id, and tapSettings seeds a
 * widget's preferences before its first update. Steps whose effects are posted to the main looper
 * are followed by idle().
 */
package de.bravemex.android.clockwidget.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bravemex.android.clockwidget.ClockBitmap;
import de.bravemex.android.clockwidget.ClockWidgetProvider;
import de.bravemex.android.clockwidget.Launcher;
import de.bravemex.android.clockwidget.R;

/**
 * Native graphics mode makes drawing real, so Bitmap.getPixel in contains() returns what the
 * preview actually painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySettingsTest {
    /**
     * RED is the colour the tests pick and look for in the preview; PRO_LOGO is the pixel colour
     * taken as the sign that the pro logo is drawn. Both carry full alpha, which matters because
     * contains() compares whole ARGB values.
     */
    private static final int RED = 0xFFF44336, PRO_LOGO = 0xFFFFA000;

    /**
     * JUnit builds a new instance for each test, so each test has its own Launcher, and prefs and
     * provider are tied to that Launcher's app.
     */
    private final Launcher launcher = new Launcher();
    /**
     * The preferences file where tests both seed settings and read back what the activity saved;
     * each key is a preference name followed by the widget id.
     */
    private final SharedPreferences prefs = launcher.app.getSharedPreferences(
            ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    private final ComponentName provider = new ComponentName(launcher.app, ClockWidgetProvider.class);

    /**
     * Runs the tasks queued on the main looper, so posted work is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget with the given settings, then opens its settings by a tap on its bottom. */
    private ActivitySettings tapSettings(SharedPreferences.Editor settings) throws Exception {
        int appWidgetId = launcher.placeWidget();
        // commit() writes synchronously, so both flags are stored under the new id before the
        // update broadcast below, and the update sees a widget already marked configured whose
        // settings message was shown.
        settings.putBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, true)
                .putBoolean(ClockWidgetProvider.PREF_SETTINGS_MSG_SHOWN + appWidgetId, true).commit();
        launcher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));
        // The click runs on the widget's bottom area, and the intent it started is taken from the
        // app and used to build the settings activity, so the test opens exactly what the widget
        // launches.
        launcher.widgetView(appWidgetId).findViewById(R.id.click_bottom).performClick();
        Intent intent = shadowOf(launcher.app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume until it is visible; idle()
        // then runs what those steps posted.
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The widget ids that are bound to ClockWidgetProvider. */
    private String boundIds() {
        // Arrays.toString gives text such as "[1]", which the tests compare with "[" + id + "]".
        return Arrays.toString(launcher.manager.getAppWidgetIds(provider));
    }

    /** The key of a preference of the first widget that a test places, whose id is 1. */
    private static String key(String preference) {
        // Appends "1", e.g. PREF_OPACITY + "1"; a test that seeds or reads a later widget must
        // build its keys from that widget's id instead.
        return preference + 1;
    }

    private static int position(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition();
    }

    private static boolean checked(Activity activity, int view) {
        return ((Switch) activity.findViewById(view)).isChecked();
    }

    private static int progress(Activity activity, int seekbar) {
        return ((SeekBar) activity.findViewById(seekbar)).getProgress();
    }

    /**
     * Scans every pixel and stops at the first exact match of all four ARGB bytes, so a colour
     * drawn with partial opacity or blended at an edge does not count; the opacity checks rely on
     * this.
     */
    private static boolean contains(Bitmap bitmap, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void configuringANewWidgetSavesItUpdatesItAndLeavingUnsavedDeletesIt() throws Exception {
        int appWidgetId = launcher.placeWidget();
        // A configure intent for the placed id, as a host sends when a new widget is added.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(launcher.app, ActivitySettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class, configure).setup();
        ActivitySettings activity = controller.get();
        // Until the settings are saved the result is RESULT_CANCELED, which tells the host not to
        // keep the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity.findViewById(R.id.button_colour_hours).performClick();
        // Opening the colour picker pauses the activity; its result, RED under the extra "colour",
        // is delivered before resume, as on a real return from the picker.
        controller.pause();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("colour", RED));
        controller.resume();
        // Pausing to pick a colour or to show the about screen must not delete the unsaved widget:
        // its id stays bound after each round trip.
        assertEquals("[" + appWidgetId + "]", boundIds());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        controller.pause().resume();
        assertEquals("[" + appWidgetId + "]", boundIds());

        // Back on a new, unsaved widget does not leave: it shows an explanation dialog, and the
        // activity keeps running until the positive button is pressed.
        activity.onBackPressed();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.app.getString(R.string.goto_settings_explanation),
                shadowOf(explanation).getMessage().toString());
        assertFalse(activity.isFinishing());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save, the update broadcast and the finish started by the button complete before
        // the checks below.
        idle();

        assertTrue(prefs.getBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, false));
        // Only the hour colour was changed, so the other values are what the save writes for an
        // otherwise untouched new widget.
        assertEquals(ClockBitmap.STYLE_LIGHT, prefs.getInt(ClockWidgetProvider.PREF_STYLE + appWidgetId, -1));
        assertEquals(70, prefs.getInt(ClockWidgetProvider.PREF_OPACITY + appWidgetId, -1));
        assertEquals(ClockBitmap.DISPLAY_STYLE_HIDE, prefs.getInt(ClockWidgetProvider.PREF_STYLE_SECONDS + appWidgetId, -1));
        assertEquals(30, prefs.getInt(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE + appWidgetId, -1));
        assertEquals(RED, prefs.getInt(ClockWidgetProvider.PREF_COLOUR_HOURS + appWidgetId, 0));
        // Of all the broadcasts sent, those that update this provider are kept, and reduce keeps
        // the later of each pair, which yields the last one; it must name only this widget.
        Intent update = shadowOf(launcher.app).getBroadcastIntents().stream()
                .filter(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                        && provider.equals(sent.getComponent()))
                .reduce((first, second) -> second).get();
        assertArrayEquals(new int[] { appWidgetId }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(activity.isFinishing());
        // RESULT_OK with the id in the result intent tells the host to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(appWidgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        int unsaved = launcher.placeWidget();
        // A second configure run for a new id that is only paused, with nothing saved, must leave
        // that id unbound while the saved widget stays bound.
        Robolectric.buildActivity(ActivitySettings.class, new Intent(configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, unsaved)).setup().pause();
        assertEquals("[" + appWidgetId + "]", boundIds());
    }

    @Test
    public void storedSettingsShowInTheControlsAndChangesReachThePreview() throws Exception {
        ActivitySettings activity = tapSettings(prefs.edit()
                .putInt(key(ClockWidgetProvider.PREF_STYLE), ClockBitmap.STYLE_BOLD)
                .putInt(key(ClockWidgetProvider.PREF_OPACITY), 80)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_HOURS), ClockBitmap.DISPLAY_STYLE_DOT)
                .putInt(key(ClockWidgetProvider.PREF_COLOUR_HOURS), RED)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_MINUTES), ClockBitmap.DISPLAY_STYLE_DIGITS)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS), ClockBitmap.DISPLAY_STYLE_SHOW)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_SECONDS), ClockBitmap.DISPLAY_STYLE_CIRCLE)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_DATE), ClockBitmap.DISPLAY_STYLE_SHOW)
                .putInt(key(ClockWidgetProvider.PREF_ALIGN_DATE), ClockBitmap.ALIGN_INNER)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING), ClockBitmap.DISPLAY_STYLE_HIDE)
                .putInt(key(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_RING), 50)
                .putInt(key(ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE), ClockBitmap.DISPLAY_STYLE_SHOW)
                .putInt(key(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE), 40));

        // Each stored choice shows in its control. The seekbars are expected to read ten below the
        // stored percentage: opacity 80 shows 70, ring 50 shows 40 and circle 40 shows 30.
        assertEquals(3, position(activity, R.id.style_spinner));
        assertEquals(70, progress(activity, R.id.opacity_seekbar));
        assertEquals(2, position(activity, R.id.hours_style_spinner));
        assertEquals(2, position(activity, R.id.minutes_style_spinner));
        assertTrue(checked(activity, R.id.switch_showMarks));
        assertTrue(checked(activity, R.id.switch_showSeconds));
        assertEquals(1, position(activity, R.id.seconds_style_spinner));
        assertTrue(checked(activity, R.id.switch_showDate));
        assertEquals(2, position(activity, R.id.spinner_align_date));
        // A hidden ring unchecks its switch, yet its opacity bar still shows the stored value.
        assertFalse(checked(activity, R.id.switch_showBackgroundRing));
        assertEquals(40, progress(activity, R.id.opacity_seekbar_background_ring));
        assertTrue(checked(activity, R.id.switch_showBackground));
        assertEquals(30, progress(activity, R.id.opacity_seekbar_background));
        // The hour swatch's background is a ColourDrawable whose fill paint carries the stored
        // colour.
        assertEquals(RED, ((ColourDrawable) activity.findViewById(R.id.hours_colour).getBackground()).paintFill.getColor());

        ClockBitmap preview = ((PreviewView) activity.findViewById(R.id.preview)).getClockBitmap();
        assertEquals(ClockBitmap.DISPLAY_STYLE_DOT, preview.getStyleHours());
        assertEquals(ClockBitmap.DISPLAY_STYLE_DIGITS, preview.getStyleMinutes());
        assertEquals(ClockBitmap.DISPLAY_STYLE_CIRCLE, preview.getStyleSeconds());
        assertEquals(ClockBitmap.DISPLAY_STYLE_SHOW, preview.getStyleBackgroundCircle());
        // The preview's hour colour is expected without its alpha byte: RED & 0xffffff is
        // 0xF44336.
        assertEquals(RED & 0xffffff, preview.getColourHours());
        // At 80 percent opacity the hours are drawn translucent, so no pixel equals RED exactly.
        assertFalse("80% opacity", contains(preview.getBitmap(), RED));

        activity.findViewById(R.id.switch_showSeconds).performClick();
        // The switch reaches the preview at once, with no idle() in between.
        assertEquals(ClockBitmap.DISPLAY_STYLE_HIDE, preview.getStyleSeconds());
        ((SeekBar) activity.findViewById(R.id.opacity_seekbar)).setProgress(90);
        // Bar 90 counts as full opacity, which fits the ten-point gap above (90 + 10 = 100); now
        // an exact RED pixel is drawn.
        assertTrue("full opacity", contains(preview.getBitmap(), RED));

        PreviewView view = (PreviewView) activity.findViewById(R.id.preview);
        // A wallpaper 40 wider and 20 taller than the view is put behind the preview. After a draw
        // it must overhang by half the excess on each side, from (-20, -10) to (width + 20, height
        // + 10), so that it is centred.
        GradientDrawable wallpaper = new GradientDrawable();
        wallpaper.setSize(view.getWidth() + 40, view.getHeight() + 20);
        view.background = wallpaper;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("wallpaper centred", new Rect(-20, -10, view.getWidth() + 20, view.getHeight() + 10),
                wallpaper.getBounds());
    }

    @Test
    public void proStylesShowInThePreviewWithTheLogoButTheStandardIsSaved() throws Exception {
        ActivitySettings activity = tapSettings(prefs.edit());
        ClockBitmap preview = ((PreviewView) activity.findViewById(R.id.preview)).getClockBitmap();
        // With no stored settings the preview has no logo pixel, and the hours style row shows its
        // logo view.
        assertFalse(contains(preview.getBitmap(), PRO_LOGO));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoStyleHours).getVisibility());

        ((Spinner) activity.findViewById(R.id.hours_style_spinner)).setSelection(1);
        idle();
        assertEquals(launcher.app.getString(R.string.pro_feature),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(ClockBitmap.DISPLAY_STYLE_CIRCLE, preview.getStyleHours());
        assertTrue(contains(preview.getBitmap(), PRO_LOGO));

        // The widget was configured beforehand, so back finishes at once, and DIGITS is saved for
        // the hours rather than the pro style seen in the preview.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ClockBitmap.DISPLAY_STYLE_DIGITS, prefs.getInt(key(ClockWidgetProvider.PREF_STYLE_HOURS), -1));
    }

    @Test
    public void appChooserListsClockAndCalendarAppsFirstAndSavesTheChoice() throws Exception {
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.AlarmClock");
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.Month");
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Notes");
        // Notes is installed first, so install order is not what puts the clock and calendar apps
        // first in their lists.
        launcher.install(notes, "Notes");
        launcher.install(clock, "Alarm clock");
        launcher.install(calendar, "Calendar");
        ActivitySettings activity = tapSettings(prefs.edit()
                .putString(key(ClockWidgetProvider.PREF_START_WEEKDAY), notes.flattenToString())
                .putString(key(ClockWidgetProvider.PREF_START_DATE), "com.example.notes.notes"));
        Spinner weekday = (Spinner) activity.findViewById(R.id.start_weekday_spinner);
        // The app lists fill in from work that idle() alone does not finish. The loop therefore
        // sleeps 20 ms between idles, at most 250 times (about five seconds), until the weekday
        // spinner shows.
        for (int i = 0; i < 250 && weekday.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.start_weekday_progress).getVisibility());

        Spinner clocks = (Spinner) activity.findViewById(R.id.start_clock_spinner);
        // With nothing stored, the clock spinner selects its first entry, the clock app. The
        // weekday list puts the calendar first yet keeps the stored Notes selected.
        assertEquals("Alarm clock", clocks.getItemAtPosition(0));
        assertEquals(0, clocks.getSelectedItemPosition());
        assertEquals("Calendar", weekday.getItemAtPosition(0));
        assertEquals("Notes", weekday.getSelectedItem());
        assertEquals("an older stored class name", "Notes",
                ((Spinner) activity.findViewById(R.id.start_date_spinner)).getSelectedItem());

        // Back saves all three choices as flattened component names, so the date entry is
        // rewritten from its older form and the clock default, never stored before, is written
        // too.
        activity.onBackPressed();
        assertEquals(clock.flattenToString(), prefs.getString(key(ClockWidgetProvider.PREF_START_CLOCK), null));
        assertEquals(notes.flattenToString(), prefs.getString(key(ClockWidgetProvider.PREF_START_WEEKDAY), null));
        assertEquals(notes.flattenToString(), prefs.getString(key(ClockWidgetProvider.PREF_START_DATE), null));
    }

    @Test
    public void aboutShowsTheEditionAndTheManifestsVersion() throws Exception {
        ActivitySettings activity = tapSettings(prefs.edit());
        // clickMenuItem returns whether the menu handled the item. The started intent then builds
        // ActivityInfo, which must show the free edition and the manifest's version.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertNotNull(about);
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, about).setup().get();
        assertEquals("FREE", ((TextView) info.findViewById(R.id.edition)).getText().toString());
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
    }
}
