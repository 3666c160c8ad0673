/*
 * A long-running service that owns one ClockWidget per configured home-screen widget and keeps
 * them redrawn. onStartCommand either removes a widget, launches an app chosen in the widget
 * settings, or goes through handleUpdateWidgets, which loads settings into the shared clocks map
 * via addWidget and redraws via updateWidget. While the screen is on, runTimer reschedules
 * m_cHandlerCallBacks at each whole second, and ScreenReceiver stops that chain on screen off and
 * restarts it on screen on. RestartServiceHandler keeps pushing forward an alarm that starts the
 * service again if its message chain stops.
 */
package de.bravemex.android.clockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class                          ClockService
       extends    Service
{
    private static final              String        TAG                               = "oncaClockWidget.ClockService";
    
    /**
     * Intent extra keys read by onStartCommand and handleUpdateWidgets; width and height are taken
     * as dip and applied only when both are positive.
     */
    public static final               String        EXTRA_APPWIDGET_ID                = "de.bravemex.android.clockwidget.extra.APPWIDGET_ID",
                                                    EXTRA_APPWIDGET_WIDTH             = "de.bravemex.android.clockwidget.extra.APPWIDGET_WIDTH",
                                                    EXTRA_APPWIDGET_HEIGHT            = "de.bravemex.android.clockwidget.extra.APPWIDGET_HEIGHT",
                                                    EXTRA_APPWIDGET_SIZE              = "de.bravemex.android.clockwidget.extra.APPWIDGET_SIZE";
    
    /**
     * Actions checked by onStartCommand: only remove and the three open actions have their own
     * branch, and every other action, including toggle and hide menu, falls through to
     * handleUpdateWidgets.
     */
    public static final               String        ACTION_REMOVE_WIDGET              = "de.bravemex.android.clockwidget.action.REMOVE_WIDGET",
                                                    ACTION_UPDATE_WIDGETS             = "de.bravemex.android.clockwidget.action.UPDATE_WIDGETS",
                                                    ACTION_OPEN_CLOCK                 = "de.bravemex.android.clockwidget.action.OPEN_CLOCK",
                                                    ACTION_OPEN_WEEKDAY               = "de.bravemex.android.clockwidget.action.OPEN_WEEKDAY",
                                                    ACTION_OPEN_DATE                  = "de.bravemex.android.clockwidget.action.OPEN_DATE",
                                                    ACTION_TOGGLE_MENU                = "de.bravemex.android.clockwidget.action.TOOGLE_MENU",
                                                    ACTION_HIDE_MENU                  = "de.bravemex.android.clockwidget.action.HIDE_MENU";
    
    public static final               String        CLOCK_STOP                        = "de.bravemex.android.clockwidget.ClockStop",
                                                    CLOCK_SIZE                        = "de.bravemex.android.clockwidget.ClockSize";
                                               
    /**
     * Receives screen, time, date, time zone and locale broadcasts; it is registered in onCreate
     * and unregistered in onDestroy.
     */
    private                           BroadcastReceiver mReceiver                     = null;
    
    /**
     * Built on the thread that creates the service (the main thread), so posted ticks and clock
     * updates run on the main looper.
     */
    private                           Handler       m_cHandler                        = new Handler();
    /**
     * Created lazily by manageRestartServiceHandler and then reused for the service's lifetime.
     */
    private                           RestartServiceHandler 
                                                    restartServiceHandler             = null;

    /**
     * One tick redraws all widgets without forcing, then posts itself again for the next whole
     * second, so the chain runs until removeCallbacks stops it.
     */
    private                           Runnable      m_cHandlerCallBacks               = new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            updateWidgets(false);
                                                            
                                                            // initalize the clock timer
                                                            runTimer();
                                                        }
                                                    };
        
    /**
     * Clocks keyed by app widget id. Only configured widgets are added, so updateWidget and
     * removeWidget silently skip ids missing here.
     */
    private final                     Map<Integer,ClockWidget>   
                                                    clocks                            = new TreeMap<Integer,ClockWidget>();
    
    @Override
    public void           onCreate()
    {
        Log.v(TAG, "***** Service ***** - onCreate()");
        
        try
        {            
            // Screen on and off broadcasts reach only receivers registered at runtime, so this
            // filter is registered here rather than declared statically.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            
            // Is Time changed?
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            
            this.mReceiver = new ScreenReceiver();
            
            this.registerReceiver(this.mReceiver, filter);
            
            manageRestartServiceHandler();
            
            // A null intent carries no single widget id, so every widget is read from settings and
            // redrawn with force once at start.
            handleUpdateWidgets(null);
            
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The tick chain starts only with the screen on; if the screen is off, the next
            // ACTION_SCREEN_ON broadcast starts it.
            if (pm.isScreenOn())
            {
                // initalize the clock timer
                runTimer();
            }    
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Failures are logged and handed to ErrorReporter rather than rethrown, so an error
            // during setup does not crash the service.
            ErrorReporter.handleException(ex);
        }    
    }
    
    @Override
    public int            onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v(TAG, "***** Service ***** - onStartCommand(..)");
        
        try
        {
            // This is called on every start, including starts from the restart alarm, so the
            // keep-alive message chain is re-armed each time.
            manageRestartServiceHandler();
            
            if (intent != null)
            {
                // Widget was removed
                if (ACTION_REMOVE_WIDGET.equals(intent.getAction()))
                {
                    // A missing id gives -1, which matches no clock, so removeWidget then does
                    // nothing.
                    removeWidget(intent.getIntExtra(ClockService.EXTRA_APPWIDGET_ID, -1));
                }
                // Start application
                else if (ACTION_OPEN_CLOCK.equals(intent.getAction()))
                {
                    // The preference prefix chosen here, joined with the widget id, selects which
                    // stored component openApp launches.
                    openApp(ClockWidgetProvider.PREF_START_CLOCK,
                            intent.getIntExtra(ClockService.EXTRA_APPWIDGET_ID, -1));
                }
                else if (ACTION_OPEN_WEEKDAY.equals(intent.getAction()))
                {
                    openApp(ClockWidgetProvider.PREF_START_WEEKDAY,
                            intent.getIntExtra(ClockService.EXTRA_APPWIDGET_ID, -1));
                }
                else if (ACTION_OPEN_DATE.equals(intent.getAction()))
                {
                    openApp(ClockWidgetProvider.PREF_START_DATE,
                            intent.getIntExtra(ClockService.EXTRA_APPWIDGET_ID, -1));
                }
                else
                {
                    // Any action other than the four above reaches the general update path.
                    handleUpdateWidgets(intent);                    
                }
            }
            else
            {
                // A null intent comes from the system recreating the sticky service after it was
                // killed; all widgets are reloaded then.
                handleUpdateWidgets(intent);  
            }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, and the system
        // then delivers the null intent handled above.
        return START_STICKY;
    }

    private void manageRestartServiceHandler()
    {
        // The first call creates the handler and later calls only re-arm it, so each service
        // instance has one handler.
        if (restartServiceHandler == null)
        {       
            restartServiceHandler = new RestartServiceHandler(this);
            restartServiceHandler.ensureServiceStaysRunning();
            
            Log.v(TAG, "***** Service ***** - manageRestartServiceHandler(): restart service handler created");
        }
        else
        {
            restartServiceHandler.ensureServiceStaysRunning();
            
            Log.v(TAG, "***** Service ***** - manageRestartServiceHandler(): restart service handler activated");
        }
    }
    
    @Override
    public void           onDestroy()
    {
        Log.v(TAG, "***** Service ***** - onDestroy(..)");
        
        try
        {
            // Stop the restart service; its pending message would set the alarm again.
            if (restartServiceHandler != null)
                restartServiceHandler.removeMessages(0);
            // This intent must equal the one in RestartServiceHandler (same component, since
            // extras do not count for equality) and use request code 0. getService then returns
            // the same PendingIntent, and cancel removes the pending restart alarm.
            Intent restartIntent = new Intent(this, ClockService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.cancel(pintent);
            
            // Ends the per-second tick chain, so no callback touches the clocks after the service
            // is gone.
            m_cHandler.removeCallbacks(this.m_cHandlerCallBacks);
            
            // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
            // never registered throws, and that exception is caught below.
            this.unregisterReceiver(this.mReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    @Override
    public IBinder        onBind(Intent cIntent)
    {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }
    
    /**
     * All received intents will be handled here except the remove widget and open app intents.
     * 
     * @param intent
     *            The received intent from onStartCommand().
     */
    private void          handleUpdateWidgets(final Intent intent)
    {
        // With a widget id extra, only that widget is re-read and redrawn; without it, every
        // widget id of the provider is.
        try
        {
            // One specific widget should be updated
            if (intent != null &&
                intent.hasExtra(EXTRA_APPWIDGET_ID))
            {
                final int appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, -1);                
                // Reading settings first puts a freshly configured widget into clocks before the
                // redraw below looks it up.
                addWidget(appWidgetId);
                
                // Missing size extras default to -1, which updateWidget treats as "keep the
                // current dimensions".
                int width = intent.getIntExtra(EXTRA_APPWIDGET_WIDTH, -1),
                    height = intent.getIntExtra(EXTRA_APPWIDGET_HEIGHT, -1);
                
                // showSeconds -1 keeps the seconds style from settings, and true is passed on to
                // updateTime as the force flag.
                updateWidget(appWidgetId, width, height, -1, true);
            }
            // All widgets should be updated
            else
            {
                // Re-reading all settings before the forced redraw applies any settings saved
                // since the last read.
                addWidgets();
                updateWidgets(true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Adds all widgets and creates the clock for every widget
     */
    private void          addWidgets()
    {
        try
        {
            // Get all ids for widget
            final int[] appWidgetIds = ClockWidgetProvider.getAppWidgetIds(this);
            
            // add all widgets once again so their settings are read again
            for (int appWidgetId : appWidgetIds)
            {               
                // Existing clocks are kept and only have their styles overwritten, so no
                // ClockWidget is recreated here.
                addWidget(appWidgetId);
            }  
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Adds a new widget by the passed app widget id.
     */
    private void          addWidget(int appWidgetId)
    {
        Log.v(TAG, "addWidget(" + appWidgetId + ")");
        
        try
        {   
            // At first read from shared preferences
            SharedPreferences settings = getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES,
                                                                                      Context.MODE_PRIVATE);
            
            // not configured we don't initialize every widget
            boolean config = settings.getBoolean(ClockWidgetProvider.CONFIGURED_PREFERENCE + appWidgetId, false);
            
            // An unconfigured widget (flag false or missing) gets no clock; a later call, made
            // after the flag is set, adds it.
            if (config)
            {
                ClockWidget clock = null;
                
                // Crate a new clock handler
                if (!this.clocks.containsKey(appWidgetId))
                {                
                    // The first sighting of an id creates its clock; later calls reuse it, so its
                    // state survives a settings reload.
                    clock = new ClockWidget(this, appWidgetId);
    
                    this.clocks.put(appWidgetId, clock);
                }
                else
                {
                    clock = this.clocks.get(appWidgetId);
                }
                
                // Every key is the preference name followed by the widget id, e.g. PREF_STYLE + 7
                // for widget 7, so each widget keeps separate settings.
                int style = settings.getInt(ClockWidgetProvider.PREF_STYLE + appWidgetId, ClockBitmap.STYLE_LIGHT);
                clock.getClockBitmap().setStyle(style);
                               
                /*
                 * opacity
                 */
                float opacity = settings.getInt(ClockWidgetProvider.PREF_OPACITY + appWidgetId, 70) / 100.0f;
                // Opacity is stored as a whole percentage, so the default 70 becomes 0.7f before
                // it reaches the bitmap.
                clock.getClockBitmap().setOpacity(opacity);
                
                /*
                 * hours
                 */
                int styleHours = settings.getInt(ClockWidgetProvider.PREF_STYLE_HOURS + appWidgetId, ClockBitmap.DISPLAY_STYLE_DIGITS);
                clock.getClockBitmap().setStyleHours(styleHours);
                
                int colourHours = settings.getInt(ClockWidgetProvider.PREF_COLOUR_HOURS + appWidgetId, Color.WHITE);
                clock.getClockBitmap().setColourHours(colourHours); 
                
                /*
                 * minutes
                 */
                int styleMinutes = settings.getInt(ClockWidgetProvider.PREF_STYLE_MINUTES + appWidgetId, ClockBitmap.DISPLAY_STYLE_CIRCLE);
                clock.getClockBitmap().setStyleMinutes(styleMinutes);
                
                int colourMinutes = settings.getInt(ClockWidgetProvider.PREF_COLOUR_MINUTES + appWidgetId, Color.WHITE);
                clock.getClockBitmap().setColourMinutes(colourMinutes);   
                
                /*
                 * Minute marks
                 */               
                int styleMinuteMarks = settings.getInt(ClockWidgetProvider.PREF_STYLE_MINUTE_MARKS + appWidgetId, ClockBitmap.DISPLAY_STYLE_HIDE);
                clock.getClockBitmap().setStyleMarks(styleMinuteMarks); 
                
                /*
                 * seconds
                 */
                int styleSeconds = settings.getInt(ClockWidgetProvider.PREF_STYLE_SECONDS + appWidgetId , ClockBitmap.DISPLAY_STYLE_HIDE);
                clock.getClockBitmap().setStyleSeconds(styleSeconds);
                
                int colourSeconds = settings.getInt(ClockWidgetProvider.PREF_COLOUR_SECONDS + appWidgetId, -11766081);
                clock.getClockBitmap().setColourSeconds(colourSeconds);
                                
                /*
                 * Background ring
                 */
                int styleBackgroundRing = settings.getInt(ClockWidgetProvider.PREF_STYLE_BACKGROUND_RING + appWidgetId, ClockBitmap.DISPLAY_STYLE_SHOW);
                clock.getClockBitmap().setStyleBackgroundRing(styleBackgroundRing);
                
                int colourBackgroundRing = settings.getInt(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_RING + appWidgetId, Color.WHITE);
                clock.getClockBitmap().setColourBackgroundRing(colourBackgroundRing);

                // Ring opacity uses the same percent scale, so the default 35 gives 0.35f.
                float opacityBackgroundRing = settings.getInt(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_RING + appWidgetId, 35) / 100.0f;
                clock.getClockBitmap().setOpacityBackgroundRing(opacityBackgroundRing);
                
                /*
                 * Background circle
                 */
                int styleBackground = settings.getInt(ClockWidgetProvider.PREF_STYLE_BACKGROUND_CIRCLE + appWidgetId, ClockBitmap.DISPLAY_STYLE_HIDE);
                clock.getClockBitmap().setStyleBackgroundCircle(styleBackground);
                
                int colourBackground = settings.getInt(ClockWidgetProvider.PREF_COLOUR_BACKGROUND_CIRCLE + appWidgetId, -8947849);
                clock.getClockBitmap().setColourBackgroundCircle(colourBackground);

                float opacityBackground = settings.getInt(ClockWidgetProvider.PREF_OPACITY_BACKGROUND_CIRCLE + appWidgetId, 70) / 100.0f;
                clock.getClockBitmap().setOpacityBackgroundCircle(opacityBackground);
                
            	/*
            	 * date text
            	 */
            	int styleDate = settings.getInt(ClockWidgetProvider.PREF_STYLE_DATE + appWidgetId, ClockBitmap.DISPLAY_STYLE_HIDE);
            	clock.getClockBitmap().setStyleDate(styleDate);
            		
            	int colour = settings.getInt(ClockWidgetProvider.PREF_COLOUR_DATE + appWidgetId, Color.WHITE);
            	clock.getClockBitmap().setColourDate(colour);
            	
            	int align = settings.getInt(ClockWidgetProvider.PREF_ALIGN_DATE + appWidgetId, ClockBitmap.ALIGN_OUTER);
            	clock.getClockBitmap().setAlignDate(align);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    private void          updateWidgets(final boolean bForceUpdate)
    {
        // A null id array means all of this provider's widgets.
        updateWidgets(null, bForceUpdate);
    }
    
    private void          updateWidgets(int[] appWidgetIds, final boolean bForceUpdate)
    {
        try
        {
            // If no app widget ids passed we will use all widget ids of this application
            if (appWidgetIds == null)
            {
                // Ids come from the provider, not from clocks, so ids without a clock are passed
                // on and ignored by updateWidget.
                appWidgetIds = ClockWidgetProvider.getAppWidgetIds(this);
            }
            
            // update every widget
            for (int appWidgetId : appWidgetIds)
            {           
                // Sizes of -1 keep each clock's current dimensions, and showSeconds -1 keeps its
                // seconds style.
                updateWidget(appWidgetId, -1, -1, -1, bForceUpdate);
            }      
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Update the clock for the passed widget id..
     * 
     * @param appWidgetId The app widget id of the widget.
     * @param bShowSecond Say if the second hand should be drawn.
     */
    private void          updateWidget(int appWidgetId, int width, int height, boolean bShowSecond)    {
    	// Maps the flag onto the int form, true to 1 (dot) and false to 0 (hide), and never forces
    	// the redraw.
    	if (bShowSecond == true)
    		updateWidget(appWidgetId, width, height, 1, false);
    	else
    		updateWidget(appWidgetId, width, height, 0, false);
    }
    
    /**
     * Update the clock for the passed widget id..
     * 
     * @param appWidgetId The app widget id of the widget.
     * @param showSeconds Say if the second hand should be drawn. -1 will not change it.
     */
    private void          updateWidget(int appWidgetId, int width, int height, int showSeconds, boolean bForceUpdate)
    {
        try
        {
            // find the clock
            ClockWidget clock = this.clocks.get(appWidgetId);
            if (clock != null)
            {                
            	// 1 sets the seconds dot and 0 hides the seconds, overriding what was read from
            	// preferences until the next addWidget.
            	if (showSeconds > -1)
            	{
            		if (showSeconds == 1)
            			this.clocks.get(appWidgetId).getClockBitmap().setStyleSeconds(ClockBitmap.DISPLAY_STYLE_DOT);
            		else
            			this.clocks.get(appWidgetId).getClockBitmap().setStyleSeconds(ClockBitmap.DISPLAY_STYLE_HIDE);
            	}
            	
                // A size is applied only when both values are positive, so the -1 from a missing
                // extra leaves the clock's dimensions as they were.
                if (width > 0 && height > 0)
                {
                	clock.setDimensionsDip(width, height);
                }
                
                // calculate the current time
                clock.updateTime(bForceUpdate);
            }    
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Removes a widget from the internal list.
     * 
     * @param appWidgetId The app widget id of the widget.
     */
    private void          removeWidget(int appWidgetId)
    {
        try
        {
            // find the clock
        	ClockWidget clock = this.clocks.get(appWidgetId);
            if (clock != null)
            {
                // clock.remove() runs before the map entry is dropped; after that, later ticks and
                // updates skip this id.
                clock.remove();
                
                this.clocks.remove(appWidgetId);
            }           
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Starts an application defined in the widget configuration.
     * 
     * @param appId One of the following ids must be passed:
     *            {@link ClockWidgetProvider#PREF_START_CLOCK},
     *            {@link ClockWidgetProvider#PREF_START_WEEKDAY}, or
     *            {@link ClockWidgetProvider#PREF_START_DATE}.
     * @param appWidgetId The app widget id of the widget.
     */
    private void          openApp(String appId, int appWidgetId)
    {
        try
        {   
            // At first read from shared preferences
            SharedPreferences settings = getApplicationContext().getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES,
                                                                                      Context.MODE_PRIVATE);
            // The key is the start preference prefix plus the widget id, and the stored value is a
            // flattened ComponentName with package and class separated by a slash.
            String strComponentName = settings.getString(appId + appWidgetId, "");
            
            // unflatten the component name
            ComponentName componentName = ComponentName.unflattenFromString(strComponentName);
            
            // When nothing usable is stored, unflattenFromString returns null and the tap does
            // nothing.
            if (componentName != null)
            {
                Intent startAppIntent = new Intent(Intent.ACTION_MAIN);
                startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startAppIntent.setComponent(componentName);
                // NEW_TASK is required to start an activity from a Service context. The other
                // flags make the start act like a launcher tap, bringing an existing task forward.
                startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                
                try
                {
                    startActivity(startAppIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Shown when the stored component no longer resolves, e.g. because the chosen
                    // app was uninstalled.
                    Toast.makeText(getApplicationContext(), R.string.start_app_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    private void          runTimer()
    {
        // The delay aligns ticks to whole seconds: at 10:15:30.250 the millisecond field is 250,
        // so the next tick fires 750 ms later at 10:15:31.000.
        try
        {
            // Calculate the delay
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            
            // Add a message to the message queue
            m_cHandler.postDelayed(m_cHandlerCallBacks, 1000 - c.get(Calendar.MILLISECOND));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.handleException(ex);
        }
    }
    
    /**
     * Keep-alive for Android 4.4 and later: a message repeated every 5 seconds while the screen is
     * on keeps pushing a 10-second alarm forward, so the alarm fires and restarts the service only
     * if the message chain stops. Below KitKat, ensureServiceStaysRunning schedules nothing and
     * only START_STICKY applies.
     */
    private class RestartServiceHandler extends Handler {
        final int      restartAlarmInterval, resetAlarmTimer;
        final AlarmManager alarmMgr;
        Intent         restartIntent;
    
        public RestartServiceHandler(Context cx) {
            restartAlarmInterval = 1000 * 10; // 10 seconds restart interval
            resetAlarmTimer = 1000 * 5; // check every 5 seconds to reset the
                                        // timer
            alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            try {
                // The extra marks alarm-started intents. onStartCommand does not read it, so such
                // an intent goes through handleUpdateWidgets and reloads every widget.
                this.restartIntent = new Intent(cx, ClockService.class);
                this.restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
                
            } catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorReporter.handleException(ex);
            }
        }
    
        public void handleMessage(Message msg) {
            Log.v(TAG, "***** Service ***** - restartServiceHandler.handleMessage(..)");
            
            try
            {
                // Request code 0 and an intent equal to the previous one give back the same
                // PendingIntent, so set replaces the earlier alarm instead of adding another.
                PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                
                // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the
                // device, so a restart that falls due while asleep is delivered on the next wake.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + restartAlarmInterval, pintent);
                removeMessages(0); // cancel current msg queue
    
                // The next re-arm is queued only with the screen on. With the screen off, the last
                // alarm fires 10 seconds later, and the restarted onStartCommand re-arms it once
                // more through manageRestartServiceHandler.
                if(((PowerManager) ClockService.this.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                    sendEmptyMessageDelayed(0, resetAlarmTimer);
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorReporter.handleException(ex);
            }            
        }
    
        public void ensureServiceStaysRunning()
        {
            Log.v(TAG, "***** Service ***** - ensureServiceStaysRunning()");
            
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // Clearing first keeps a single message chain, even though this is called
                    // repeatedly from onCreate, onStartCommand and screen-on.
                    removeMessages(0); // cancel alarm messages
                    sendEmptyMessageDelayed(0, 0);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorReporter.handleException(ex);
            }
        }
    }
    
    private class ScreenReceiver extends BroadcastReceiver
    {   
        @Override
        public void onReceive(Context context, Intent intent)
        {  
            try
            {
                // Any action other than screen off (screen on, or a time, date, zone or locale
                // change) redraws every widget with force.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) == true)
                {
                    Log.v(TAG, "***** Service ***** - ScreenReceiver.onReceive(..): SCREEN OFF");
                    
                    // Stopping ticks with the screen off skips redraws nobody can see; the
                    // keep-alive handler also stops re-posting while the screen is off.
                    m_cHandler.removeCallbacks(ClockService.this.m_cHandlerCallBacks);
                }
                else
                {
                    Log.v(TAG, "***** Service ***** - ScreenReceiver.onReceive(..): SCREEN ON");
                       
                    manageRestartServiceHandler();
                    
                    updateWidgets(true);
                    
                    // Only screen on restarts the ticks. The other broadcasts can arrive while the
                    // chain already runs, and posting the runnable again would queue a second
                    // self-rescheduling copy.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                   		runTimer();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorReporter.handleException(ex);
            }
        }
    }
}
