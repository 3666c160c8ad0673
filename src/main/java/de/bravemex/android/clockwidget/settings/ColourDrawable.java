/*
 * Draws a colour swatch: a filled rectangle with a thin border, 72 by 36 dp unless its bounds are
 * set otherwise. Every colour passed in through a constructor or a setter has its alpha byte
 * forced to fully opaque by OR-ing 0xff000000, so 0xF44336 becomes 0xFFF44336. Alpha and colour
 * filters are applied to the fill and border paints together.
 */
package de.bravemex.android.clockwidget.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ColourDrawable extends Drawable {
    Paint paintFill = new Paint();
    Paint paintBorder = new Paint();
    Context context;

    public ColourDrawable(Context context) {
        this.context = context;
        // With no colour given, the swatch is filled light grey.
        init(0xffeeeeee);
    }

    public ColourDrawable(Context context, int color) {
        this.context = context;
        init(0xff000000 | color);
    }

    private void init(int color) {
        paintFill.setColor(color);
        paintBorder.setColor(0xffdddddd);
        paintBorder.setAntiAlias(true);
        paintBorder.setStyle(Paint.Style.STROKE);
        // The border is one dp wide, so it scales with screen density.
        paintBorder.setStrokeWidth(dpToPx(context, 1));
    }

    @Override
    public int getIntrinsicHeight() {
        return dpToPx(context, 36);
    }

    @Override
    public int getIntrinsicWidth() {
        return dpToPx(context, 72);
    }

    public void setColour(int clr) {
        paintFill.setColor(0xff000000 | clr);
        invalidateSelf();
    }

    public void setBorderColour(int clr) {
        paintBorder.setColor(0xff000000 | clr);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        float pw = paintBorder.getStrokeWidth();
        // The fill and the border share one rectangle. Its left and top edges start half a stroke
        // width in, so the outer half of the stroke at those edges stays inside the bounds.
        canvas.drawRect(new RectF(pw / 2, pw / 2, width - pw, height - pw), paintFill);
        canvas.drawRect(new RectF(pw / 2, pw / 2, width - pw, height - pw), paintBorder);
    }

    @Override
    public void setAlpha(int alpha) {
        paintFill.setAlpha(alpha);
        paintBorder.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paintFill.setColorFilter(cf);
        paintBorder.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports translucent because setAlpha can lower the paints' alpha below opaque.
        return PixelFormat.TRANSLUCENT;
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole pixel. For example, 36 dp at density 2.0 gives 72 px, and 1
        // dp at density 1.5 gives 2 px.
        return Math.round(dp * density);
    }
}
