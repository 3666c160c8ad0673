/*
 * Shows a live preview of the clock drawn over the device wallpaper. The wallpaper is fetched once
 * at construction and may be missing. Whenever the view's size changes, the ClockBitmap is resized
 * to the space inside the padding and redrawn. onDraw then paints the wallpaper centred, or a grey
 * fill, and places the clock bitmap at the padding offset. Callers reach the bitmap through
 * getClockBitmap to change its settings.
 */
package de.bravemex.android.clockwidget.settings;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.bravemex.android.clockwidget.ClockBitmap;

public class PreviewView extends View {
    ClockBitmap clockBitmap = new ClockBitmap();
    Drawable background;

    public PreviewView(Context context) {
        super(context);
        init(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("MissingPermission")
    private void init(Context context){
        try {
            // If reading the wallpaper throws SecurityException, the error is logged and
            // background stays null. onDraw then falls back to a plain grey fill.
            background = WallpaperManager.getInstance(context).getFastDrawable();
        } catch (SecurityException e){
            Log.e("oncaClockWidget.PreviewView", "Could not retrieve wallpaper", e);
        }
    }

    public ClockBitmap getClockBitmap() {
        return clockBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap gets only the area inside the padding, and onDraw places it at that same
        // offset. For example, a 400-px-wide view with 20 px padding on each side gives a
        // 360-px-wide bitmap.
        int widthBitmap = w - getPaddingLeft() - getPaddingRight();
        int heightBitmap = h - getPaddingTop() - getPaddingBottom();
        clockBitmap.setSize(widthBitmap, heightBitmap);
        // The size must be set before update, so the clock is redrawn at the new dimensions.
        clockBitmap.update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if( background != null) {
            int dstWidth = canvas.getWidth();
            int dstHeight = canvas.getHeight();
            int srcWidth = background.getIntrinsicWidth();
            int srcHeight = background.getIntrinsicHeight();
            // Half the size difference between wallpaper and canvas. For example, a 1440-px-wide
            // wallpaper on a 1080-px-wide canvas gives newX = 180, so the bounds run from -180 to
            // 1260. A smaller wallpaper gives a negative offset and is shifted right instead.
            int newX = (srcWidth - dstWidth) / 2;
            int newY = (srcHeight - dstHeight) / 2;
            // Shifting the wallpaper by that half, at its own size, centres it on the canvas.
            Rect newBounds = new Rect(-newX, -newY, srcWidth - newX, srcHeight - newY);
            background.setBounds(newBounds);
            background.draw(canvas);
        } else
            canvas.drawColor(0xff7f7f7f);
        canvas.drawBitmap(clockBitmap.getBitmap(), getPaddingLeft(), getPaddingTop(), null);
    }
}
