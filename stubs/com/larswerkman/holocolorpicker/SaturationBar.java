/*
 * Part of the stand-in for HoloColorPicker (see ColorPicker): the bar that sets the saturation of the
 * picker's colour.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;

public class SaturationBar extends ColorBar {
	public SaturationBar(Context context, AttributeSet attrs) {
		super(context, attrs, 1);
	}
}
