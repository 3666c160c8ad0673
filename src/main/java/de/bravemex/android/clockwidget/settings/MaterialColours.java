/*
 * Holds the palette as plain 0xRRGGBB ints with no alpha byte, in two parallel tables. One table
 * has a single main colour per family. The other has, for each family at the same index, its list
 * of shades. Callers turn a pair of indices into a colour with getColour, and turn a colour back
 * into indices with getIndices. Both ignore the alpha byte, so stored values and ARGB values from
 * widgets can be compared. Family names come from a string-array resource, loaded on first use
 * through ActivityColourPicker.context.
 */
package de.bravemex.android.clockwidget.settings;

import de.bravemex.android.clockwidget.R;

public class MaterialColours {
    /**
     * Twenty-one main colours, one per family, in the same order as the rows of secondaryColours.
     */
    private static final int[] primaryColours = {
            0xF44336,   //red
            0xE91E63,   //pink
            0x9C27B0,   //purple
            0x673AB7,   //deep purple
            0x3F51B5,   //indigo
            0x2196F3,   //blue
            0x03A9F4,   //light blue
            0x00BCD4,   //cyan
            0x009688,   //teal
            0x4CAF50,   //green
            0x8BC34A,   //light green
            0xCDDC39,   //lime
            0xFFEB3B,   //yellow
            0xFFC107,   //amber
            0xFF9800,   //orange
            0xFF5722,   //deep orange
            0x795548,   //brown
            0x9E9E9E,   //grey
            0x607D8B,   //blue grey
            0x000000,   //black
            0xFFFFFF,   //white
    };

    /**
     * One row per family, at the same index as primaryColours. Each of the first nineteen rows has
     * ten shades, running from lightest at index 0 to darkest at index 9. Index 5 holds the
     * family's main colour; for example, row 0 index 5 is 0xF44336, matching primaryColours[0].
     * The last two rows hold one entry each, so for them any shade index beyond 0 only makes sense
     * through getColour's clamping.
     */
    private static final int[][] secondaryColours = {
            {                           //red
                    0xFFEBEE,           //50
                    0xFFCDD2,           //100
                    0xEF9A9A,           //200
                    0xE57373,           //300
                    0xEF5350,           //400
                    0xF44336,           //500
                    0xE53935,           //600
                    0xD32F2F,           //700
                    0xC62828,           //800
                    0xB71C1C            //900
            },
            {                           //pink
                    0xFCE4EC,
                    0xF8BBD0,
                    0xF48FB1,
                    0xF06292,
                    0xEC407A,
                    0xE91E63,
                    0xD81B60,
                    0xC2185B,
                    0xAD1457,
                    0x880E4F
            },
            {                           //purple
                    0xF3E5F5,
                    0xE1BEE7,
                    0xCE93D8,
                    0xBA68C8,
                    0xAB47BC,
                    0x9C27B0,
                    0x8E24AA,
                    0x7B1FA2,
                    0x6A1B9A,
                    0x4A148C
            },
            {                           //deep purple
                    0xEDE7F6,
                    0xD1C4E9,
                    0xB39DDB,
                    0x9575CD,
                    0x7E57C2,
                    0x673AB7,
                    0x5E35B1,
                    0x512DA8,
                    0x4527A0,
                    0x311B92
            },
            {                           //indigo
                    0xE8EAF6,
                    0xC5CAE9,
                    0x9FA8DA,
                    0x7986CB,
                    0x5C6BC0,
                    0x3F51B5,
                    0x3949AB,
                    0x303F9F,
                    0x283593,
                    0x1A237E
            },
            {                           //blue
                    0xE3F2FD,
                    0xBBDEFB,
                    0x90CAF9,
                    0x64B5F6,
                    0x42A5F5,
                    0x2196F3,
                    0x1E88E5,
                    0x1976D2,
                    0x1565C0,
                    0x0D47A1
            },
            {                           //light blue
                    0xE1F5FE,
                    0xB3E5FC,
                    0x81D4FA,
                    0x4FC3F7,
                    0x29B6F6,
                    0x03A9F4,
                    0x039BE5,
                    0x0288D1,
                    0x0277BD,
                    0x01579B
            },
            {                           //cyan
                    0xE0F7FA,
                    0xB2EBF2,
                    0x80DEEA,
                    0x4DD0E1,
                    0x26C6DA,
                    0x00BCD4,
                    0x00ACC1,
                    0x0097A7,
                    0x00838F,
                    0x006064
            },
            {                           //teal
                    0xE0F2F1,
                    0xB2DFDB,
                    0x80CBC4,
                    0x4DB6AC,
                    0x26A69A,
                    0x009688,
                    0x00897B,
                    0x00796B,
                    0x00695C,
                    0x004D40
            },
            {                           //green
                    0xE8F5E9,
                    0xC8E6C9,
                    0xA5D6A7,
                    0x81C784,
                    0x66BB6A,
                    0x4CAF50,
                    0x43A047,
                    0x388E3C,
                    0x2E7D32,
                    0x1B5E20
            },
            {                           //light green
                    0xF1F8E9,
                    0xDCEDC8,
                    0xC5E1A5,
                    0xAED581,
                    0x9CCC65,
                    0x8BC34A,
                    0x7CB342,
                    0x689F38,
                    0x558B2F,
                    0x33691E
            },
            {                           //lime
                    0xF9FBE7,
                    0xF0F4C3,
                    0xE6EE9C,
                    0xDCE775,
                    0xD4E157,
                    0xCDDC39,
                    0xC0CA33,
                    0xAFB42B,
                    0x9E9D24,
                    0x827717
            },
            {                           //yellow
                    0xFFFDE7,
                    0xFFF9C4,
                    0xFFF59D,
                    0xFFF176,
                    0xFFEE58,
                    0xFFEB3B,
                    0xFDD835,
                    0xFBC02D,
                    0xF9A825,
                    0xF57F17
            },
            {                           //amber
                    0xFFF8E1,
                    0xFFECB3,
                    0xFFE082,
                    0xFFD54F,
                    0xFFCA28,
                    0xFFC107,
                    0xFFB300,
                    0xFFA000,
                    0xFF8F00,
                    0xFF6F00
            },
            {                           //orange
                    0xFFF3E0,
                    0xFFE0B2,
                    0xFFCC80,
                    0xFFB74D,
                    0xFFA726,
                    0xFF9800,
                    0xFB8C00,
                    0xF57C00,
                    0xEF6C00,
                    0xE65100
            },
            {                           //deep orrange
                    0xFBE9E7,
                    0xFFCCBC,
                    0xFFAB91,
                    0xFF8A65,
                    0xFF7043,
                    0xFF5722,
                    0xF4511E,
                    0xE64A19,
                    0xD84315,
                    0xBF360C
            },
            {                           //brown
                    0xEFEBE9,
                    0xD7CCC8,
                    0xBCAAA4,
                    0xA1887F,
                    0x8D6E63,
                    0x795548,
                    0x6D4C41,
                    0x5D4037,
                    0x4E342E,
                    0x3E2723
            },
            {                           //grey
                    0xFAFAFA,
                    0xF5F5F5,
                    0xEEEEEE,
                    0xE0E0E0,
                    0xBDBDBD,
                    0x9E9E9E,
                    0x757575,
                    0x616161,
                    0x424242,
                    0x212121
            },
            {                           //blue grey
                    0xECEFF1,
                    0xCFD8DC,
                    0xB0BEC5,
                    0x90A4AE,
                    0x78909C,
                    0x607D8B,
                    0x546E7A,
                    0x455A64,
                    0x37474F,
                    0x263238
            },
            {0x000000},                 //black
            {0xFFFFFF},                 //white
    };

