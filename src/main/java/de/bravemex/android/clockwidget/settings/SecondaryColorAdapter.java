/*
 * Supplies colour cells to a GridView in the same way as the main-colour adapter, built fresh on
 * each call and tinted with mutate and SRC mode. It always draws from the first row of its own
 * table. The grid therefore shows the ten red shades, from lightest to darkest, whatever family is
 * chosen elsewhere. Cells are sized from the grid's column width, so the parent must be a
 * GridView.
 */
package de.bravemex.android.clockwidget.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import de.bravemex.android.clockwidget.R;

public class SecondaryColorAdapter extends BaseAdapter{
    private Context context;

    /**
     * Only the first row lists a full set of shades. Every other row holds just that family's main
     * colour and is never read by this adapter.
     */
    private Integer[][] colours = {
            {//red
                    0xFFEBEE,   //50
                    0xFFCDD2,   //100
                    0xEF9A9A,   //200
                    0xE57373,   //300
                    0xEF5350,   //400
                    0xF44336,   //500
                    0xE53935,   //600
                    0xD32F2F,   //700
                    0xC62828,   //800
                    0xB71C1C,   //900
            },
            {0xE91E63,},     //pink
            {0x9C27B0,},     //purple
            {0x673AB7,},     //deep purple
            {0x3F51B5,},     //indigo
            {0x2196F3,},     //blue
            {0x03A9F4,},     //light blue
            {0x00BCD4,},     //cyan
            {0x009688,},     //teal
            {0x4CAF50,},     //green
            {0x8BC34A,},     //light green
            {0xCDDC39,},     //lime
            {0xFFEB3B,},     //yellow
            {0xFFC107,},     //amber
            {0xFF9800,},     //orange
            {0xFF5722,},     //deep orrange
            {0x795548,},     //brown
            {0x9E9E9E,},     //grey
            {0x607D8B,},     //blue grey
            {0x000000,},     //black
            {0xffffff,},     //white
    };

    public SecondaryColorAdapter(Context c){
        context = c;
    }

    public int getCount() {
        // The count always comes from row 0, so the grid always has ten cells.
        return colours[0].length;
    }

    public Object getItem(int position) {
        // No item object or id is provided, so callers must map a position back to a shade
        // themselves.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View result = new View(context);
        // The padding is 16 raw pixels, not dp, so its visible size varies with screen density.
        result.setPadding(16, 16, 16, 16);
        int width = ((GridView)parent).getColumnWidth();
        // Each cell is two thirds as tall as the column is wide, the same proportions as the
        // main-colour cells.
        result.setLayoutParams(new AbsListView.LayoutParams(width, width*2/3));
        result.setBackgroundResource(R.drawable.color_view);
        // The shade is always taken from row 0 at this position. The alpha byte is forced opaque
        // before tinting.
        result.getBackground().mutate().setColorFilter(0xff000000 | colours[0][position], PorterDuff.Mode.SRC);
        return result;
    }
}
