/*
 * Part of the stand-in for HoloColorPicker (see ColorPicker): the bar that sets the value of the
 * picker's colour.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;

public class ValueBar extends ColorBar {
	public ValueBar(Context context, AttributeSet attrs) {
		super(context, attrs, 2);
	}
}