    /**
     * Cache of the family names. It stays null until getPrimaryColourName first runs.
     */
    private static String[] sArrayPrimaryColours = null;

    /**
     * All the data and methods are static, so an instance carries no state.
     */
    public MaterialColours(){
    }

    public static int[] getPrimaryColours(){
        // Returns the table array itself rather than a copy, so writing into the result changes
        // the palette for every caller.
        return primaryColours;
    }

    /**
     * The index is used without checking, so it must lie from 0 to 20. The returned row is the
     * live array, not a copy.
     */
    public static int[] getSecondaryColours(int iPrimaryColour){
        return secondaryColours[iPrimaryColour];
    }

    /**
     * On the first call the names are read through ActivityColourPicker.context, which must
     * already be set by then. Later calls reuse the cached array. The same index is used into the
     * resource array as into primaryColours, with no bounds check.
     */
    public static String getPrimaryColourName(int iPrimaryColour){
        if( sArrayPrimaryColours == null )
            sArrayPrimaryColours = ActivityColourPicker.context.getResources().getStringArray(R.array.material_primary_colours);
        return sArrayPrimaryColours[iPrimaryColour];
    }

    /**
     * Indices that are too large are clamped to the last valid entry rather than rejected. For
     * example, getColour(25, 3) clamps the family to 20, the white row of length 1. It then clamps
     * the shade to 0 and returns 0xFFFFFF. Negative indices are not clamped. The result has no
     * alpha byte.
     */
    public static int getColour(int iPrimaryColour, int iSecondaryColour){
        if( iPrimaryColour >= secondaryColours.length )
            iPrimaryColour = secondaryColours.length - 1;
        if( iSecondaryColour >= secondaryColours[iPrimaryColour].length )
            iSecondaryColour = secondaryColours[iPrimaryColour].length - 1;
        return secondaryColours[iPrimaryColour][iSecondaryColour];
    }

    /**
     * True when getIndices finds the colour in any family, regardless of its alpha byte.
     */
    public static boolean isInPalette(int colour) {
        return getIndices(colour) != null;
    }

    /**
     * Scans every family and every shade in order and returns the first match as {family, shade}.
     * Both sides are OR-ed with 0xff000000, so 0x80F44336 and 0xF44336 both match red 500 and give
     * {0, 5}.
     */
    public static int[] getIndices(int colour){
        for (int iPrimaryColour = 0; iPrimaryColour < secondaryColours.length; iPrimaryColour++) {
            for (int iSecondaryColour = 0; iSecondaryColour < secondaryColours[iPrimaryColour].length; iSecondaryColour++) {
                if ((secondaryColours[iPrimaryColour][iSecondaryColour] | 0xff000000) == (colour | 0xff000000))
                    return new int[]{iPrimaryColour, iSecondaryColour};
            }
        }
        // Returns null, not an empty array, when the colour is not in the palette, so callers must
        // check for null before reading indices.
        return null;
    }
}
