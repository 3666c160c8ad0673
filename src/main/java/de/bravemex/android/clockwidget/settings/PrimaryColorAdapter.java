/*
 * Supplies one coloured cell per main palette colour to a GridView. Each cell is a new plain View
 * whose background is tinted to the colour at that position. The grid must be a GridView, because
 * the cell size is taken from its column width. Items and ids carry no data, so callers work from
 * the position alone.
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

public class PrimaryColorAdapter extends BaseAdapter{
    private Context context;

    /**
     * One-element rows in the same order as MaterialColours' main colours. A position in this grid
     * therefore matches a family index there.
     */
    private Integer[][] colours = {
            {0xF44336},     //red
            {0xE91E63},     //pink
            {0x9C27B0},     //purple
            {0x673AB7},     //deep purple
            {0x3F51B5},     //indigo
            {0x2196F3},     //blue
            {0x03A9F4},     //light blue
            {0x00BCD4},     //cyan
            {0x009688},     //teal
            {0x4CAF50},     //green
            {0x8BC34A},     //light green
            {0xCDDC39},     //lime
            {0xFFEB3B},     //yellow
            {0xFFC107},     //amber
            {0xFF9800},     //orange
            {0xFF5722},     //deep orrange
            {0x795548},     //brown
            {0x9E9E9E},     //grey
            {0x607D8B},     //blue grey
            {0x000000},     //black
            {0xffffff},     //white
    };

    public PrimaryColorAdapter(Context c){
        context = c;
    }

    public int getCount() {
        return colours.length;
    }

    public Object getItem(int position) {
        // No item object is provided, so selection handlers must use the position.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new View is built on every call, and convertView is ignored.
        View result = new View(context);
        int width = ((GridView)parent).getColumnWidth();
        // Each cell is as wide as a column and two thirds as tall. For example, a 90-px column
        // gives 90 by 60.
        result.setLayoutParams(new AbsListView.LayoutParams(width, width*2/3));
        result.setBackgroundResource(R.drawable.color_view);
        // mutate gives this view its own copy of the drawable's state, so the tint does not spread
        // to other cells sharing the resource. SRC mode replaces the drawable's pixels with the
        // opaque colour.
        result.getBackground().mutate().setColorFilter(0xff000000 | colours[position][0], PorterDuff.Mode.SRC);
        return result;
    }
}
