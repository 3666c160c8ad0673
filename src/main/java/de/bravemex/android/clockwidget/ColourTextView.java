/*
 * Shows a colour swatch: the view's text holds a colour as a decimal int string, and drawing fills
 * the whole view with it, falling back to white.
 */
package de.bravemex.android.clockwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColourTextView extends TextView
{
    public ColourTextView( Context context )
    {
        super( context );
    }

    public ColourTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }
    
    @Override
    public void onDraw( Canvas canvas )
    {
    	// draw a rectangle of the colour given as the view's text
    	
    	Paint p = new Paint();
    	int colour = Color.WHITE;
    	
    	try
    	{
    		// Needs the signed int form, e.g. "-16777216" for opaque black; "#FF0000" throws and
    		// leaves white.
    		colour = Integer.parseInt( getText().toString() );
    	}
    	catch( Exception ex )
    	{
    		ex.printStackTrace();
    	}
    	
    	p.setColor( colour );
    	
    	// super.onDraw is never called, so the text itself never appears.
    	canvas.drawRect( new RectF( 0, 0, getWidth(), getHeight() ), p );
    }
}
