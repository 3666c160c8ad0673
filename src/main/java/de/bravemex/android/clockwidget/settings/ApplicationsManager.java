package de.bravemex.android.clockwidget.settings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Loads launcher activities in the background and keeps two sorted lists from them, with clock and
 * calendar matches moved to the top.
 */
public class ApplicationsManager {
    /**
     * Stores all launchable applications, keyed by their flattened component name.
     */
    private final TreeMap<String, ApplicationInfo> mApps = new TreeMap<String, ApplicationInfo>();
    /**
     * Filled while the lock is held and read only through the synchronized copy getters.
     */
    private List<ApplicationInfo> clockApps = new ArrayList<ApplicationInfo>();
    private List<ApplicationInfo> calendarApps = new ArrayList<ApplicationInfo>();
    private BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	private Context context;
    private ActivitySettings receiver;

	public ApplicationsManager(final ActivitySettings activity) {
		this.receiver = activity;
		this.context = activity;

		// The loading of the applications include resource loading, which we preferrably do in a
		// separate thread which executes concurrently to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // Runs on a worker thread, so notifyAppsLoaded is also called off the UI thread.
                loadAllApplications();
            }
        }).start();
	}
    /**
     * Synchronized so package broadcasts cannot rebuild the lists while a load or a copy is
     * running.
     */
    private synchronized void loadAllApplications() {
        
		PackageManager manager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        updateApplications(manager, apps);
        
		System.gc();

		// Notify the receiver (probably an activity) that the applications list is loaded 
		this.receiver.notifyAppsLoaded();
    }

    /**
     * Adds all given applications and rebuilds the clock and calendar lists.
     */
    private void updateApplications(PackageManager manager, List<ResolveInfo> apps) {
        if (apps != null) {
            // A reload starts empty, so apps that were uninstalled since drop out.
            mApps.clear();
            Iterator<ResolveInfo> i = apps.iterator();
            while (i.hasNext()) {
                updateApplication(manager, i.next());
            }
            updateLists();
        }
    }

    private void updateApplication(PackageManager manager, ResolveInfo info) {
    	ApplicationInfo application = new ApplicationInfo();
        ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        application.title = info.loadLabel(manager).toString();
        application.setComponentName(componentName);
        // Entries are keyed by flattened component.
        mApps.put(componentName.flattenToString(), application);
        Log.i("ApplicationsManager", "##### Component: '" + componentName.flattenToString() + "'");
        Log.d("ApplicationsManager", "###   Title:     '" + application.title + "'");
        Log.d("ApplicationsManager", "###   ClassName: '" + componentName.getClassName() + "'");
    }

    private void updateLists() {
    	clockApps.clear();
    	calendarApps.clear();
        // Every app is added once, so matching apps appear twice: once at the top and once in
        // sorted order.
        for (String componentName : mApps.keySet()) {
    		clockApps.add(mApps.get(componentName));
    		calendarApps.add(mApps.get(componentName));
        } 
        Collections.sort(clockApps);
        Collections.sort(calendarApps);
        // Clock and calendar apps are additionally put at the top of their lists
    	for (String componentName : mApps.keySet()) {
    		// Matches the lowercase words only, on the package and class string; any component
    		// name containing "widget" is excluded.
    		if (componentName.contains("clock") && !componentName.contains("widget")) {
    			// Inserting at index 0 puts the matches in reverse key order at the top.
    			clockApps.add(0, mApps.get(componentName));
    		}
    		if (componentName.contains("calendar") && !componentName.contains("widget")) {
    			calendarApps.add(0, mApps.get(componentName));
    		}
    	}
    }
    /**
     * Registers a package intent receiver to react to added, removed or changed applications.
     */
    public void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Every register call must be paired with unregisterIntentReceivers, and only once, or
        // unregistering throws.
        context.registerReceiver(mApplicationsReceiver, filter);
    }
    public void unregisterIntentReceivers() {
        context.unregisterReceiver(mApplicationsReceiver);
        System.err.println("##### Receiver unregistered");
    }

    /**
     * Call this from the parent activity to get the launchable application based on its class name.
     */
    public ApplicationInfo getApplicationInfo(String shortComponentName) {
    	ApplicationInfo result = null;
    	// Reads the map without the lock, so it can overlap a reload.
    	for (ApplicationInfo appInfo : mApps.values()) {
    		if (appInfo.componentName.getClassName().toLowerCase().equals(shortComponentName.toLowerCase())) {
    			result = appInfo;
    		}
    	}
    	if (result != null) {
    		// As we return only a copy we can ensure, that the original data objects aren't altered    		
    		result = result.clone();
    	}
    	return result;
    }

    /**
     * Returns a copy of the list of clock apps known by this ApplicationsManager.
     */
    synchronized public List<ApplicationInfo> getClockApps() {
        return new ArrayList<ApplicationInfo>(clockApps);
    }
    /**
     * Returns a copy of the list of calendar apps known by this ApplicationsManager.
     */
    synchronized public List<ApplicationInfo> getCalendarApps() {
        return new ArrayList<ApplicationInfo>(calendarApps);
    }

    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the whole reload blocks it.
            loadAllApplications();
        }
    }
}
