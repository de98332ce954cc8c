package com.sonyericsson.meta_data;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Scrolling column display of pre-scaled level data read from a resource.
 */

public final class ColumnScroller {
    public int[] pixels;
    public int width = 0;
    public int maxLevel;
    private int minLevel;
    private byte[] table;
    private int color;
    private boolean busy = false,
            outlined,
            mirrored;
    private int offset = 0, length = 0;

    /**
     * Construct.
     *
     * @param width    Number of columns
     * @param filename Name of data resource
     */
    public ColumnScroller(int width, String filename, float unityHeight, int color, boolean fill, boolean mirror) {
        // Outlining stays off until redraw sets it; the fill argument is not stored here.
        mirrored = mirror;
        this.color = color;
        outlined = false;
        this.width = width;
        try {
            InputStream is = getClass().getResourceAsStream("/" + filename);
            DataInputStream in = new DataInputStream(is);
            length = in.readInt();
            table = new byte[length];
            in.read(table);
            in.close();
        } catch (Exception e) {
            // Any failure reading the resource ends the whole program with status 1.
            e.printStackTrace();
            System.out.println("Error reading from resource!");
            System.exit(1);
        }
        maxLevel = -1;
        minLevel = -1;

        // scale table

        for (int i = 0; i < table.length; i++) {
            // The compound assignment truncates the scaled product back into a byte.
            table[i] *= unityHeight;
            if (table[i] > maxLevel) {
                maxLevel = table[i];
            }
            if (table[i] < minLevel) {
                minLevel = table[i];
            }
        }
        // One row for each level from 0 to maxLevel; mirrored columns start at the last row, plain
        // ones at the first.
        pixels = new int[(maxLevel + 1) * width];
    }

    /**
     * Redraw with new attributes.
     *
     * @param col Color for lines
     * @param fill Paint fill
     */
    public final void redraw(int col, boolean fill) {
        color = col;
        outlined = fill;
        // busy drops a redraw or scroll that arrives while another is running; the skipped call is
        // not queued.
        if (busy) {
            return;
        }
        busy = true;
        int index = offset;
        int x = 0;
        while (x < width) {
            // Column x shows entry offset + x + 1, and the index wraps to 0 once it reaches length,
            // as in scroll.
            if (++index >= length) {
                index = 0;
            }
            drawColumn(x++, index);
        }
        busy = false;
    }

    /**
     * Redraw a single column.
     *
     * @param x     Column index
     * @param index Offset into data table
     */
    private void drawColumn(int x, int index) {
        int pidx1 = 0;
        int pstep = width;
        if (mirrored) {
            pidx1 = maxLevel * width;
            pstep = -width;
        }
        int pidx = pidx1;
        // A column always covers maxLevel rows: table[index] of them colored, the rest cleared.
        // With maxLevel 10 and a value of 3, 3 are colored and 7 cleared; a level below 1 colors
        // none.
        int yg = maxLevel - Math.max(table[index], 0);

        // draw colored line. start at bottom line of spectrum and work your way down

        for (int y = maxLevel; y > yg; y--) {
            pixels[pidx + x] = color;
            pidx += pstep;
        }

        // put some black above the spectrum line.
        // if i go from 0 to yg-1, i reach the bottom of the spectrum, and i draw blacks
        // below every spectrum line.

        if (outlined && yg < maxLevel) {
            // The top pixel of the bar keeps only the alpha of color, which draws it black.
            pixels[pidx + x - pstep] = (color & 0xff000000);
            if (x > 0) {
                // Empty pixels of the previous column beside this bar become opaque black, and
                // pidx1 ends level with pidx for the loop below.
                for (int y = maxLevel; y > yg; y--) {
                    if (pixels[pidx1 + x - 1] == 0) {
                        pixels[pidx1 + x - 1] = 0xff000000;
                    }
                    pidx1 += pstep;
                }
            }
        }

        // blackout the rest of the path, short seq demo

        for (int y = yg; y > 0; y--) {
            pixels[pidx + x] = 0;
            pidx += pstep;
        }

        // if i can paint both this column and the previous, i do so
        // to ensure continunity in the spectrum line

        if (outlined && x > 0) {
            for (int y = yg; y > 0; y--) {
                if ((pixels[pidx1 + x - 1] & 0x00ffffff) != 0) {
                    pixels[pidx1 + x] = (color & 0xff000000);
                }
                pidx1 += pstep;
            }
        }
    }

    /**
     * Scroll pixels left
     */
    public final void scroll() {
        if (busy) {
            return;
        }
        busy = true;
        // This is the entry redraw gives the rightmost column. One subtraction wraps it while
        // width is at most length: offset 30, width 100, length 120 gives 130 - 120 = 10.
        int index = offset + width;
        if (index >= length) {
            index -= length;
        }
        // Shifts rows 0 to maxLevel one pixel left; drawColumn then fills the freed right
        // edge.
        for (int y = 0; y <= maxLevel; y++) {
            System.arraycopy(pixels, y * width + 1, pixels, y * width, width - 1);
        }
        drawColumn(width - 1, index);
        busy = false;
    }

    /**
     * Advance 1 column.
     *
     * @param steps Unused
     */
    public final void advance(int steps) {
        // steps is ignored; offset wraps to 0 at length.
        offset++;
        if (offset >= length) {
            offset = 0;
        }
    }
}
