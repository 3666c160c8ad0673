package de.bravemex.android.clockwidget;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.acra.ACRA;

/**
 * Static wrapper around ACRA; init must run before handleException, because handleException reads
 * preferences through the stored application.
 */
public class ErrorReporter
{
	static Application application;
	
	public static void init( Application application )
	{
		ErrorReporter.application = application;

		// currently we only use ACRA. if we opt to use any other crash reporting solution
		// replace only the code below (i.e. ACRA.init( ... ) )
		
		// This sets up and initializes ACRA for your application. As early as possible
		ACRA.init( application );
	}
	
	public static void handleException( Throwable t )
	{
		ErrorReporter.handleException( t, null );
	}
	
	/**
	 * Attaches every local preference and the optional extra info as custom data, then reports the
	 * throwable through ACRA.
	 */
	public static void handleException( Throwable t, String exceptionInfo )
	{
		// add all custom information that might help us to better analyse the crash..

		// add all local app preferences
		SharedPreferences prefs = ErrorReporter.application.getSharedPreferences( ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE );
		Map<String, ?> allPrefs = prefs.getAll();

		String sPrefs = "";

		for( String key: allPrefs.keySet() )
		{
			// Builds "key: value|" for each entry, for example "prefWidth: 200|"; a null value
			// would throw here.
			sPrefs += key + ": " + allPrefs.get( key ).toString() + "|";
		}

		// Replaces any earlier APP_PREFERENCES data, so each report carries the current
		// preferences.
		ACRA.getErrorReporter().putCustomData( "APP_PREFERENCES", sPrefs );
		
		// add additional information

		if( exceptionInfo != null )
		{
			ACRA.getErrorReporter().putCustomData( "EXCEPTION_INFO", exceptionInfo );
		}
		else
		{
			// An earlier report's extra info must not travel with this one.
			ACRA.getErrorReporter().removeCustomData( "EXCEPTION_INFO" );
		}

		// then report the crash to ACRA..
		ACRA.getErrorReporter().handleException( t );
	}
}
