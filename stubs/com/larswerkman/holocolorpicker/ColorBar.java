/*
 * Part of the stand-in for HoloColorPicker (see ColorPicker): a horizontal bar that shows and
 * sets one HSV component of its ColorPicker's colour.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

abstract class ColorBar extends View {
	/** 1 for saturation, 2 for value. */
	private final int component;
	ColorPicker picker;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * attrs only reach View. This stub reads no bar attributes such as thickness or orientation,
	 * which HoloColorPicker's bars read.
	 */
	ColorBar(Context context, AttributeSet attrs, int component) {
		super(context, attrs);
		this.component = component;
	}

	private int colourAt(float fraction) {
		float[] hsv = picker.getHsv().clone();
		hsv[component] = fraction;
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picker == null) {
			return;
		}
		float radius = getHeight() / 2f, left = radius, right = getWidth() - radius;
		paint.setShader(new LinearGradient(left, 0, right, 0, colourAt(0f), colourAt(1f), Shader.TileMode.CLAMP));
		canvas.drawRect(left, radius * 0.6f, right, radius * 1.4f, paint);
		paint.setShader(null);
		float x = left + (right - left) * picker.getHsv()[component];
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, radius, radius * 0.9f, paint);
		paint.setColor(picker.getColor());
		canvas.drawCircle(x, radius, radius * 0.7f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (picker == null || (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)) {
			return super.onTouchEvent(event);
		}
		float radius = getHeight() / 2f;
		float fraction = (event.getX() - radius) / (getWidth() - 2 * radius);
		picker.setHsvComponent(component, Math.max(0f, Math.min(1f, fraction)));
		return true;
	}
}
