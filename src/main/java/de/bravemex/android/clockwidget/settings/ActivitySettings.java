/*
 * Lets the user configure one clock widget instance. Every setting is stored in shared preferences
 * under a key made of a preference name plus the widget id. onCreate reads each stored value into
 * a spinner, switch, seekbar or colour swatch and into the preview's ClockBitmap. Later user
 * changes update only the preview and the colour fields. The values go back to preferences only in
 * saveSettings, which runs through leaveFirst and leave. Stored style codes differ from spinner
 * positions, so the same code-to-position tables appear in onCreate, onItemSelected and
 * saveSettings and must be changed together. If the screen is left while the widget was never
 * saved, onPause deletes the widget id.
 */
package de.bravemex.android.clockwidget.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import de.bravemex.android.clockwidget.ClockBitmap;
import de.bravemex.android.clockwidget.ClockWidgetProvider;
import de.bravemex.android.clockwidget.ErrorReporter;
import de.bravemex.android.clockwidget.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends Activity implements
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag used by the lifecycle and save methods to trace the widget id.
     */
    private static final String TAG = "oncaClockWidget.Settings";
    public static boolean beta = true;
    /**
     * Created at the end of onCreate, registered in onStart and unregistered in onStop. The loaded
     * app lists come back through notifyAppsLoaded.
     */
    private ApplicationsManager appsManager;
    /**
     * Stays null until notifyAppsLoaded runs. saveSettings indexes it by the clock spinner's
     * position, so that spinner's order must match this list.
     */
    private List<ApplicationInfo> clockApps;
    /**
     * One calendar list backs both the weekday and the date spinners, and saveSettings indexes it
     * by either spinner's position.
     */
    private List<ApplicationInfo> calendarApps;
    /**
     * Appended to every preference key read or written here. It stays INVALID_APPWIDGET_ID when
     * the launching intent carries no id extra.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private PreviewView viewPreview;
    /**
     * True while this widget has never been saved. onCreate derives it from the configured flag
     * and saveSettings clears it. onPause deletes the widget while it is still true.
     */
    private boolean canceled = true;
    /**
     * Set just before this activity opens its own colour picker or info screen, and cleared in
     * onResume. The pause caused by that screen therefore does not delete an unsaved widget.
     */
    private boolean ownScreenOpening = false;

    /**
     * The six colour fields hold the current choices as ARGB ints. They are set from preferences
     * in onCreate and from picker results in onActivityResult, and saveSettings writes them back.
     */
    private int colourHours;
    private int colourMinutes;
    private int colourSeconds;
    private int colourDate;
    private int colourBackgroundCircle;
    private int colourBackgroundRing;

    /**
     * The same preferences file that `settings` in onCreate and notifyAppsLoaded opens. mPrefs is
     * kept for the configured and message-shown checks and for writing.
     */
    private SharedPreferences mPrefs;

    /**
     * Gates the pro-only styles. When false, saveSettings stores the standard value for hours,
     * minutes, marks and background, and the pro dialog and preview logo are used.
     */
    public boolean IS_PRO = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything sits in one try block. An exception part-way is passed to ErrorReporter, and
        // the activity stays open with only the controls set up so far.
        try {
            super.onCreate(savedInstanceState);
            // The bool resource decides per configuration whether the screen is locked to
            // portrait.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            Intent intent = this.getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The widget host passes the id of the widget being configured. Without it, every
                // key below ends in the invalid id.
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            Log.d(TAG, "onCreate(..): addWidgetId: " + mAppWidgetId);
            mPrefs = getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
            // A widget saved before is reopened with canceled false. A new widget starts canceled,
            // so the result below becomes RESULT_CANCELED.
            canceled = !mPrefs.getBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + mAppWidgetId, false);
            setContentView(R.layout.activity_settings);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // The result is set before any user action, so a finish before saving already reports
            // the right outcome. For a new widget that means cancelled, and the host then does not
            // keep it.
            if (canceled)
                setResult(RESULT_CANCELED, resultValue);
            else
                setResult(RESULT_OK, resultValue);

            // Shows the up arrow, and onOptionsItemSelected routes it through leaveFirst like the
            // back key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The preview's ClockBitmap receives every loaded value below, so the first drawing
            // matches the stored settings.
            viewPreview = (PreviewView) findViewById(R.id.preview);
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES,
                            Context.MODE_PRIVATE);

            // For pro users the pro-feature badges next to the pro-only controls are removed.
            if (IS_PRO) {
                // hide PRO logos
                findViewById(R.id.logoStyleHours).setVisibility(View.GONE);
                findViewById(R.id.logoStyleMinutes).setVisibility(View.GONE);
                findViewById(R.id.logoShowMarks).setVisibility(View.GONE);
                findViewById(R.id.logoShowBackground).setVisibility(View.GONE);
            }

            Spinner spinner = (Spinner) findViewById(R.id.style_spinner);
            // Create an ArrayAdapter using the string array and a default
            // spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.styles_array, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinner.setAdapter(adapter);
            // The listener is attached before setSelection. Selections made here may therefore
            // reach onItemSelected, which only updates the preview.
            spinner.setOnItemSelectedListener(this);

            // set style
            int style = settings.getInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 1);
            // General style codes 0 to 3 equal spinner positions. Any other code leaves the
            // spinner at its first entry, while the preview still gets the raw code.
            if (style == 0)
                spinner.setSelection(0);
            else if (style == 1)
                spinner.setSelection(1);
            else if (style == 2)
                spinner.setSelection(2);
            else if (style == 3)
                spinner.setSelection(3);
            viewPreview.getClockBitmap().setStyle(style);

            // set opacity
            SeekBar seekbar = (SeekBar) findViewById(R.id.opacity_seekbar);
            // Opacity is stored in percent, default 70. The bar has an offset of 10, so 70 gives
            // progress 60 and a preview opacity of 0.7f.
            int iOpacity = settings.getInt(ClockWidgetProvider.PREF_OPACITY + mAppWidgetId, 70);
            // seekbar progress is the opacity in percent minus 10
            seekbar.setProgress(iOpacity - 10);
            // The listener is attached after setProgress, so the initial position does not trigger
            // onProgressChanged.
            seekbar.setOnSeekBarChangeListener(this);
            viewPreview.getClockBitmap().setOpacity(iOpacity / 100.0f);

            // hours
            // set style
            spinner = (Spinner) findViewById(R.id.hours_style_spinner);
            adapter = ArrayAdapter.createFromResource(this, R.array.hours_styles_array,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // Hours code-to-position table: code 1 gives position 0, code 2 gives 1, code 0 gives
            // 2. onItemSelected and saveSettings use the inverse.
            int styleHours = settings.getInt(ClockWidgetProvider.PREF_STYLE_HOURS + mAppWidgetId, 1);
            if (styleHours == 1)
                spinner.setSelection(0);
            else if (styleHours == 2)
                spinner.setSelection(1);
            else if (styleHours == 0)
                spinner.setSelection(2);
            // The preview gets the stored code, even one that matches no spinner position.
            viewPreview.getClockBitmap().setStyleHours(styleHours);
            // set colour
            colourHours = settings.getInt(ClockWidgetProvider.PREF_COLOUR_HOURS + mAppWidgetId, -1);
            // The swatch behind the colour button is a ColourDrawable. onActivityResult later
            // casts this background back and recolours it.
            findViewById(R.id.hours_colour).setBackground(new ColourDrawable(this, colourHours));
            viewPreview.getClockBitmap().setColourHours(colourHours);

            // set minutes
            // set style
            spinner = (Spinner) findViewById(R.id.minutes_style_spinner);
            adapter = ArrayAdapter.createFromResource(this, R.array.minutes_styles_array,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // Minutes table: code 2 gives position 0, code 0 gives 1, code 1 gives 2. The default
            // 2 is the code settingsNeedPro treats as standard.
            int styleMinutes = settings.getInt(ClockWidgetProvider.PREF_STYLE_MINUTES + mAppWidgetId, 2);
            if (styleMinutes == 2)
                spinner.setSelection(0);
            else if (styleMinutes == 0)
                spinner.setSelection(1);
            else if (styleMinutes == 1)
                spinner.setSelection(2);

            // style minute marks (4: shown, 3: hidden)
            int styleMinuteMarks = settings.getInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS
                    + mAppWidgetId, 3);
            Switch switchMinuteMarks = (Switch) findViewById(R.id.switch_showMarks);
            // A value other than 3 or 4 leaves the switch as the layout defines it.
            switch (styleMinuteMarks) {
                case 4:
                    switchMinuteMarks.setChecked(true);
                    break;
                case 3:
                    switchMinuteMarks.setChecked(false);
                    break;
            }

            viewPreview.getClockBitmap().setStyleMinutes(styleMinutes);
            viewPreview.getClockBitmap().setStyleMarks(styleMinuteMarks);
            // set colour
            colourMinutes = settings.getInt(ClockWidgetProvider.PREF_COLOUR_MINUTES + mAppWidgetId, -1);
            findViewById(R.id.minutes_colour).setBackground(new ColourDrawable(this, colourMinutes));
            viewPreview.getClockBitmap().setColourMinutes(colourMinutes);

            // set seconds
            // set style
            Spinner spinnerStyleSeconds = (Spinner) findViewById(R.id.seconds_style_spinner);
            adapter = ArrayAdapter.createFromResource(this, R.array.seconds_styles_array,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerStyleSeconds.setAdapter(adapter);
            spinnerStyleSeconds.setOnItemSelectedListener(this);
            Switch switchSeconds = (Switch) findViewById(R.id.switch_showSeconds);
            // Seconds combine a switch and a spinner. Code 0 is shown at position 0, code 2 is
            // shown at position 1, and code 3 is hidden with the spinner reset to 0. Other codes
            // touch neither control.
            int styleSeconds = settings.getInt(ClockWidgetProvider.PREF_STYLE_SECONDS + mAppWidgetId, 3);
            switch (styleSeconds) {
                case 0:
                    switchSeconds.setChecked(true);
                    spinnerStyleSeconds.setSelection(0);
                    break;
                case 2:
                    switchSeconds.setChecked(true);
                    spinnerStyleSeconds.setSelection(1);
                    break;
                case 3:
                    switchSeconds.setChecked(false);
                    spinnerStyleSeconds.setSelection(0);
                    break;
            }
            viewPreview.getClockBitmap().setStyleSeconds(styleSeconds);

            // set colour
            colourSeconds = settings.getInt(ClockWidgetProvider.PREF_COLOUR_SECONDS + mAppWidgetId,
                    -14575885);
            findViewById(R.id.seconds_colour).setBackground(new ColourDrawable(this, colourSeconds));
            viewPreview.getClockBitmap().setColourSeconds(colourSeconds);

            // set date
            // align
            Spinner spinnerAlignDate = (Spinner) findViewById(R.id.spinner_align_date);
            adapter = ArrayAdapter.createFromResource(this, R.array.align_date_array,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAlignDate.setAdapter(adapter);
            spinnerAlignDate.setOnItemSelectedListener(this);

            // Date alignment table: code 1 gives position 0, code 2 gives 1, code 0 gives 2. The
            // preview gets the value only if the resulting selection reaches onItemSelected.
            int alignDate = settings.getInt(ClockWidgetProvider.PREF_ALIGN_DATE + mAppWidgetId, 1);
            switch (alignDate) {
                case 0:
                    spinnerAlignDate.setSelection(2);
                    break;
                case 1:
                    spinnerAlignDate.setSelection(0);
                    break;
                case 2:
                    spinnerAlignDate.setSelection(1);
                    break;
            }

            // style
            int styleDate = settings.getInt(ClockWidgetProvider.PREF_STYLE_DATE + mAppWidgetId, 3);
            Switch switchDate = (Switch) findViewById(R.id.switch_showDate);
            switch (styleDate) {
                case 4:
                    switchDate.setChecked(true);
                    break;
                case 3:
                    switchDate.setChecked(false);
                    break;

            }
            viewPreview.getClockBitmap().setStyleDate(styleDate);
            // colour
            colourDate = settings.getInt(ClockWidgetProvider.PREF_COLOUR_DATE + mAppWidgetId, -1);
            findViewById(R.id.date_colour).setBackground(new ColourDrawable(this, colourDate));
            viewPreview.getClockBitmap().setColourDate(colourDate);

            // set background ring
            // style
            int styleBackgroundRing = settings.getInt(ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING
                    + mAppWidgetId, 4);
            Switch switchBackgroundRing = (Switch) findViewById(R.id.switch_showBackgroundRing);
            switch (styleBackgroundRing) {
                case 4:
                    switchBackgroundRing.setChecked(true);
                    break;
                case 3:
                    switchBackgroundRing.setChecked(false);
                    break;
            }
            viewPreview.getClockBitmap().setStyleBackgroundRing(styleBackgroundRing);
            // colour
            colourBackgroundRing = settings.getInt(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_RING
                    + mAppWidgetId, -1);
            findViewById(R.id.background_ring_colour).setBackground(
                    new ColourDrawable(this, colourBackgroundRing));
            viewPreview.getClockBitmap().setColourBackgroundRing(colourBackgroundRing);
            // opacity
            seekbar = (SeekBar) findViewById(R.id.opacity_seekbar_background_ring);
            // The default of 35 percent becomes progress 25 and a preview value of 0.35f.
            int iOpacityBackgroundRing = settings.getInt(
                    ClockWidgetProvider.PREF_OPACITY_BACKGROUND_RING + mAppWidgetId,
                    35);
            // seekbar progress is the opacity in percent minus 10
            seekbar.setProgress(iOpacityBackgroundRing - 10);
            seekbar.setOnSeekBarChangeListener(this);
            viewPreview.getClockBitmap().setOpacityBackgroundRing(iOpacityBackgroundRing / 100.0f);

            // set background
            // style
            int styleBackground = settings.getInt(ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE
                    + mAppWidgetId, 3);
            Switch switchBackground = (Switch) findViewById(R.id.switch_showBackground);
            switch (styleBackground) {
                case 4:
                    switchBackground.setChecked(true);
                    break;
                case 3:
                    switchBackground.setChecked(false);
                    break;
            }
            viewPreview.getClockBitmap().setStyleBackgroundCircle(styleBackground);
            // colour
            colourBackgroundCircle = settings.getInt(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_CIRCLE
                    + mAppWidgetId, -1);
            findViewById(R.id.background_colour).setBackground(
                    new ColourDrawable(this, colourBackgroundCircle));
            viewPreview.getClockBitmap().setColourBackgroundCircle(colourBackgroundCircle);
            // opacity
            seekbar = (SeekBar) findViewById(R.id.opacity_seekbar_background);
            // The default of 30 percent becomes progress 20 and a preview value of 0.30f.
            int iOpacityBackground = settings.getInt(
                    ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE + mAppWidgetId,
                    30);
            // seekbar progress is the opacity in percent minus 10
            seekbar.setProgress(iOpacityBackground - 10);
            seekbar.setOnSeekBarChangeListener(this);
            viewPreview.getClockBitmap().setOpacityBackgroundCircle(iOpacityBackground / 100.0f);

            // get the clock apps
            appsManager = new ApplicationsManager(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Registration here is balanced by unregisterIntentReceivers in onStop.
            appsManager.registerIntentReceivers();
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the mark on return re-arms onPause, so a later pause of an unsaved widget
        // deletes it again.
        ownScreenOpening = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // An inflation error is reported, and the menu then has no action items.
            getMenuInflater().inflate(R.menu.settings_actions, menu);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the {@link ApplicationsManager} has loaded the clock and
     * calendar apps. Fills the app chooser spinners.
     */
    public void notifyAppsLoaded() {
        try {
            // Maps the stored launch targets to positions in the freshly loaded lists. It then
            // fills the three app spinners on the UI thread.
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES,
                            Context.MODE_PRIVATE);
            // A stored target is either a full component name with a slash or a bare class name. A
            // new widget gets an empty string.
            String startClockComponentName = settings.getString(ClockWidgetProvider.PREF_START_CLOCK
                    + mAppWidgetId, "");
            // Position 0 is used when no app matches, so the first listed app preselects.
            int index = 0;
            List<CharSequence> strClockApps;
            final int indexClock;

            clockApps = appsManager.getClockApps();
            strClockApps = new ArrayList<CharSequence>();
            // Each app adds its title in list order, keeping spinner positions equal to list
            // indices. When several apps match, the last one wins.
            for (ApplicationInfo info : clockApps) {
                strClockApps.add(info.title);
                String className;
                // Without a slash the stored value is compared with the app's lowercased class
                // name. A stored name with upper-case letters therefore never matches here.
                if (!startClockComponentName.contains("/")) {
                    // old version, no absulute path
                    className = info.componentName.getClassName();
                    if (className.toLowerCase().equals(startClockComponentName))
                        index = clockApps.indexOf(info);
                } else {
                    // flattenToString gives the package and class joined by a slash, the same form
                    // saveSettings writes.
                    className = info.componentName.flattenToString();
                    if (className.equals(startClockComponentName))
                        index = clockApps.indexOf(info);
                }
            }

            // The index is copied to a final local so the Runnable below can capture it.
            indexClock = index;

            String startWeekdayComponentName = settings.getString(ClockWidgetProvider.PREF_START_WEEKDAY
                    + mAppWidgetId, "");
            String startDateComponentName = settings.getString(ClockWidgetProvider.PREF_START_DATE
                    + mAppWidgetId, "");
            // The weekday and date targets are both looked up in the calendar list. One loop below
            // computes both indices.
            calendarApps = appsManager.getCalendarApps();
            final List<CharSequence> strCalendarApps = new ArrayList<CharSequence>();
            int indexDate = 0;
            int indexWeekday = 0;
            for (ApplicationInfo info : calendarApps) {
                strCalendarApps.add(info.title);
                String className;
                // This is the same two-form match as for the clock. It is done separately because
                // the weekday and date values may be in different forms.
                if (!startWeekdayComponentName.contains("/")) {
                    // old version, no absulute path
                    className = info.componentName.getClassName();
                    if (className.toLowerCase().equals(startWeekdayComponentName))
                        indexWeekday = calendarApps.indexOf(info);
                } else {
                    className = info.componentName.flattenToString();
                    if (className.equals(startWeekdayComponentName))
                        indexWeekday = calendarApps.indexOf(info);
                }
                if (!startDateComponentName.contains("/")) {
                    // old version, no absulute path
                    className = info.componentName.getClassName();
                    if (className.toLowerCase().equals(startDateComponentName))
                        indexDate = calendarApps.indexOf(info);
                } else {
                    className = info.componentName.flattenToString();
                    if (className.equals(startDateComponentName))
                        indexDate = calendarApps.indexOf(info);
                }
            }
            // Final copies are made for capture by the Runnable.
            final int indexWeekdayFinal = indexWeekday;
            final int indexDateFinal = indexDate;

            // Views may be touched only on the UI thread, and this method runs on whichever thread
            // the apps manager calls it from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Spinner spinner = (Spinner) findViewById(R.id.start_clock_spinner);
                        // Adapters are built here rather than in onCreate because the app lists
                        // exist only now. Until then saveSettings falls back to the stored
                        // targets.
                        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                                ActivitySettings.this, android.R.layout.simple_spinner_item,
                                strClockApps);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        // select current clock
                        spinner.setSelection(indexClock);

                        // set calendar / weekday
                        spinner = (Spinner) findViewById(R.id.start_weekday_spinner);
                        // Both calendar spinners share the same title list object.
                        adapter = new ArrayAdapter<CharSequence>(ActivitySettings.this,
                                android.R.layout.simple_spinner_item, strCalendarApps);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        spinner.setSelection(indexWeekdayFinal);

                        // calendar / date
                        spinner = (Spinner) findViewById(R.id.start_date_spinner);
                        adapter = new ArrayAdapter<CharSequence>(ActivitySettings.this,
                                android.R.layout.simple_spinner_item, strCalendarApps);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        spinner.setSelection(indexDateFinal);
                        // The progress indicators stand in for the spinners while apps load. Each
                        // is swapped for its spinner once the adapters are set.
                        findViewById(R.id.start_clock_progress).setVisibility(View.GONE);
                        findViewById(R.id.start_clock_spinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.start_weekday_progress).setVisibility(View.GONE);
                        findViewById(R.id.start_weekday_spinner).setVisibility(View.VISIBLE);
                        findViewById(R.id.start_date_progress).setVisibility(View.GONE);
                        findViewById(R.id.start_date_spinner).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorReporter.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly. Leaving always
        // passes through leaveFirst and, for this widget, saveSettings.
        Log.d(TAG, "onBackPressed(): addWidgetId: " + mAppWidgetId);
        leaveFirst(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item reports true. The home item runs leaveFirst but returns false.
        boolean returnValue = false;
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    leaveFirst(true);
                    break;
                case R.id.action_about:
                    // ActivityInfo is the package's own info screen, since the platform class of
                    // that name is written fully qualified in onCreate.
                    Intent intent = new Intent(this, ActivityInfo.class);
                    intent.putExtra("is_pro", IS_PRO);
                    // Set before startActivity so the pause caused by the info screen does not
                    // delete an unsaved widget.
                    ownScreenOpening = true;
                    startActivity(intent);
                    returnValue = true;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
        return returnValue;
    }

    public void leaveFirst(final boolean finish) {
        try {
            // The explanation shows only until saveSettings sets the message flag for this widget
            // id, so once per widget. Its OK button calls leave(true) whatever finish was.
            // Cancelling the dialog saves nothing and keeps the screen open.
            if (!mPrefs.getBoolean(ClockWidgetProvider.PREF_SETTINGS_MSG_SHOWN + mAppWidgetId, false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.goto_settings_explanation);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new OkOnClickListener());
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                leave(finish);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Handles the OK button of the explanation dialog, and always finishes after saving.
     */
    private final class OkOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            leave(true);
        }
    }

    /**
     * Order matters. Preferences are committed first, so the provider reads new values when the
     * update broadcast below reaches it.
     */
    private void leave(boolean finish) {
        saveSettings();
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Applies the bare widget layout to this widget id before the provider redraws it.
            RemoteViews views = new RemoteViews(getPackageName(),
                    R.layout.widget_layout);
            appWidgetManager.updateAppWidget(mAppWidgetId, views);

            Intent intent = new Intent(this, ClockWidgetProvider.class);
            // An explicit update broadcast to the provider for just this widget id triggers its
            // redraw with the saved settings.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = {
                mAppWidgetId
            };
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId);
            // Replaces the RESULT_CANCELED set in onCreate, so the host keeps a newly added
            // widget.
            setResult(RESULT_OK, resultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
        // The screen finishes even if the update step failed.
        if (finish)
            finish();
    }

    private void saveSettings() {
        Log.d(TAG, "saveSettings(): addWidgetId: " + mAppWidgetId);
        try {
            // All values go into one editor and reach storage only at the commit at the end. An
            // exception before it discards every edit and leaves canceled true.
            SharedPreferences.Editor edit = mPrefs.edit();
            // The configured flag makes the next onCreate treat this widget as existing, with
            // canceled false and RESULT_OK.
            edit.putBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + mAppWidgetId, true);
            // The message flag makes leaveFirst skip the explanation dialog for this widget from
            // now on.
            edit.putBoolean(ClockWidgetProvider.PREF_SETTINGS_MSG_SHOWN + mAppWidgetId, true);

            // general settings
            // style
            Spinner spinner = (Spinner) findViewById(R.id.style_spinner);
            // Positions 0 to 3 are stored as codes 0 to 3. Any other position, such as no
            // selection, stores code 1.
            if (spinner.getSelectedItemPosition() == 0)
                edit.putInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 0);
            else if (spinner.getSelectedItemPosition() == 1)
                edit.putInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 1);
            else if (spinner.getSelectedItemPosition() == 2)
                edit.putInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 2);
            else if (spinner.getSelectedItemPosition() == 3)
                edit.putInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 3);
            else
                edit.putInt(ClockWidgetProvider.PREF_STYLE + mAppWidgetId, 1);

            SeekBar seekbar = (SeekBar) findViewById(R.id.opacity_seekbar);
            // The bar's offset is reversed: progress 60 is stored as 70 percent.
            edit.putInt(ClockWidgetProvider.PREF_OPACITY + mAppWidgetId, seekbar.getProgress() + 10);

            // hours
            // style
            spinner = (Spinner) findViewById(R.id.hours_style_spinner);
            // Without IS_PRO every selection is stored as the standard code 1. Position 2 is
            // stored as 0 for a pro user but as 1 otherwise, even though the preview showed it.
            if (IS_PRO && spinner.getSelectedItemPosition() == 0)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_HOURS + mAppWidgetId, 1);
            else if (IS_PRO && spinner.getSelectedItemPosition() == 1)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_HOURS + mAppWidgetId, 2);
            else if (IS_PRO && spinner.getSelectedItemPosition() == 2)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_HOURS + mAppWidgetId, 0);
            else
                // standard setting
                edit.putInt(ClockWidgetProvider.PREF_STYLE_HOURS + mAppWidgetId, 1);
            // colour
            edit.putInt(ClockWidgetProvider.PREF_COLOUR_HOURS + mAppWidgetId, colourHours);

            // minutes
            // style
            spinner = (Spinner) findViewById(R.id.minutes_style_spinner);
            // Minutes mirror the hours rule: non-pro selections all store the standard code 2.
            if (IS_PRO && spinner.getSelectedItemPosition() == 0)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTES + mAppWidgetId, 2);
            else if (IS_PRO && spinner.getSelectedItemPosition() == 1)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTES + mAppWidgetId, 0);
            else if (IS_PRO && spinner.getSelectedItemPosition() == 2)
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTES + mAppWidgetId, 1);
            else
                // standard setting
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTES + mAppWidgetId, 2);
            // style minute marks
            if (IS_PRO && ((Switch) findViewById(R.id.switch_showMarks)).isChecked())
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + mAppWidgetId, 4);
            else
                // standard setting
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + mAppWidgetId, 3);
            Switch switchMinuteMarks = (Switch) findViewById(R.id.switch_showMarks);
            if (IS_PRO && switchMinuteMarks.isChecked())
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + mAppWidgetId, 4);
            else
                // standard setting
                edit.putInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + mAppWidgetId, 3);
            // colour
            edit.putInt(ClockWidgetProvider.PREF_COLOUR_MINUTES + mAppWidgetId, colourMinutes);

            // seconds
            // style
            int itemPosSeconds = ((Spinner) findViewById(R.id.seconds_style_spinner))
                    .getSelectedItemPosition();
            boolean isChecked = ((Switch) findViewById(R.id.switch_showSeconds)).isChecked();
            if (isChecked) {
                switch (itemPosSeconds) {
                    case 0:
                        edit.putInt(
                                ClockWidgetProvider.PREF_STYLE_SECONDS + mAppWidgetId, 0);
                        break;
                    case 1:
                        edit.putInt(
                                ClockWidgetProvider.PREF_STYLE_SECONDS + mAppWidgetId, 2);
                        break;
                    default:
                        // standard fallback
                        edit.putInt(
                                ClockWidgetProvider.PREF_STYLE_SECONDS + mAppWidgetId, 0);
                        break;
                }
            } else {
                edit.putInt(ClockWidgetProvider.PREF_STYLE_SECONDS + mAppWidgetId, 3);
            }
            // colour
            edit.putInt(ClockWidgetProvider.PREF_COLOUR_SECONDS + mAppWidgetId,
                    colourSeconds);

            // date
            // style
            Switch switchDate = (Switch) findViewById(R.id.switch_showDate);
            // The date style has no pro gate: 4 when shown, 3 when hidden.
            if (switchDate.isChecked())
                edit.putInt(ClockWidgetProvider.PREF_STYLE_DATE + mAppWidgetId, 4);
            else
                // standard setting
                edit.putInt(ClockWidgetProvider.PREF_STYLE_DATE + mAppWidgetId, 3);
            // align
            int itemPosAlignDate = ((Spinner) findViewById(R.id.spinner_align_date))
                    .getSelectedItemPosition();
            // Inverse of onCreate's alignment table: position 0 stores 1, position 1 stores 2,
            // position 2 stores 0.
            switch (itemPosAlignDate) {
                case 0:
                    edit.putInt(ClockWidgetProvider.PREF_ALIGN_DATE + mAppWidgetId, 1);
                    break;
                case 1:
                    edit.putInt(ClockWidgetProvider.PREF_ALIGN_DATE + mAppWidgetId, 2);
                    break;
                case 2:
                    edit.putInt(ClockWidgetProvider.PREF_ALIGN_DATE + mAppWidgetId, 0);
                    break;
                default:
                    // standard fallback
                    edit.putInt(ClockWidgetProvider.PREF_ALIGN_DATE + mAppWidgetId, 1);
                    break;
            }
            // colour
            edit.putInt(ClockWidgetProvider.PREF_COLOUR_DATE + mAppWidgetId, colourDate);

            // background Ring
            // Style
            Switch switchBackgroundRing = (Switch) findViewById(R.id.switch_showBackgroundRing);
            // The ring style has no pro gate either.
            if (switchBackgroundRing.isChecked()) {
                edit.putInt(
                        ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING + mAppWidgetId, 4);
            } else {
                edit.putInt(
                        ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING + mAppWidgetId, 3);
            }
            // colour
            edit.putInt(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_RING + mAppWidgetId,
                    colourBackgroundRing);
            // opacity
            SeekBar seekbarOpacityBackgroundRing = (SeekBar) findViewById(R.id.opacity_seekbar_background_ring);
            // The same offset applies: progress 25 is stored as 35 percent.
            edit.putInt(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_RING + mAppWidgetId,
                    seekbarOpacityBackgroundRing.getProgress() + 10);

            // background
            // Style
            Switch switchBackground = (Switch) findViewById(R.id.switch_showBackground);
            // The background circle is pro-gated like the marks. A non-pro user is stored as 3
            // even with the switch on.
            if (IS_PRO && switchBackground.isChecked()) {
                edit.putInt(
                        ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE + mAppWidgetId, 4);
            } else { // standard setting
                edit.putInt(
                        ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE + mAppWidgetId, 3);
            }
            // colour
            edit.putInt(
                    ClockWidgetProvider.PREF_COLOUR_BACKGROUND_CIRCLE + mAppWidgetId,
                    colourBackgroundCircle);
            // opacity
            SeekBar seekbarOpacityBackground = (SeekBar) findViewById(R.id.opacity_seekbar_background);
            // Progress 20 is stored as 30 percent.
            edit.putInt(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE + mAppWidgetId,
                    seekbarOpacityBackground.getProgress() + 10);

            // app chooser
            // clock
            ApplicationInfo item = null;
            // Until the apps have loaded, clockApps is null, or the position may be out of range.
            // In that case get throws, item stays null and the stored launch target, or an empty
            // string for a new widget, is kept.
            spinner = (Spinner) findViewById(R.id.start_clock_spinner);
            try {
                item = clockApps.get(spinner.getSelectedItemPosition());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The slash-separated form stored here makes the next notifyAppsLoaded take the
            // exact-match branch.
            if (item != null)
                edit.putString(ClockWidgetProvider.PREF_START_CLOCK + mAppWidgetId,
                        item.componentName.flattenToString());
            else
                edit.putString(ClockWidgetProvider.PREF_START_CLOCK + mAppWidgetId,
                        mPrefs.getString(ClockWidgetProvider.PREF_START_CLOCK + mAppWidgetId, ""));

            // calendar / weekday
            item = null;
            spinner = (Spinner) findViewById(R.id.start_weekday_spinner);
            try {
                // The weekday target uses the calendar list with the weekday spinner's position.
                // The null and range fallback above applies here too.
                item = calendarApps.get(spinner.getSelectedItemPosition());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (item != null)
                edit.putString(ClockWidgetProvider.PREF_START_WEEKDAY + mAppWidgetId,
                        item.componentName.flattenToString());
            else
                edit.putString(ClockWidgetProvider.PREF_START_WEEKDAY + mAppWidgetId,
                        mPrefs.getString(ClockWidgetProvider.PREF_START_WEEKDAY + mAppWidgetId, ""));

            // calendar / date
            item = null;
            spinner = (Spinner) findViewById(R.id.start_date_spinner);
            try {
                // The date target reads the same calendar list by the date spinner's own position,
                // so it can differ from the weekday target.
                item = calendarApps.get(spinner.getSelectedItemPosition());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (item != null)
                edit.putString(ClockWidgetProvider.PREF_START_DATE + mAppWidgetId,
                        item.componentName.flattenToString());
            else
                edit.putString(ClockWidgetProvider.PREF_START_DATE + mAppWidgetId,
                        mPrefs.getString(ClockWidgetProvider.PREF_START_DATE + mAppWidgetId, ""));

            // commit writes synchronously, so the values are in storage before leave sends its
            // update broadcast.
            edit.commit();
            // Cleared only after a successful commit, so from now on onPause keeps the widget.
            canceled = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Called when a button was clicked.
     * 
     * @param view The button click top which this method was called is saved as
     *            view.
     */
    public void onButtonClicked(View view) {
        try {
            // Every view that calls this method is a colour button, which opens the colour picker.
            ownScreenOpening = true;
            // Buttons are matched by identity against each colour button. The request code is the
            // id of the matching swatch, which lets onActivityResult find the field and swatch to
            // update.
            if (view == findViewById(R.id.button_colour_hours)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                // The picker receives a label for the element, the current colour as its starting
                // value, and the pro flag.
                intent.putExtra("reference_element", getResources().getString(R.string.hours));
                intent.putExtra("colour", colourHours);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.hours_colour);
            } else if (view == findViewById(R.id.button_colour_minutes)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                intent.putExtra("reference_element", getResources().getString(R.string.minutes));
                intent.putExtra("colour", colourMinutes);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.minutes_colour);
            } else if (view == findViewById(R.id.button_colour_seconds)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                intent.putExtra("reference_element", getResources().getString(R.string.seconds));
                intent.putExtra("colour", colourSeconds);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.seconds_colour);
            } else if (view == findViewById(R.id.button_colour_date)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                intent.putExtra("reference_element", getResources().getString(R.string.date));
                intent.putExtra("colour", colourDate);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.date_colour);
            } else if (view == findViewById(R.id.button_colour_background)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                intent.putExtra("reference_element", getResources().getString(R.string.background));
                intent.putExtra("colour", colourBackgroundCircle);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.background_colour);
            } else if (view == findViewById(R.id.button_colour_background_ring)) {
                Intent intent = new Intent(this, ActivityColourPicker.class);
                intent.putExtra("reference_element", getResources()
                        .getString(R.string.background_ring));
                intent.putExtra("colour", colourBackgroundRing);
                intent.putExtra("is_pro", IS_PRO);
                startActivityForResult(intent, R.id.background_ring_colour);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only an OK result with a colour extra changes anything. A cancelled picker leaves
            // the colour, swatch and preview untouched.
            if (resultCode == RESULT_OK && data.hasExtra("colour")) {
                int newColour = data.getIntExtra("colour", Color.WHITE);
                // The request code is the swatch id chosen in onButtonClicked. Each case updates
                // the field saveSettings reads, the swatch, and the preview.
                switch (requestCode) {
                    case R.id.hours_colour:
                        colourHours = newColour;
                        ((ColourDrawable) findViewById(R.id.hours_colour)
                                .getBackground()).setColour(colourHours);
                        viewPreview.getClockBitmap().setColourHours(colourHours);
                        // The preview redraws only after invalidate, because changing the
                        // ClockBitmap alone does not trigger drawing.
                        viewPreview.invalidate();
                        break;
                    case R.id.minutes_colour:
                        colourMinutes = newColour;
                        ((ColourDrawable) findViewById(R.id.minutes_colour)
                                .getBackground()).setColour(colourMinutes);
                        viewPreview.getClockBitmap().setColourMinutes(colourMinutes);
                        viewPreview.invalidate();
                        break;
                    case R.id.seconds_colour:
                        colourSeconds = newColour;
                        ((ColourDrawable) findViewById(R.id.seconds_colour)
                                .getBackground()).setColour(colourSeconds);
                        viewPreview.getClockBitmap().setColourSeconds(colourSeconds);
                        viewPreview.invalidate();
                        break;
                    case R.id.background_ring_colour:
                        colourBackgroundRing = newColour;
                        ((ColourDrawable) findViewById(R.id.background_ring_colour)
                                .getBackground()).setColour(colourBackgroundRing);
                        viewPreview.getClockBitmap().setColourBackgroundRing(colourBackgroundRing);
                        viewPreview.invalidate();
                        break;
                    case R.id.background_colour:
                        colourBackgroundCircle = newColour;
                        ((ColourDrawable) findViewById(R.id.background_colour)
                                .getBackground()).setColour(colourBackgroundCircle);
                        viewPreview.getClockBitmap()
                                .setColourBackgroundCircle(colourBackgroundCircle);
                        viewPreview.invalidate();
                        break;
                    case R.id.date_colour:
                        colourDate = newColour;
                        ((ColourDrawable) findViewById(R.id.date_colour).getBackground())
                                .setColour(colourDate);
                        viewPreview.getClockBitmap().setColourDate(colourDate);
                        viewPreview.invalidate();
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Return true if the currently set style settings needs the PRO version to
     * display the clock properly.
     * 
     * @return True if the clock needs the PRO version for the current settings.
     */
    private boolean settingsNeedPro() {
        // The four comparisons are ORed against the standard codes: hours 1, minutes 2, marks 3,
        // background circle 3. For example, minutes 0 makes the result true. Seconds, date, ring
        // and colours are not checked. On an exception, the result found so far is returned.
        boolean returnValue = false;
        try {
            ClockBitmap cbm = viewPreview.getClockBitmap();
            returnValue |= cbm.getStyleHours() != 1;
            returnValue |= cbm.getStyleMinutes() != 2;
            returnValue |= cbm.getStyleMarks() != 3;
            returnValue |= cbm.getStyleBackgroundCircle() != 3;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
        return returnValue;
    }

    private void setPreviewLogo() {
        try {
            // The pro badge covers the preview only for a non-pro user whose preview uses a pro
            // style. Passing null removes it.
            if (!IS_PRO && settingsNeedPro()) {
                viewPreview.getClockBitmap().setLogo(getResources().getDrawable(R.drawable.logo_pro));
            } else {
                viewPreview.getClockBitmap().setLogo(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Called when a switch was clicked.
     * 
     * @param view The switch click top which this method was called is saved as
     *            view.
     */
    public void onSwitchClicked(View view) {
        try {
            // Each switch sets the matching style code in the preview. Nothing is saved here,
            // because saveSettings reads the switches themselves.
            boolean check = ((Switch) view).isChecked();
            if (view == findViewById(R.id.switch_showMarks)) {
                if (check) {
                    // The preview shows marks before the dialog explains the pro feature.
                    // saveSettings still stores 3 for non-pro users.
                    viewPreview.getClockBitmap().setStyleMarks(4);
                    showDialogProVersion();
                } else
                    viewPreview.getClockBitmap().setStyleMarks(3);
                // The logo check runs after the new style is set, so settingsNeedPro sees the
                // current state.
                setPreviewLogo();
                viewPreview.invalidate();
            } else if (view == findViewById(R.id.switch_showSeconds)) {
                if (check) {
                    // Turning seconds on takes the style from the spinner, using the same mapping
                    // as saveSettings: position 1 gives 2, and any other position gives 0.
                    int pos = ((Spinner) findViewById(R.id.seconds_style_spinner))
                            .getSelectedItemPosition();
                    switch (pos) {
                        case 0:
                            viewPreview.getClockBitmap().setStyleSeconds(0);
                            break;
                        case 1:
                            viewPreview.getClockBitmap().setStyleSeconds(2);
                            break;
                        default:
                            // standard case
                            viewPreview.getClockBitmap().setStyleSeconds(0);
                            break;
                    }
                } else
                    viewPreview.getClockBitmap().setStyleSeconds(3);
                viewPreview.invalidate();
            } else if (view == findViewById(R.id.switch_showBackground)) {
                if (check) {
                    // The background circle is pro-only, so turning it on also shows the pro
                    // dialog and updates the badge.
                    viewPreview.getClockBitmap().setStyleBackgroundCircle(4);
                    showDialogProVersion();
                } else
                    viewPreview.getClockBitmap().setStyleBackgroundCircle(3);
                setPreviewLogo();
                viewPreview.invalidate();
            } else if (view == findViewById(R.id.switch_showBackgroundRing)) {
                if (check) {
                    // The ring is not pro-only, so no dialog or badge update follows.
                    viewPreview.getClockBitmap().setStyleBackgroundRing(4);
                } else
                    viewPreview.getClockBitmap().setStyleBackgroundRing(3);
                viewPreview.invalidate();
            } else if (view == findViewById(R.id.switch_showDate)) {
                // The date toggles between 4, shown, and 3, hidden, matching what saveSettings
                // stores.
                if (check)
                    viewPreview.getClockBitmap().setStyleDate(4);
                else
                    viewPreview.getClockBitmap().setStyleDate(3);
                viewPreview.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Called when a spinner was scrolled to a certain position (value).
     * 
     * @param parent The spinner which was called is saved as parent.
     * @param view The click top which this method was called is saved as view.
     * @param pos The position of the spinner scrolled to.
     * @param id The row id of the spinner item selected.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try {
            // Each branch maps a position to the same code that saveSettings stores, but without
            // the pro gate. The preview can therefore show a style a non-pro user cannot save.
            if (parent == findViewById(R.id.style_spinner)) { // general style
                switch (pos) {
                    case 0:
                        // Positions 0, 2 and 3 equal their codes. Position 1 and any other value
                        // fall to the default, code 1.
                        viewPreview.getClockBitmap().setStyle(0);
                        break;
                    case 2:
                        viewPreview.getClockBitmap().setStyle(2);
                        break;
                    case 3:
                        viewPreview.getClockBitmap().setStyle(3);
                        break;
                    default:
                        viewPreview.getClockBitmap().setStyle(1);
                        break;
                }
                viewPreview.invalidate();
            } else if (parent == findViewById(R.id.hours_style_spinner)) { // hours
                                                                           // style
                switch (pos) {
                    case 0:
                        // Position 0 is the standard code 1. Positions 1 and 2 are pro styles and
                        // open the pro dialog.
                        viewPreview.getClockBitmap().setStyleHours(1);
                        break;
                    case 1:
                        viewPreview.getClockBitmap().setStyleHours(2);
                        showDialogProVersion();
                        break;
                    case 2:
                        viewPreview.getClockBitmap().setStyleHours(0);
                        showDialogProVersion();
                        break;
                    default:
                        viewPreview.getClockBitmap().setStyleHours(1);
                        break;
                }
                // The badge is recomputed after each hours change, because settingsNeedPro checks
                // the hours code.
                setPreviewLogo();
                viewPreview.invalidate();
            } else if (parent == findViewById(R.id.minutes_style_spinner)) { // minutes
                                                                             // style
                switch (pos) {
                    case 0:
                        // The standard minutes code 2 shows no dialog. The other two positions do.
                        viewPreview.getClockBitmap().setStyleMinutes(2);
                        break;
                    case 1:
                        viewPreview.getClockBitmap()
                                .setStyleMinutes(0);
                        showDialogProVersion();
                        break;
                    case 2:
                        viewPreview.getClockBitmap()
                                .setStyleMinutes(1);
                        showDialogProVersion();
                        break;
                    default:
                        viewPreview.getClockBitmap().setStyleMinutes(2);
                        break;
                }
                setPreviewLogo();
                viewPreview.invalidate();
            } else if (parent == findViewById(R.id.spinner_align_date)) { // date
                                                                          // align
                switch (pos) {
                    case 0:
                        // Same alignment table as saveSettings: positions 0, 1 and 2 give codes 1,
                        // 2 and 0.
                        viewPreview.getClockBitmap().setAlignDate(1);
                        break;
                    case 1:
                        viewPreview.getClockBitmap().setAlignDate(2);
                        break;
                    case 2:
                        viewPreview.getClockBitmap().setAlignDate(0);
                        break;
                    default:
                        viewPreview.getClockBitmap().setAlignDate(1);
                        break;
                }
                viewPreview.invalidate();
            } else if (parent == findViewById(R.id.seconds_style_spinner)) { // seconds
                                                                             // style
                if (((Switch) findViewById(R.id.switch_showSeconds)).isChecked()) {
                    switch (pos) {
                        case 0:
                            viewPreview.getClockBitmap().setStyleSeconds(0);
                            break;
                        case 1:
                            viewPreview.getClockBitmap().setStyleSeconds(2);
                            break;
                        default:
                            // standard case
                            viewPreview.getClockBitmap().setStyleSeconds(0);
                            break;
                    }
                    viewPreview.invalidate();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    /**
     * Called when the selection of a spinner disappears; nothing to do.
     * 
     * @param parent The spinner which was called is saved as parent.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Called when the user stops touching a seekbar; nothing to do.
     * 
     * @param seekBar The seekbar which was active is saved as seekBar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Called when the user starts touching a seekbar; nothing to do.
     * 
     * @param seekBar The seekbar which was active is saved as seekBar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Called when a seekbar changed position.
     * 
     * @param seekBar The seekbar which was active is saved as seekBar.
     * @param progress The new progress value (internal).
     * @param fromUser True if this was an user action, else false.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // Each bar maps progress to opacity as (progress plus 10) divided by 100. For example,
            // progress 0 gives 0.10f and progress 60 gives 0.70f. Values are saved only in
            // saveSettings.
            if (seekBar == findViewById(R.id.opacity_seekbar)) {
                // opacity in percent is the progress plus 10
                viewPreview.getClockBitmap().setOpacity((seekBar.getProgress() + 10) / 100.0f);
                viewPreview.invalidate();
            } else if (seekBar == findViewById(R.id.opacity_seekbar_background)) {
                // The background circle's opacity uses the same offset as the main bar.
                viewPreview.getClockBitmap().setOpacityBackgroundCircle(
                        (seekBar.getProgress() + 10) / 100.0f);
                viewPreview.invalidate();
            } else if (seekBar == findViewById(R.id.opacity_seekbar_background_ring)) {
                // The ring's opacity uses the same offset.
                viewPreview.getClockBitmap().setOpacityBackgroundRing(
                        (seekBar.getProgress() + 10) / 100.0f);
                viewPreview.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause(): addWidgetId: " + mAppWidgetId);
        // Leaving a never-saved widget deletes its id. The pause for the colour picker or the info
        // screen opened from here does not; onResume clears that mark when this screen returns.
        if (canceled && !ownScreenOpening)
            removeWidget(mAppWidgetId);
        // The delete decision runs before the superclass pause.
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop(): addWidgetId: " + mAppWidgetId);
        super.onStop();
        // Balances the registration done in onStart.
        appsManager.unregisterIntentReceivers();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy(): addWidgetId: " + mAppWidgetId);
        super.onDestroy();
    }

    public void removeWidget(int appWidgetId) {
        try {
            // Creates an AppWidgetHost with host id 1 to delete the widget id. The widget being
            // configured disappears without having been saved.
            AppWidgetHost host = new AppWidgetHost(this, 1);
            host.deleteAppWidgetId(appWidgetId);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    private void getPro() {
        try {
            // Shown from the pro dialog's button. It only displays a title, a message and an OK
            // button whose null listener just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pro_version);
            builder.setMessage(R.string.explanation_pro_feature_soon);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }

    private void showDialogProVersion() {
        // Pro users never see the dialog, even though the style handlers still call this method.
        if (IS_PRO)
            return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pro_feature);
            builder.setMessage(R.string.explanation_pro_feature);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.ok, null);
            // The positive button leads on to getPro's dialog. The negative OK button simply
            // closes this one.
            builder.setPositiveButton(R.string.get_pro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPro();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
}
