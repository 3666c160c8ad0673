package de.bravemex.android.clockwidget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
