package com.sonyericsson.meta_data;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated text strings.
 */
public final class FloatingLabel {
    private static final Font[] fonts = {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    public String text = "";
    private int textWidth;
    private int textHeight;
    private Image image;
    private int fontIndex;
    private int x;
    private int y;
    private int life;

    /**
     * Label object for playing info
     *
     * @param font  Font index
     * @param above If above spectrum
     */
    public FloatingLabel(int font, boolean above) {
        fontIndex = font;
        // With no image until setText, draw only counts life down from this value.
        life = Math.abs(MetaDataCanvas.random.nextInt()) % 100;
        x = LayoutConstants.screenWidth / 2;
        // Labels stack by font index at multiples of minLevel; below the spectrum the position is
        // measured up from maxLevel.
        y = LayoutConstants.minLevel * (1 + fontIndex);
        if (!LayoutConstants.highRes && fontIndex == 0) {
            y -= 6;
        }
        if (above == false) {
            y = LayoutConstants.maxLevel - y;
        }
        textHeight = fonts[fontIndex].getHeight();
    }

    /**
     * Sets text and renders it into an alpha-blended image.
     *
     * @param s Text string
     */
    public final void setText(String s) {
        // Null leaves the current text and image unchanged.
        if (s == null) {
            return;
        }
        text = s;
        textWidth = fonts[fontIndex].stringWidth(text);
        image = Image.createImage(textWidth, textHeight);
        Graphics g = image.getGraphics();

        // Write out white on black.

        g.setColor(0);
        g.fillRect(0, 0, textWidth, textHeight);
        g.setFont(fonts[fontIndex]);
        g.setColor(0xffffff);
        g.drawString(text, textWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        int[] rgb = new int[textWidth * textHeight];
        image.getRGB(rgb, 0, textWidth, 0, 0, textWidth, textHeight);
        image = null;

        // Fix alpha.

        for (int idx = 0; idx < rgb.length; idx++) {
            // Blue of the white-on-black render is the coverage. a << 21 leaves a / 8 in the alpha
            // byte: blue 255 gives a = 1275 and alpha 159, while black stays fully transparent.
            // Color channels are always white.
            int a = (rgb[idx] & 0xff) * 5;
            rgb[idx] = 0xffffff | (a << 21);
        }
        image = Image.createRGBImage(rgb, textWidth, textHeight, true);
        // Each new text lasts 100 to 199 draw calls.
        life = 100 + Math.abs(MetaDataCanvas.random.nextInt()) % 100;
    }

    /**
     * Whether the label has expired.
     *
     * @return Expired or not
     */
    public final boolean isDone() {
        if (life == 0) {
            return true;
        }
        return false;
    }

    /**
     * Paint self.
     *
     * @param g Graphics
     * @param yo Y-offset
     */
    public final void draw(Graphics g, int yo) {

        // Paint image. Watch for null images.

        if (life == 0) {
            return;
        }
        // life counts draw calls, so a label expires even while it has no image.
        life--;
        if (image == null) {
            return;
        }
        g.drawImage(image, x, y + yo, Graphics.TOP | Graphics.HCENTER);
    }
}
