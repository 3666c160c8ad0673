package de.bravemex.android.clockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Receives widget broadcasts and forwards each one to ClockService as an intent with its own
 * action, so all drawing and state stays in the service.
 */
public class ClockWidgetProvider extends AppWidgetProvider
{
	private final static String TAG = "oncaClockWidget.ClockWidgetProvider";

	/**
	 * Action strings are compared in onReceive, so any PendingIntent that targets this provider
	 * must use exactly these values.
	 */
	public static String CLICK_ACTION = "de.bravemex.android.clockwidget.CLICK";
	public static String OPEN_CLOCK_ACTION = "de.bravemex.android.clockwidget.OPEN_CLOCK";
	public static String OPEN_WEEKDAY_ACTION = "de.bravemex.android.clockwidget.OPEN_WEEKDAY";
	public static String OPEN_DATE_ACTION = "de.bravemex.android.clockwidget.OPEN_DATE";
	
	/**
	 * Name of the preferences file; ErrorReporter reads the same file, so renaming it also changes
	 * which preferences go into crash reports.
	 */
	public static String SHARED_PREFERENCES = "clockWidgetPreferences";
	public static String FIRSTUPDATECALLED_PREFERENCE = "firstUpdateCalledPreference";
	public static String SHOWSECONDS_PREFERENCE = "showSecondsPreference";
	public static String SHOWDATE_PREFERENCE = "showDatePreference";
	public static String PREF_COLOUR_SECOND = "prefColourSecond";
	public static String CONFIGURED_PREFERENCE = "configuredPreference";
	public static String PREF_COLOUR_HOURS = "prefColourHours";
	public static String PREF_COLOUR_MINUTES = "prefColourMinutes";
	public static String PREF_COLOUR_SECONDS = "prefColourSeconds";
	public static String PREF_COLOUR_BACKGROUND_CIRCLE = "prefColourBackground";
	public static String PREF_COLOUR_BACKGROUND_RING = "prefColourBackgroundRing";
	public static String PREF_COLOUR_DATE = "prefColourDate";
	public static String PREF_STYLE = "prefStyle";
	public static String PREF_STYLE_HOURS = "prefStyleHours";
	public static String PREF_STYLE_MINUTES = "prefStyleMinutes";
	public static String PREF_STYLE_MINUTE_MARKS = "prefStyleMinuteMarks";
	public static String PREF_STYLE_SECONDS = "prefStyleSeconds";
	public static String PREF_STYLE_BACKGROUND_CIRCLE = "prefStyleBackground";
	public static String PREF_STYLE_BACKGROUND_RING = "prefStyleBackgroundRing";
	public static String PREF_STYLE_DATE = "prefStyleDate";
	public static String PREF_ALIGN_DATE = "prefAlignDate";
	public static String PREF_OPACITY = "prefOpacity";
	public static String PREF_OPACITY_BACKGROUND_CIRCLE = "prefOpacityBackground";
	public static String PREF_OPACITY_BACKGROUND_RING = "prefOpacityBackgroundRing";
	public static String PREF_WIDTH = "prefWidth";
	public static String PREF_HEIGHT = "prefHeight";
	public static String PREF_START_CLOCK = "prefStartClock";
	public static String PREF_START_WEEKDAY = "prefStartWeekday";
	public static String PREF_START_DATE = "prefStartDate";
	public static String PREF_SETTINGS_MSG_SHOWN = "prefSettingsMsgShown";
	
