/*
 * When a test deletes a widget id, this shadow unbinds it and tells the provider. It removes the
 * id from the private widgetInfos map of Robolectric's AppWidgetManager shadow, so getAppWidgetIds
 * no longer lists it. It then sends APPWIDGET_DELETED for the id, and APPWIDGET_DISABLED as well
 * when no ClockWidgetProvider id is left. Both broadcasts go only to ClockWidgetProvider.
 */
package de.bravemex.android.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part of AppWidgetHost.deleteAppWidgetId, which Robolectric leaves out: the id is
 * unbound, and the provider gets APPWIDGET_DELETED, and APPWIDGET_DISABLED once none is left.
 * robolectric.properties names this shadow.
 */
@Implements(AppWidgetHost.class)
public class SystemAppWidgetHost extends ShadowAppWidgetHost {
    @Implementation
    protected void deleteAppWidgetId(int appWidgetId) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        // The removal must come before the count below, or deleting the last widget would still
        // count it and never send DISABLED.
        widgets.remove(appWidgetId);
        ComponentName provider = new ComponentName(app, ClockWidgetProvider.class);
        // The broadcast is only queued here. Launcher.deleteWidget runs runServices afterwards to
        // deliver it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        if (manager.getAppWidgetIds(provider).length == 0) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        }
    }
}
