/*
 * Stand-in for HoloColorPicker's ColorPicker: Maven Central serves HoloColorPicker only up to
 * 1.5, whose ColorPicker lacks setShowNewCenterColor(boolean). Written for this project from its
 * callers: a hue wheel whose touch sets the hue, a centre circle with the new (and old) colour,
 * and a saturation and a value bar that it drives.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final float[] hsv = { 0f, 1f, 1f };
	/** The colour last set or picked, returned as it is by getColor. */
	private int color = Color.RED;
	private int oldCenterColor = Color.RED;
	private int newCenterColor = Color.RED;
	private boolean hasOldCenterColor = false;
	private boolean showOldCenterColor = true;
	private boolean showNewCenterColor = true;
	private boolean touchAnywhere = false;
	private OnColorChangedListener listener;
	private SaturationBar saturationBar;
	private ValueBar valueBar;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * attrs only reach View. Wheel, centre and pointer sizes given as layout attributes are
	 * ignored here, while HoloColorPicker's ColorPicker reads them.
	 */
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowOldCenterColor(boolean show) {
		showOldCenterColor = show;
		invalidate();
	}

	public void setShowNewCenterColor(boolean show) {
		showNewCenterColor = show;
		invalidate();
	}

	public void setTouchAnywhereOnColorWheelEnabled(boolean enabled) {
		touchAnywhere = enabled;
	}

	public void addSaturationBar(SaturationBar bar) {
		saturationBar = bar;
		bar.picker = this;
		bar.invalidate();
	}

	public void addValueBar(ValueBar bar) {
		valueBar = bar;
		bar.picker = this;
		bar.invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/** Moves the wheel and the bars to the colour and tells the listener. */
	public void setColor(int color) {
		Color.colorToHSV(color, hsv);
		if (!hasOldCenterColor) {
			oldCenterColor = color;
			hasOldCenterColor = true;
		}
		changed(color);
	}

	public void setNewCenterColor(int color) {
		newCenterColor = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	float[] getHsv() {
		return hsv;
	}

	/** Called by a bar: sets saturation (1) or value (2). */
	void setHsvComponent(int index, float fraction) {
		hsv[index] = fraction;
		changed(Color.HSVToColor(hsv));
	}

	private void changed(int color) {
		this.color = color;
		newCenterColor = color;
		if (saturationBar != null) {
			saturationBar.invalidate();
		}
		if (valueBar != null) {
			valueBar.invalidate();
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(color);
		}
	}

	private float outerRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, outer = outerRadius();
		float thickness = outer * 0.2f, ring = outer - thickness / 2f;
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { (i * 60) % 360, 1f, 1f });
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
		paint.setShader(new SweepGradient(cx, cy, hues, null));
		canvas.drawCircle(cx, cy, ring, paint);
		paint.setShader(null);

		double angle = Math.toRadians(hsv[0]);
		float px = cx + ring * (float) Math.cos(angle), py = cy + ring * (float) Math.sin(angle);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.HSVToColor(new float[] { hsv[0], 1f, 1f }));
		canvas.drawCircle(px, py, thickness * 0.4f, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness * 0.1f);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(px, py, thickness * 0.4f, paint);

		float centre = (outer - thickness) * 0.6f;
		RectF centreBounds = new RectF(cx - centre, cy - centre, cx + centre, cy + centre);
		paint.setStyle(Paint.Style.FILL);
		if (showNewCenterColor) {
			paint.setColor(newCenterColor);
			canvas.drawArc(centreBounds, showOldCenterColor ? 270 : 0, showOldCenterColor ? 180 : 360, true, paint);
		}
		if (showOldCenterColor) {
			paint.setColor(oldCenterColor);
			canvas.drawArc(centreBounds, 90, showNewCenterColor ? 180 : 360, true, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
			return super.onTouchEvent(event);
		}
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		float outer = outerRadius(), distance = (float) Math.hypot(dx, dy);
		boolean onWheel = touchAnywhere ? Math.abs(dx) <= outer && Math.abs(dy) <= outer
				: distance <= outer && distance >= outer * 0.8f;
		if (!onWheel) {
			return false;
		}
		hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
		changed(Color.HSVToColor(hsv));
		return true;
	}
}