	/**
	 * Called in response to the [android.appwidget.action.APPWIDGET_UPDATE] broadcast
	 * when this AppWidget provider is being asked to provide [RemoteViews] for a set
	 * of AppWidgets.
	 * 
	 * @param context The [Context] in which this receiver is running.
	 * @param appWidgetManager A [AppWidgetManager] object you can call [updateAppWidget] on.
	 * @param appWidgetIds The [appWidgetIds] for which an update is needed.
	 */
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		try
		{
			// The id list is built only for the debug log; the loop below does the real work.
			StringBuilder addWidgetIds = new StringBuilder();
			
			for( int addWidgetId: appWidgetIds )
			{
				addWidgetIds.append( addWidgetId );
				addWidgetIds.append( " " );
			}
			
			Log.d( TAG, "onUpdate(..): addWidgetId(s): " + addWidgetIds );
			
			for( int addWidgetId: appWidgetIds )
			{
				// One service start per widget id, so each widget is refreshed on its own; an
				// empty id array starts nothing.
				Intent intentUpdate = new Intent( context, ClockService.class );
				
				intentUpdate.setAction( ClockService.ACTION_UPDATE_WIDGETS );
				intentUpdate.putExtra( ClockService.EXTRA_APPWIDGET_ID, addWidgetId );
				
				// Exceptions are caught for the whole method, so a failure on one id stops the
				// loop and the remaining ids get no update.
				context.startService( intentUpdate );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
	}
	
	/**
	 * Called in response to the [android.appwidget.action.APPWIDGET_DELETED] broadcast
	 * when one or more AppWidget instances have been deleted.  Override this to implement
	 * additional cleanup in your application when AppWidgets are deleted.
	 * 
	 * @param context The [Context] in which this receiver is running.
	 * @param appWidgetIds The [appWidgetIds] that have been deleted.
	 */
	@Override
	public void onDeleted( Context context, int[] appWidgetIds )
	{
		try
		{
			StringBuilder deletedWidgetIds = new StringBuilder();
			
			for( int deletedWidgetId: appWidgetIds )
			{
				deletedWidgetIds.append( deletedWidgetId );
				deletedWidgetIds.append( " " );
			}
			
			Log.d( TAG, "onDeleted(..): deletedWidgetId(s): " + deletedWidgetIds );
			
			for( int deletedWidgetId: appWidgetIds )
			{
				// The service is told about every deleted id before the stop check below, so it
				// can drop its state for those widgets first.
				Intent intentRemove = new Intent( context, ClockService.class );
				
				intentRemove.setAction( ClockService.ACTION_REMOVE_WIDGET );
				intentRemove.putExtra( ClockService.EXTRA_APPWIDGET_ID, deletedWidgetId );
				
				context.startService( intentRemove );
			}
			
			// This asks the manager for the ids that are still live, so the stop check does not
			// depend on which ids were passed in.
			int[] widgetIds = ClockWidgetProvider.getAppWidgetIds( context );
			
			// stop the service only, if all clock widgets are deleted..
			if( ( widgetIds == null ) || ( widgetIds.length == 0 ) )
			{
				Log.d( TAG, "onDeleted(..): all widgets deleted" );
				
				// Stops the service only when no clock widget remains; otherwise the survivors
				// would stop ticking.
				context.stopService( new Intent( context, ClockService.class ) );
			}
			else
			{
				Log.d( TAG, "onDeleted(..): widget deleted, " + widgetIds.length + " remaining." );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
	}
	
	/**
	 * Returns the ids of all widgets bound to this provider, or an empty array if the lookup
	 * throws, so callers need only cope with null from the manager itself.
	 */
	public static int[] getAppWidgetIds( Context context )
	{
		int[] widgetIds = new int[0];
		
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
			
			widgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, ClockWidgetProvider.class ) );
		}
		catch( RuntimeException ex )
		{
			// ignored
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
		
		return widgetIds;
	}
	
	/**
	 * Called in response to the [android.appwidget.action.APPWIDGET_DISABLED] broadcast
	 * when the last AppWidget instance for this provider is deleted.
	 * 
	 * @param context The [Context] in which this receiver is running.
	 */
	@Override
	public void onDisabled( Context context )
	{
		Log.d( TAG, "onDisabled(..)" );
		
		try
		{
			// Second stop path: this runs once the last instance is gone, even if onDeleted did
			// not stop the service.
			context.stopService( new Intent( context, ClockService.class ) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
	}
	
	/**
	 * Called in response to the [android.appwidget.action.APPWIDGET_OPTIONS_CHANGED] broadcast
	 * when this widget has been laid out at a size and the AppWidget manager has updated one or
	 * more Bundle values by calling [AppWidgetManager.updateAppWidgetOptions].
	 *
	 * @param context The context
	 * @param appWidgetManager A [AppWidgetManager] object you can call [updateAppWidget] on.
	 * @param appWidgetId The [appWidgetIds] for which an change to the options occurred.
	 * @param newOptions A Bundle containing the new options for the specified AppWidget.
	 *
	 * @see AppWidgetManager#OPTION_APPWIDGET_MIN_WIDTH
     * @see AppWidgetManager#OPTION_APPWIDGET_MIN_HEIGHT
     * @see AppWidgetManager#OPTION_APPWIDGET_MAX_WIDTH
     * @see AppWidgetManager#OPTION_APPWIDGET_MAX_HEIGHT
	 */
	@Override
	public void onAppWidgetOptionsChanged( Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions )
	{
		// do not use onUpdate() to update the clock params here, only
		// update the width and height, then return

		try
		{
			// A missing key yields 0, so a sparse bundle passes zero sizes on to the service.
			int minWidth  = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH  );
			int maxWidth  = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH  );
			int minHeight = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT );
			int maxHeight = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT );
			
			System.err.println("minWidth  = " + minWidth + ",  maxWidth = " + maxWidth );
			System.err.println("minHeight = " + minHeight + ", maxHeight = " + maxHeight );
			
			WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
			Display display = wm.getDefaultDisplay();
			// Portrait uses the narrow width and tall height, and landscape uses the reverse,
			// because the launcher reports the portrait size as min width × max height.
			int width = minWidth;
			int height = maxHeight;
			
			// Orientation is judged from the raw display size; a square display counts as
			// portrait.
			if( display.getWidth() > display.getHeight() )
			{
				// landscape
				width  = maxWidth;
				height = minHeight;
			}
			
			Log.d( TAG, "onAppWidgetOptionsChanged(..): appWidgetId: " + appWidgetId );
			
			Intent intentResize = new Intent( context, ClockService.class );
			
			// Reuses the update action but adds size extras, so the service can resize this one
			// widget without a full onUpdate pass.
			intentResize.setAction( ClockService.ACTION_UPDATE_WIDGETS );
			intentResize.putExtra( ClockService.EXTRA_APPWIDGET_ID, appWidgetId );
			intentResize.putExtra( ClockService.EXTRA_APPWIDGET_WIDTH, width );
			intentResize.putExtra( ClockService.EXTRA_APPWIDGET_HEIGHT, height );
			
			context.startService( intentResize );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
	}
	

