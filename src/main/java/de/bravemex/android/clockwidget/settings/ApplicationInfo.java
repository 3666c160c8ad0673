package de.bravemex.android.clockwidget.settings;

import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;

import java.text.Collator;

/**
 * Represents a launchable application. An application is made of a name (its label), an icon, but also a component,
 * which holds the package name of the application, and the class name of the activity that will be started.
 */
public class ApplicationInfo implements Comparable {
    static final Collator collator = Collator.getInstance();

    static {
        // PRIMARY strength makes letters that differ only in case or accent compare equal.
        collator.setStrength(Collator.PRIMARY);
    }

	/**
     * The application name.
     */
    String title;

    /**
     * The component of the activity that starts the application.
     */
    ComponentName componentName;

    /**
     * A bitmap storing the application icon.
     */
    BitmapDrawable icon;
    
    /**
     * A bitmap storing the application icon in a small size.
     */
    BitmapDrawable tile;

    boolean filtered;

    /**
     * Sets the component name of the application.
     */
    final void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationInfo)) {
            return false;
        }
        final ApplicationInfo applicationInfo = (ApplicationInfo) o;
        // Throws if title or componentName is null on either side.
        return title.equals(applicationInfo.title) && componentName.equals(applicationInfo.componentName);
    }

    public int compareTo(Object another) {
        if (this == another) {
			return 0;
		}
        if (!(another instanceof ApplicationInfo)) {
            throw new ClassCastException("Cannot compare " + another.getClass() + " with ApplicationInfo");
        }
        final ApplicationInfo anotherApplicationInfo = (ApplicationInfo) another;
        // Throws if either title is null.
        return collator.compare(title, anotherApplicationInfo.title);
    }

    @Override
    public int hashCode() {
    	int result;
    	if (title != null) {
    		result = title.hashCode();
    	} else {
    		result = 0;
    	}
    	// Hashes only the class name, which is coarser than equals but still agrees with it.
    	// componentName must not be null.
    	String shortComponentName = componentName.getClassName();
    	if (shortComponentName != null) {
    		result = 31 * result + shortComponentName.hashCode();
    	} else {
    		result = 31 * result;
    	}
        return result;
    }

    /**
     * The icons get new drawables over the same bitmaps; the bitmaps themselves are not copied.
     */
    public ApplicationInfo clone() {
    	ApplicationInfo result = new ApplicationInfo();
    	result.title = this.title;
    	result.componentName = (ComponentName)this.componentName.clone();
    	if (this.icon != null) {
    		result.icon = new BitmapDrawable(this.icon.getBitmap());
    	}
    	if (this.tile != null) {
    		result.tile = new BitmapDrawable(this.tile.getBitmap());
    	}
    	return result;
    }
}
