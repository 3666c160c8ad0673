package de.bravemex.android.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the launcher's and the system's part that Robolectric leaves out: places widgets, sends the
 * widget broadcasts that the system sends, and runs the services that the app starts as one
 * ClockService, the way Android keeps one instance of a started service.
 */
public class Launcher {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager shadowManager = shadowOf(manager);
    private final ComponentName provider = new ComponentName(app, ClockWidgetProvider.class);
    /**
     * Null while no service is running; every start goes to this one instance until it is stopped.
     */
    private ServiceController<ClockService> service;

    /** Binds a new widget id to ClockWidgetProvider with its provider info, as a launcher does. */
    public int placeWidget() throws Exception {
        // The widget gets provider info with the minimum size from resources, as a launcher reads
        // it from the installed provider.
        int appWidgetId = shadowManager.createWidget(ClockWidgetProvider.class, R.layout.widget_layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.providerInfo = app.getPackageManager().getReceiverInfo(provider, 0);
        info.minWidth = app.getResources().getDimensionPixelSize(R.dimen.widget_min_width);
        info.minHeight = app.getResources().getDimensionPixelSize(R.dimen.widget_min_height);
        info.initialLayout = R.layout.widget_layout;
        shadowManager.putWidgetInfo(appWidgetId, info);
        // Placing a widget can start the service, which runs here before the id is handed out.
        runServices();
        return appWidgetId;
    }

    /** Installs a launchable activity with the given label. */
    public void install(ComponentName activity, String label) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The label is what app lists show for this activity.
        packages.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(activity, launcher);
    }

    /** The view that the widget's last RemoteViews made, null while nothing was pushed to it. */
    public View widgetView(int appWidgetId) {
        return shadowManager.getViewFor(appWidgetId);
    }

    /** Reports the widget's size in dip, as a launcher does after laying it out. */
    public void resize(int appWidgetId, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        // The options are stored first, so that a provider reading them from the manager instead
        // of the extra finds the new size.
        manager.updateAppWidgetOptions(appWidgetId, options);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /** Removes the widget as a launcher does; the system's part is SystemAppWidgetHost's. */
    public void deleteWidget(int appWidgetId) {
        // SystemAppWidgetHost shadows this call and sends the provider its deleted and disabled
        // broadcasts.
        new AppWidgetHost(app, 1).deleteAppWidgetId(appWidgetId);
        runServices();
    }

    /** Sends a broadcast and runs what it starts. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        runServices();
    }

    /** Lets the given time pass on the main looper, then runs the services started meanwhile. */
    public void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        runServices();
    }

    public boolean serviceRunning() {
        return service != null;
    }

    /** Delivers the broadcasts, service starts and stops that are pending, until none is left. */
    public void runServices() {
        // Idling first delivers broadcasts already sent, which queue the service starts handled
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // A later start goes to the running instance, as Android delivers onStartCommand
                // to a started service.
                if (service == null) {
                    service = Robolectric.buildService(ClockService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
            } else if (shadowOf(app).getNextStoppedService() != null) {
                if (service != null) {
                    service.destroy();
                    service = null;
                }
            } else {
                return;
            }
            // A start or stop can post more work or start more services, so the loop runs until
            // both queues are empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
