package de.bravemex.android.clockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import de.bravemex.android.clockwidget.settings.ActivitySettings;
import de.bravemex.android.clockwidget.settings.MaterialColours;

import java.util.Calendar;
import java.util.Locale;

/**
 * This class contains all the data for a clock widget.
 */
public class ClockWidget {
	private static final String TAG = "oncaClockWidget.ClockWidget";
	
	public static final int STYLE_LIGHT = 0;
	public static final int STYLE_THIN = 1;
	public static final int STYLE_NORMAL = 2;
	
	public static final int STYLE_SECONDS_DOT = 0;
	public static final int STYLE_SECONDS_CIRCLE = 1;
	
	// default dimensions of the widget in dip
	public static final int defaultWidth = 146;
	public static final int defaultHeight = 146;
	
	// size of widget
	int		width = 0;
	int		height = 0;
	float	size = 0;
	float	opacity = 0.7f;
	
	// variables for painting
	int	colourScheme = -1;
	public static final int SCHEME_WHITE = 0;
	public static final int SCHEME_LIGHT = 1;
	public static final int SCHEME_DARK = 2;
	public static final int SCHEME_BLACK = 3;
	
	// material design colour scheme
	public static final int	colourWhite = 0xFFFFFF;
	public static final int colourLight = 0xC8C9CD;
	public static final int colourDark = 0x2D2E31;
	public static final int colourBlack = 0x000000;
	int		colourSecond = MaterialColours.getColour(14, 5);
	int		colourForeground = 0xFFFFFF;

	int		style = 1;
	int		styleSeconds = STYLE_SECONDS_DOT;

	// drawing objects
	RectF	bounds;
	Canvas	canvas;
	Paint	paintBackground;
	Paint	paintCircleBg;
	Paint	paintCircleMin;
	Paint	paintDayOfMonth;
	Paint	paintDayOfWeek;
	Paint	paintHour;
	Paint	paintMonth;
	Paint	paintSecondCircle;
	Paint	paintSecondDot;

	// variables to check what has changed
	private Calendar calendar;
	private int year = -1, month = -1, day = -1, hour = -1, minute = -1, second = -1;
	
	// android objects
	private Display display;
	private Context context;
	private int id;
	private RemoteViews rv;
	
	// has the edit/display menu been shown
	private boolean showMenu = false;

	// typefaces to use for date text
	private Typeface typefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
	private Typeface typefaceThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
	private Typeface typefaceNormal = Typeface.create("sans-serif", Typeface.NORMAL);

	ClockBitmap bitmap;
	
	/**
	 * Constructor
	 * @param context	The context to use for widget interaction, usually the clock widget provider context.
	 * @param id		The app widget id.
	 */
	public ClockWidget(Context context, int id) {
		// Any failure here is reported and swallowed, so the object can be left half built, for
		// example with display or bitmap still null.
		try {
			this.context = context;
			this.id = id;
			this.bitmap = new ClockBitmap();
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			this.display = wm.getDefaultDisplay();

			// get saved size from shared preferences
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    	int width = settings.getInt(ClockWidgetProvider.PREF_WIDTH + id, -1);
	    	int height = settings.getInt(ClockWidgetProvider.PREF_HEIGHT + id, -1);
	    	// Width and height are stored as a pair; -1 is the default when a key is missing, so a
	    	// cached size is used only when both values exist. Otherwise the size falls back to
	    	// the provider's minimum size in dip.
	    	if(width > -1 && height > -1) {
		    	setSize(width, height);
	    	} else {
	    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	
	        	AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(id);
	        	// getAppWidgetInfo returns null for an id that is not bound. The size then stays
	        	// 0x0 until setSize or setDimensionsDip is called.
	        	if(widgetInfo != null) {
	        		setDimensionsDip(widgetInfo.minWidth, widgetInfo.minHeight);
	        	}
	    	}
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(new Exception("Could not create ClockWidget with id '" + id + "'", ex));
		}
	}
	
	
	/**
	 * Set the widget dimensions in density independent pixels (as used by the App Widget Manager)
	 * @param width		The width of the widget.
	 * @param height	The height of the widget.
	 */
	public void setDimensionsDip(int width, int height) {
		try {
			// convert dip to px
			Resources resources = context.getResources();
			int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics());
			int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.getDisplayMetrics());

