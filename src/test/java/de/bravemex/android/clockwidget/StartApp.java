/*
 * Walks a widget through its first use and saves pictures of it. It places and resizes a widget,
 * and opens ActivitySettings with the configure intent a launcher sends. It waits for the settings
 * screen to settle, draws it to settings.png, and confirms leaving through the back-press dialog.
 * After a further second it lays out the widget's view at the clock bitmap's size and draws it to
 * widget.png.
 */
package de.bravemex.android.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bravemex.android.clockwidget.settings.ActivitySettings;

/**
 * Starts the app in its host, Robolectric, as a launcher places a widget, and writes what a user
 * sees to target/settings.png and target/widget.png. Not a test: `mvn -B test -Dtest=StartApp`
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The view must already have a nonzero size, since createBitmap rejects a width or height of
     * 0. The background is painted first, so any area the view leaves transparent comes out in
     * that colour. The target directory must exist, or FileOutputStream throws.
     */
    private static File write(View view, int background, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Launcher launcher = new Launcher();
        int appWidgetId = launcher.placeWidget();
        // Reports a minimum of 250x110 and a maximum of 320x180, as a launcher does after placing
        // the widget.
        launcher.resize(appWidgetId, 250, 110, 320, 180);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(launcher.app, ActivitySettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, configure).setup().get();
        // Waits at most 250 × 20 ms = 5 s for the start_clock_progress view to stop being visible.
        // The real sleep gives work on other threads time to finish, and idle runs whatever it
        // posted to the main looper.
        for (int i = 0; i < 250 && settings.findViewById(R.id.start_clock_progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File settingsPicture = write(settings.getWindow().getDecorView(), 0xffffffff, "settings.png");

        settings.onBackPressed();
        // Confirms the dialog that the back press opens, by clicking its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.runServices();
        // The settings' result is delivered first. Then one second passes, so any tick due in it
        // has run before the widget is drawn.
        launcher.wait(Duration.ofSeconds(1));

        View widget = launcher.widgetView(appWidgetId);
        Bitmap clock = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.content)).getDrawable()).getBitmap();
        // The view built from the widget's RemoteViews is in no window, so it has no size until it
        // is measured and laid out here at the clock bitmap's size.
        widget.measure(View.MeasureSpec.makeMeasureSpec(clock.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(clock.getHeight(), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, clock.getWidth(), clock.getHeight());
        File widgetPicture = write(widget, 0xff303030, "widget.png");

        System.out.println("Widget id: " + appWidgetId);
        System.out.println("Settings screen: " + settingsPicture.getAbsolutePath());
        System.out.println("Widget: " + widgetPicture.getAbsolutePath());
    }
}
