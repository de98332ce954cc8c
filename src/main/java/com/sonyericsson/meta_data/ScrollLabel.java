package com.sonyericsson.meta_data;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A label of text or an image that scrolls horizontally.
 */
public final class ScrollLabel {
	private String labelLeft = null;
	private String valueText = null;
	private String unitText = null;
	
	private int speed;
	private int x;
	private int y;
	private int homeX;
	private int endX;
	private int width;
	private Font font;
	private Font smallFont;
	
	private Image image = null;
	
	public int color;
	
	private int leftWidth;
	private int secondEnd;
	
	/**
	 * Constructor for a scroll-label.
	 * 
	 * @param t1 the first string.
	 * @param t2 the second string.
	 * @param t3 the third string.
	 * @param baseY the y position of the label.
	 * @param col the text colour.
	 * @param f1 the Font for the first and third strings.
	 * @param f2 the Font for the second string.
	 * @param leftBound not used.
	 * @param rightBound not used.
	 * @param startX the x position the label starts from.
	 */
	public ScrollLabel(String t1, String t2, String t3, int baseY, int col, Font f1, Font f2, int leftBound, int rightBound, int startX) {
		labelLeft = t1;
		valueText = t2;
		unitText = t3;
		color = col;
		// Speed is always -1 here, so labels move left from startX and end when their right edge
		// passes endX of 0.
		speed = -1;
		homeX = startX;
		endX = 0;
		font = f1;
		smallFont = f2;
		y = baseY;
		leftWidth = font.stringWidth(t1);
		secondEnd = leftWidth + smallFont.stringWidth(t2);
		width = secondEnd + font.stringWidth(t3);
		
		// Always slide from the right
		x = startX;
	}
	
	/**
	 * Cycle the label. (ie move it)
	 * 
	 * @return true if the label is empty or has scrolled out of view
	 */
	public final boolean advance() {
		if (labelLeft == null && image == null) {
			return true;
		}
		
		x += speed;
		
		// Empties the label once it is fully out of view. With width 50 moving left, that happens
		// when x reaches -51.
		if ((speed > 0 && x > homeX) || (speed < 0 && (x + width) < endX)) {
			labelLeft = valueText = unitText = null;
			image = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Paints the scroll-label.
	 */
	public final void paint(Graphics g, int offset) {
		if (labelLeft == null && image == null) return;

		if (labelLeft != null) {
			g.setFont(font);
			g.setColor(color);
			g.drawString(labelLeft, x, y + offset, Graphics.BASELINE | Graphics.LEFT);
			
			// The unit text is drawn before the font switches, so only the value uses smallFont.
			g.drawString(unitText, x + secondEnd, y + offset, Graphics.BASELINE | Graphics.LEFT);
			g.setFont(smallFont);
			g.drawString(valueText, x + leftWidth, y + offset, Graphics.BASELINE | Graphics.LEFT);
		} else {
			// Shifted up by smallGap because text is placed by baseline and images by top.
			g.drawImage(image, x, y + offset - LayoutConstants.smallGap, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * 
	 * @param t1 is the string for the first parameter.
	 * @param t2 is the string for the second parameter.
	 * @param t3 is the string for the third parameter.
	 * @param bReset if true the position is reset even when the label is showing
	 */
	public final void setText(String t1, String t2, String t3, boolean bReset) {
		// Any null string leaves the label unchanged.
		if (t1 == null || t2 == null || t3 == null) { return; }
		
		leftWidth = font.stringWidth(t1);
		secondEnd = leftWidth + smallFont.stringWidth(t2);
		width = secondEnd + font.stringWidth(t3);
		// A visible label keeps its position unless bReset is set, so its text can change while it
		// scrolls.
		if(bReset || (labelLeft == null && image == null)) {
			if (speed > 0) {
				x = endX - width;
			} else {
				x = homeX;
			}
		}
		labelLeft = t1;
		valueText = t2;
		unitText = t3;
		image = null;
	}
	
	public final void setValueText(String newText) {
		if(newText == null) {
			return;
		}
		// Only the width changes; the label keeps scrolling from its current x.
		secondEnd = leftWidth + smallFont.stringWidth(newText);
		width = secondEnd + font.stringWidth(unitText);
		valueText = newText;
	}
	
	/**
	 * Sets the image to be used as scroll-label.
	 * @param bReset not used; the position is always reset
	 */
	public final void setImage(Image img, boolean bReset) {
		width = img.getWidth();
		
		if (speed > 0) {
			x = endX - width;
		} else {
			x = homeX;
		}
		image = img;
		labelLeft = valueText = unitText = null;
	}
	
	public final void clear() {
		labelLeft = valueText = unitText = null;
		image = null;
	}
}