			setSize(widthPx, heightPx);
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
	}

	
	/**
	 * Set the widget dimensions in pixels.
	 * @param width		The width of the widget.
	 * @param height	The height of the widget.
	 */
	public void setSize(int width, int height) {
		try {
			Log.v(TAG, "setSize(" + width + ", " + height + "): display width = " + display.getWidth());
			// store dimensions in shared preferences for later use
			if(width != this.width || height != this.height) {
				// limit to screen width, keeping the aspect ratio
				if(width > display.getWidth()) {
					// Integer scaling keeps the aspect ratio and truncates toward zero. For
					// example, 1200x600 on a 1080 px wide display gives 1080*600/1200 = 540, so
					// the size becomes 1080x540. The height must be computed before width is
					// overwritten, because the formula uses the original width.
					height = display.getWidth() * height / width;
					width = display.getWidth();
				}
				Log.v(TAG, "setSize(..) modified size to " + width + ", " + height);

				this.width = width;
				this.height = height;
				
		    	SharedPreferences settings = context.getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putInt(ClockWidgetProvider.PREF_WIDTH + id, this.width);
		    	editor.putInt(ClockWidgetProvider.PREF_HEIGHT + id, this.height);
		    	editor.commit();
		    	
		    	// A fresh RemoteViews has no image set. The bitmap is drawn into it again only
		    	// after setTime has produced strHour, which avoids drawing a clock that has no
		    	// time yet.
		    	createRemoteViews();
		    	bitmap.setSize(width, height);
		    	if(strHour != null) {
		    		drawBitmap();
		    	}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
	}
	

	public ClockBitmap getClockBitmap() {
		return bitmap;
	}

	
	/**
	 * Initialise the remote views of the widget
	 */
	private synchronized void createRemoteViews() {
		Log.v(TAG, "createRemoteViews(): id = " + id);
		// set on click listeners for widget interaction
		try {
			// on click listener to see settings (clicks at the bottom of widget)
	        Intent onClickOpenSettingsIntent = new Intent(context, ActivitySettings.class);
	        onClickOpenSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	        // The widget id is used as the request code so that each widget instance gets its own
	        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing intent with
	        // the same id.
	        final PendingIntent onClickOpenSettingsPendingIntent = PendingIntent.getActivity(context, id, onClickOpenSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			// on click listener to launch clock
	        Intent onClickOpenClockIntent = new Intent(context, ClockWidgetProvider.class);
	    	onClickOpenClockIntent.setAction(ClockWidgetProvider.OPEN_CLOCK_ACTION);
	        onClickOpenClockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	        // The settings intent is an activity and this one is a broadcast, so both can share
	        // the same request code without colliding.
	        final PendingIntent onClickOpenClockPendingIntent = PendingIntent.getBroadcast(context, id, onClickOpenClockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	        // set remote views to current layout
	        rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	        
	        // register listeners
			rv.setOnClickPendingIntent(R.id.click_bottom, onClickOpenSettingsPendingIntent);
			// Only a shown date gives the left and right areas their own weekday and date actions.
			// Every other style routes those taps to the clock action.
			if(bitmap.getStyleDate() == ClockBitmap.DISPLAY_STYLE_SHOW) {
				// register listener for the weekday area
				Intent onClickOpenWeekdayIntent = new Intent(context, ClockWidgetProvider.class);
				onClickOpenWeekdayIntent.setAction(ClockWidgetProvider.OPEN_WEEKDAY_ACTION);
		        onClickOpenWeekdayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		        // This intent has the same component and request code as the clock intent and
		        // differs only in its action. Because of that action difference it does not
		        // replace the clock PendingIntent.
		        final PendingIntent onClickOpenWeekdayPendingIntent = PendingIntent.getBroadcast(context, id, onClickOpenWeekdayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.click_left, onClickOpenWeekdayPendingIntent);
				
				// register listener for the date/month area
				Intent onClickOpenDateIntent = new Intent(context, ClockWidgetProvider.class);
				onClickOpenDateIntent.setAction(ClockWidgetProvider.OPEN_DATE_ACTION);
				onClickOpenDateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		        final PendingIntent onClickOpenDatePendingIntent = PendingIntent.getBroadcast(context, id, onClickOpenDateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.click_right, onClickOpenDatePendingIntent);
			} else {
				// open clock on left and right as well
				rv.setOnClickPendingIntent(R.id.click_left, onClickOpenClockPendingIntent);
				rv.setOnClickPendingIntent(R.id.click_right, onClickOpenClockPendingIntent);
			}
			rv.setOnClickPendingIntent(R.id.click_centre, onClickOpenClockPendingIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
	}
	
	
	/**
	 * Updates the clock time and only updates the bitmap if time has changed.
	 * @return	true if bitmap was updated
	 */
	public boolean updateTime(boolean forceUpdate) {
		boolean result = false;
		try {
			// Resetting year and hour to -1 makes both change checks in setTime true, so all date
			// and time strings are rebuilt and the bitmap is redrawn.
			if(forceUpdate) {
				this.year = -1;
				this.hour = -1;
				this.showMenu = false;
				createRemoteViews();
			}
			// if forcing update, get a completely new calendar object
			if(calendar != null && forceUpdate == false) {
				calendar.setTimeInMillis(System.currentTimeMillis());
			} else {
				// A new instance picks up the current default time zone and locale. Reusing the
				// cached calendar on every tick would keep a zone that has since changed.
				calendar = Calendar.getInstance();
			}
	
			result = setTime(calendar);
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
		return result;
	}
	

	public Context getContext() {
		return context;
	}

	// strings for date and time
	private String dayOfWeek;
	private String strMonth;
	private String dayOfMonth;
	private String strHour;
	private String strMinute;
	
	/**
	 * Update the clock time and date.
	 * @param calendar	The calendar holding the time to display.
	 * @return boolean indicating if update was performed.
	 */
	public boolean setTime(Calendar calendar) {
		boolean result = false;
		try {
			// compare values to see what has changed
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			
			if(day != this.day || month != this.month || year != this.year) {
				this.year = year;
				this.month = month;
				this.day = day;
	
				// get day of week and uppercase
		        dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
		        // Some locales abbreviate with a trailing dot, for example "MO." in German. The
		        // dot is dropped so the label shows only the letters.
		        if(dayOfWeek.endsWith(".")) {
		        	dayOfWeek = dayOfWeek.substring(0, dayOfWeek.length() - 1);
		        }
		        
		        // get name of current month and uppercase
		        strMonth = CalendarEx.getMonthShort(calendar).toUpperCase();
		        if(strMonth.endsWith(".")) {
		        	strMonth = strMonth.substring(0, strMonth.length() - 1);
		        }

		        // convert day of month to string
		        dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				result = true;
		    }
	
			// update time if changed
			if(minute != this.minute || hour != this.hour) {
				this.minute = minute;
				this.hour = hour;
	
				if(DateFormat.is24HourFormat(context)) {
					strHour = String.valueOf(this.hour);
				} else {
					int iHour = calendar.get(Calendar.HOUR);
					// Calendar.HOUR runs from 0 to 11, so midnight and noon are shown as 12 in
					// 12-hour mode.
					if(iHour == 0) {
						iHour = 12;
					}
					strHour = String.valueOf(iHour);
				}
				
				// pad minute values less than 10
				int iMinute = calendar.get(Calendar.MINUTE);
				if(iMinute < 10) {
					strMinute = "0" + String.valueOf(iMinute);
				} else {
					strMinute = String.valueOf(iMinute);
				}
				result = true;
			}
			
			// check if we are displaying seconds
			if(bitmap.getStyleSeconds() != ClockBitmap.DISPLAY_STYLE_HIDE) {
				// check if seconds have changed
				int second = calendar.get(Calendar.SECOND);
				if(second != this.second) {
					this.second = second;
					result = true;
				}
			}
	
			// update bitmap if time has changed
			if(result) {
				bitmap.setTime(this.hour, this.minute, this.second, this.strHour, this.strMinute);
		        bitmap.setDate(strMonth, dayOfMonth, dayOfWeek);
				update();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
		return result;
	}
	

	/**
	 * Update the clock bitmap and widget.
	 */
	private void update() {
		// update clock bitmap rasters
		bitmap.update();
		
		// draw bitmap on widget
		drawBitmap();
		
		try {
			updateAppWidget();
		} catch(IllegalArgumentException ex) {
			retryUpdate(ex);
		} catch(RuntimeException ex) {
			retryUpdate(ex);
		} catch(Exception ex) {
			ex.printStackTrace();
			int bitmapBytes = bitmap.getBitmap().getByteCount();
			// getAllocationByteCount exists only from KitKat on and reports the size of the real
			// allocation, which can be larger than getByteCount when a bitmap is reused.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				bitmapBytes = bitmap.getBitmap().getAllocationByteCount();
			} 
			ErrorReporter.handleException(ex, "Bitmap Bytes: " + bitmapBytes + ", Size: " + bitmap.getBitmap().getWidth() + "*" + bitmap.getBitmap().getHeight());
			createRemoteViews();
			rv.setImageViewResource(R.id.content, R.drawable.error);
			updateAppWidget();
		}
	}
	
	
	private void retryUpdate(Exception ex) {
		// try decreasing the bitmap size by 10%
		if(bitmap.setScale(bitmap.getScale() * 0.9f)) {
			createRemoteViews();
			update();
		} else {
			ex.printStackTrace();
			int bitmapBytes = bitmap.getBitmap().getByteCount();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				bitmapBytes = bitmap.getBitmap().getAllocationByteCount();
			}
			ErrorReporter.handleException(ex, "Image scale already on lowest value (" + bitmap.getScale() + "), Bitmap Bytes: " + bitmapBytes + ", Size: " + bitmap.getBitmap().getWidth() + "*" + bitmap.getBitmap().getHeight());
			createRemoteViews();
			rv.setImageViewResource(R.id.content, R.drawable.error);
			updateAppWidget();
		}
	}

	
	/**
	 * Set the clock bitmap on the remote views.
	 */
	private synchronized void drawBitmap() {
		Log.v(TAG, "drawBitmap()");
		// setImageViewBitmap only records the bitmap. Nothing reaches the screen until
		// updateAppWidget sends rv.
		if(bitmap != null) {
			try {
				rv.setImageViewBitmap(R.id.content, bitmap.getBitmap());
			} catch (Exception ex) {
				ex.printStackTrace();
				ErrorReporter.handleException(ex);
			}
		}
	}


	/**
	 * Push widget update to surface via the AppWidgetManager
	 */
	private void updateAppWidget() {
		Log.v(TAG, "updateAppWidget()");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(id, rv);
	}

	
	/**
	 * Remove all widget settings from shared preferences.
	 * This should be called when a widget instance is removed.
	 */
	public void remove() {
		// These keys must match every per-widget key that ClockWidgetProvider writes. A key added
		// there and not removed here stays in the preferences after the widget is deleted.
		try {
	    	SharedPreferences settings = context.getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.remove(ClockWidgetProvider.FIRSTUPDATECALLED_PREFERENCE + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_SECOND + id);
			editor.remove(ClockWidgetProvider.SHOWDATE_PREFERENCE + id);
			editor.remove(ClockWidgetProvider.SHOWSECONDS_PREFERENCE + id);
			editor.remove(ClockWidgetProvider.CONFIGURED_PREFERENCE + id);
	    	editor.remove(ClockWidgetProvider.PREF_SETTINGS_MSG_SHOWN + id);

	    	editor.remove(ClockWidgetProvider.PREF_STYLE + id);
			
			editor.remove(ClockWidgetProvider.PREF_OPACITY + id);
			
			editor.remove(ClockWidgetProvider.PREF_STYLE_HOURS + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_HOURS + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_MINUTES + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_MINUTES + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_SECONDS + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_SECONDS + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_CIRCLE + id);
			editor.remove(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_RING + id);
			editor.remove(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_RING + id);

			editor.remove(ClockWidgetProvider.PREF_STYLE_DATE + id);
			editor.remove(ClockWidgetProvider.PREF_COLOUR_DATE + id);
			editor.remove(ClockWidgetProvider.PREF_ALIGN_DATE + id);

			editor.remove(ClockWidgetProvider.PREF_WIDTH + id);
	    	editor.remove(ClockWidgetProvider.PREF_HEIGHT + id);

	    	editor.remove(ClockWidgetProvider.PREF_START_CLOCK + id);
	    	editor.remove(ClockWidgetProvider.PREF_START_WEEKDAY + id);
	    	editor.remove(ClockWidgetProvider.PREF_START_DATE + id);
	    	// commit writes synchronously, so the keys are gone before the method returns, unlike
	    	// apply.
	    	editor.commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			ErrorReporter.handleException(ex);
		}
	}
}
