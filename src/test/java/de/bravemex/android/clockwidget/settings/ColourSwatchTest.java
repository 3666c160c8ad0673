/*
 * Draws colour views and swatch grids into bitmaps and reads the centre pixel. The tests check
 * that the text views paint the colour whose integer their text holds, and that the colour
 * adapters put the expected swatch in a given cell. centre() does the measure, layout and draw
 * that a real window would, while painted() and cell() feed it a text view or a grid.
 */
package de.bravemex.android.clockwidget.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.bravemex.android.clockwidget.CheckedColourTextView;
import de.bravemex.android.clockwidget.ColourTextView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourSwatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs and a layout at the origin give the view its full size before the draw;
     * the centre pixel avoids edges where anti-aliasing blends colours.
     */
    private static int centre(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(width / 2, height / 2);
    }

    private static int painted(TextView view, String text) {
        view.setText(text);
        return centre(view, 60, 30);
    }

    /**
     * The 300 by 600 grid with three columns is laid out first so that it creates its child views.
     * As it is not scrolled, the child index equals the adapter position, and the cell is then
     * drawn on its own at its laid-out size.
     */
    private int cell(BaseAdapter adapter, int position) {
        GridView grid = new GridView(app);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        centre(grid, 300, 600);
        View cell = grid.getChildAt(position);
        return centre(cell, cell.getWidth(), cell.getHeight());
    }

    @Test
    public void textViewsPaintTheColourTheirTextHoldsAndWhiteForOtherText() {
        // String.valueOf(Color.RED) is the colour's int in decimal; text that is not a number, or
        // empty text, paints white.
        assertEquals(Color.RED, painted(new ColourTextView(app), String.valueOf(Color.RED)));
        assertEquals(Color.WHITE, painted(new ColourTextView(app), "red"));
        assertEquals(Color.BLUE, painted(new CheckedColourTextView(app), String.valueOf(Color.BLUE)));
        assertEquals(Color.WHITE, painted(new CheckedColourTextView(app), ""));
    }

    @Test
    public void adaptersFillTheGridWithTheirSwatches() {
        assertEquals(0xff2196F3, cell(new PrimaryColorAdapter(app), 5));
        assertEquals(0xffB71C1C, cell(new SecondaryColorAdapter(app), 9));
    }
}