	@Override
	public void onReceive( Context context, Intent intent )
	{
		try
		{
			final String action = intent.getAction();

			// A null action would throw here, and the catch below would route it to the error
			// reporter.
			if( action.equals( OPEN_CLOCK_ACTION ) )
			{
				// 0 is used when the extra is missing, so the service gets id 0 rather than
				// failing.
				int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
				
				Intent openClockIntent = new Intent( context, ClockService.class );

				openClockIntent.setAction( ClockService.ACTION_OPEN_CLOCK );
				openClockIntent.putExtra( ClockService.EXTRA_APPWIDGET_ID, appWidgetId );

				context.startService( openClockIntent );
			}
			else if( action.equals( OPEN_WEEKDAY_ACTION ) )
			{
				int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
				
				Intent openCalendarIntent = new Intent( context, ClockService.class );

				openCalendarIntent.setAction( ClockService.ACTION_OPEN_WEEKDAY );
				openCalendarIntent.putExtra( ClockService.EXTRA_APPWIDGET_ID, appWidgetId );

				context.startService( openCalendarIntent );
			}
			else if( action.equals( OPEN_DATE_ACTION ) )
			{
				int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
				
				Intent openCalendarIntent = new Intent( context, ClockService.class );

				openCalendarIntent.setAction( ClockService.ACTION_OPEN_DATE );
				openCalendarIntent.putExtra( ClockService.EXTRA_APPWIDGET_ID, appWidgetId );

				context.startService( openCalendarIntent );
			}
			else if( action.equals( CLICK_ACTION ) )
			{
				int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );

				Intent toggleMenuIntent = new Intent( context, ClockService.class );
	
				toggleMenuIntent.setAction( ClockService.ACTION_TOGGLE_MENU );
				toggleMenuIntent.putExtra( ClockService.EXTRA_APPWIDGET_ID, appWidgetId );

				context.startService( toggleMenuIntent );
			}
			
			// Called for every action, so the standard update, delete and options broadcasts still
			// reach the methods above.
			super.onReceive( context, intent );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			ErrorReporter.handleException( ex );
		}
	}
}
