/*
 * A checkable text view that shows a colour instead of words: its text holds a colour integer,
 * which fills the whole view and also colours the text.
 */
package de.bravemex.android.clockwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class CheckedColourTextView extends CheckedTextView {
	public CheckedColourTextView(Context context) {
		super(context);
	}
	
	public CheckedColourTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	
		int colour = Color.WHITE;
	
		try {
			// For example, the text "-1" parses to 0xFFFFFFFF, which is white. Text that is not a
			// number keeps the white default.
			colour = Integer.parseInt(getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	    Paint paint = new Paint();
	    paint.setColor(colour);
        this.setTextColor(colour);
        
        // fill the whole view with the colour
        canvas.drawRect(new RectF(0, 0, this.getWidth(), this.getHeight()), paint);        
	    
        // This runs after the fill, so the checkmark and text are drawn over the colour, and the
        // text, being the fill colour, blends in.
        super.onDraw(canvas);
	}
}
