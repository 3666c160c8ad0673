/*
 * Sets up crash reporting for the application. The annotation makes ACRA send reports by HTTP POST
 * with only the listed fields and show the R.string.toast_crash toast, and onCreate hands the
 * application to ErrorReporter.init.
 */
package de.bravemex.android.clockwidget;

import android.app.Application;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
	    formKey = "",
	    formUri = "http://203.0.113.10/clock-widget/error-reporting2/",
	    httpMethod = HttpSender.Method.POST,
	    mode = ReportingInteractionMode.TOAST,
	    resToastText = R.string.toast_crash,
	    customReportContent = { ReportField.REPORT_ID,
	    						ReportField.PACKAGE_NAME,
	    						ReportField.APP_VERSION_NAME,
	    						ReportField.APP_VERSION_CODE,
	    						ReportField.STACK_TRACE,
	    						ReportField.USER_CRASH_DATE,
	    						ReportField.ANDROID_VERSION,
	    						ReportField.BRAND,
	    						ReportField.PHONE_MODEL,
	    						ReportField.PRODUCT,
	    						ReportField.DISPLAY,
	    						ReportField.BUILD,
	    						ReportField.CUSTOM_DATA })
public class ClockApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate, so the application context exists; the service below
        // later passes every caught exception to ErrorReporter.handleException.
        ErrorReporter.init(this);
    }
}
