package de.bravemex.android.clockwidget;

import org.acra.ACRA;

/**
 * Robolectric's application in place of ClockApplication: the same start, with ACRA's form URI
 * pointed at a closed port of this machine, so that no report leaves it; a test that receives
 * reports points it at its own receiver.
 */
public class TestClockApplication extends ClockApplication {
    @Override
    public void onCreate() {
        // ACRA is set up in super.onCreate, so the form URI can be replaced only after it.
        super.onCreate();
        ACRA.getConfig().setFormUri("http://127.0.0.1:9/");
    }
}
