/*
 * Checks MaterialColours lookups from row and shade to an RGB value and back.
 */
package de.bravemex.android.clockwidget.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MaterialColoursTest {
    @Test
    public void lookupsClampShadesAndIgnoreAlpha() {
        assertEquals(0x2196F3, MaterialColours.getColour(5, 5));
        assertEquals("black has one shade", 0x000000, MaterialColours.getColour(19, 5));
        assertEquals("past the last row is white", 0xFFFFFF, MaterialColours.getColour(40, 0));
        // 0x80F44336 carries alpha 0x80 yet maps to row 0, shade 5, so the reverse lookup ignores
        // alpha; getColour returns no alpha byte at all.
        assertArrayEquals(new int[] { 0, 5 }, MaterialColours.getIndices(0x80F44336));
        assertArrayEquals(new int[] { 20, 0 }, MaterialColours.getIndices(0xFFFFFFFF));
        assertNull(MaterialColours.getIndices(0xFF123456));
        assertFalse(MaterialColours.isInPalette(0xFF123456));
    }
}
