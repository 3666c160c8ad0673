/*
 * Tests ActivityColourPicker under Robolectric, through the same intent extras that the settings
 * screen sends. The tests cover a round trip from ActivitySettings to the swatch, the preview and
 * the preferences; hex entry on the custom page, and that it survives the activity being
 * recreated; and what the free edition hides. The helpers open the picker and idle the main
 * looper, read the ViewPager's page from the first fragment, and read back the colour the picker
 * finished with.
 */
package de.bravemex.android.clockwidget.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bravemex.android.clockwidget.ClockWidgetProvider;
import de.bravemex.android.clockwidget.Launcher;
import de.bravemex.android.clockwidget.R;
import de.bravemex.android.clockwidget.ui.SlidingTabsBasicFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityColourPickerTest {
    /**
     * Has no alpha: the palette returns its colours this way, while the swatch paints the same
     * value with full alpha.
     */
    private static final int BLUE_500 = 0x2196F3;

    private final Launcher launcher = new Launcher();

    private ActivityController<ActivityColourPicker> open(int colour, boolean pro) {
        Intent intent = new Intent(launcher.app, ActivityColourPicker.class)
                .putExtra("reference_element", "Hours").putExtra("colour", colour).putExtra("is_pro", pro);
        ActivityController<ActivityColourPicker> controller = Robolectric.buildActivity(ActivityColourPicker.class, intent).setup();
        // Idling runs the work queued on the main looper during setup before the test reads the
        // ViewPager's page.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int page(ActivityColourPicker picker) {
        // Expects the first fragment to be the SlidingTabsBasicFragment. In these tests page 0
        // holds the palette and page 1 the custom colour.
        return ((SlidingTabsBasicFragment) picker.getSupportFragmentManager().getFragments().get(0))
                .getViewPager().getCurrentItem();
    }

    /**
     * The picker must have finished with RESULT_OK. A result without a colour extra reads as 0.
     */
    private static int resultColour(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getIntExtra("colour", 0);
    }

    @Test
    public void aPrimaryColourFromTheSettingsReturnsItsShadeFiveToSwatchPreviewAndPreferences() throws Exception {
        SharedPreferences prefs = launcher.app.getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int appWidgetId = launcher.placeWidget();
        prefs.edit().putBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, true)
                .putBoolean(ClockWidgetProvider.PREF_SETTINGS_MSG_SHOWN + appWidgetId, true)
                .putInt(ClockWidgetProvider.PREF_COLOUR_HOURS + appWidgetId, Color.WHITE).commit();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(launcher.app, ActivitySettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                .setup().get();

        settings.findViewById(R.id.button_colour_hours).performClick();
        // The button starts the picker for a result. The test then builds the picker from that
        // same intent, playing the system's part.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(new ComponentName(launcher.app, ActivityColourPicker.class), request.intent.getComponent());
        assertEquals(Color.WHITE, request.intent.getIntExtra("colour", 0));

        ActivityColourPicker picker = Robolectric.buildActivity(ActivityColourPicker.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(picker));
        RadioGroup primaries = (RadioGroup) picker.findViewById(R.id.primary_colours);
        // The picker preselects the last primary colour for the stored white.
        assertEquals(MaterialColours.getPrimaryColours().length - 1,
                primaries.indexOfChild(picker.findViewById(primaries.getCheckedRadioButtonId())));
        // Selects the sixth primary. Its shade 5, which the test name refers to, must come back as
        // BLUE_500.
        primaries.getChildAt(5).performClick();
        picker.findViewById(R.id.apply_colour_selection).performClick();
        int colour = resultColour(picker);
        assertEquals(BLUE_500, colour);

        // Hands the picker's result to the settings activity as the system would.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(0xff000000 | BLUE_500,
                ((ColourDrawable) settings.findViewById(R.id.hours_colour).getBackground()).paintFill.getColor());
        assertEquals(BLUE_500, ((PreviewView) settings.findViewById(R.id.preview)).getClockBitmap().getColourHours());
        // Pressing back is what writes the new colour to PREF_COLOUR_HOURS.
        settings.onBackPressed();
        assertEquals(BLUE_500, prefs.getInt(ClockWidgetProvider.PREF_COLOUR_HOURS + appWidgetId, 0));
    }

    @Test
    public void customColourTakesSixHexDigitsOnlyAndOpensForColoursOutsideThePalette() {
        // 0xff123456 is in no palette, so the picker opens on the custom page, and the hex field
        // shows the six RGB digits without alpha.
        ActivityController<ActivityColourPicker> controller = open(0xff123456, true);
        ActivityColourPicker picker = controller.get();
        assertEquals("custom tab for a colour outside the palette", 1, page(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.colour_custom).getVisibility());
        EditText hex = (EditText) picker.findViewById(R.id.color_rgb);
        ColorPicker wheel = (ColorPicker) picker.findViewById(R.id.picker);
        assertEquals("123456", hex.getText().toString());

        // Six valid hex digits leave the text black and move both the wheel and the custom swatch
        // to the colour, with alpha 0xff.
        hex.setText("1A2B3C");
        assertEquals(Color.BLACK, hex.getCurrentTextColor());
        assertEquals(0xff1a2b3c, wheel.getColor());
        assertEquals(0xff1a2b3c,
                ((ColourDrawable) picker.findViewById(R.id.colour_chosen_custom).getBackground()).paintFill.getColor());

        // The G makes the text invalid. The text turns red, and the wheel keeps its last valid
        // colour.
        hex.setText("1A2B3G");
        assertEquals(Color.RED, hex.getCurrentTextColor());
        assertEquals(0xff1a2b3c, wheel.getColor());

        hex.setText("654321");
        // Recreates the activity as a rotation would. The entered 654321 must survive, and the
        // custom apply returns it with full alpha, unlike the palette's result.
        picker = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.apply_colour_custom).performClick();
        assertEquals("the page shown after a rotation", 0xff654321, resultColour(picker));
    }

    @Test
    public void freeEditionHidesCustomAndSecondaryColoursAndGetProSaysComingSoon() {
        // With is_pro false, the custom page is replaced by a pro hint, and the secondary shades
        // are hidden.
        ActivityColourPicker picker = open(0xffF44336, false).get();
        assertEquals(View.GONE, picker.findViewById(R.id.colour_custom).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.pro_hint_custom).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.colour_selection_secondary).getVisibility());

        // The get-pro button only shows a dialog saying the feature is coming soon.
        picker.findViewById(R.id.button_get_pro_1).performClick();
        assertEquals(launcher.app.getString(R.string.explanation_pro_feature_soon),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
