package com.sonyericsson.meta_data;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays and controls the bar chart animation.
 */
public final class BarChart {
	/**
	 * Each image array holds the blue theme at index 0 and the orange theme at index 1. paint
	 * picks between them by themeIndex.
	 */
	private Image[] barBottom = { null, null};
	private Image[] barSlice = { null, null};
	private Image[] thinSlice = { null, null};
	private Image[] barImage = { null, null};
	private Image[] discLower = { null, null};
	private Image[] discUpper = { null, null};
	private String[] labels = new String[3];
	private float scale = 1.0f;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String currentLabel;
	
	private MetaDataCanvas canvas;
	private boolean showingDecades = false;
	private int[] barValues = { 0, 0, 0 };
	private int[] dropOffsets = { -100, -100, -100 };
	/** blueTheme: if true use blue theme, or orange theme otherwise */
	private boolean blueTheme;
	/** themeIndex is 0 for blue, 1 for orange */
	private int themeIndex;

	/** 
	 * Constructor for the Bar Chart.
	 * Loads all images.
	 * 
	 * @param blue if true the blue theme is used, else the orange one.
	 * @param bDecades if true the chart is about decades, else length.
	 */
	public BarChart(MetaDataCanvas canvas, boolean bDecades, boolean blue) {
		this.canvas = canvas;
		
		// All twelve images load in one try block, so a failure leaves that image and every later
		// one null.
		try {
			barBottom[0] = Image.createImage("/blueBars/BarBottom.png");
			barSlice[0] = Image.createImage("/blueBars/BarSlice.png");
			thinSlice[0] = Image.createImage("/blueBars/thinslice.png");
			barImage[0] = Image.createImage("/blueBars/bar.png");
			discUpper[0] = Image.createImage("/blueBars/discupper.png");
			discLower[0] = Image.createImage("/blueBars/disclower.png");
			
			barBottom[1] = Image.createImage("/orangeBars/BarBottom.png");
			barSlice[1] = Image.createImage("/orangeBars/BarSlice.png");
			thinSlice[1] = Image.createImage("/orangeBars/thinslice.png");
			barImage[1] = Image.createImage("/orangeBars/bar.png");
			discUpper[1] = Image.createImage("/orangeBars/discupper.png");
			discLower[1] = Image.createImage("/orangeBars/disclower.png");
		} catch (Exception ex) {
			System.out.println("Error loading background png-resource.");
			ex.printStackTrace();
		}
		
		setLabels(bDecades);
		// blueTheme is first set to the opposite of the wanted theme so that setTheme always sees
		// a change and sets themeIndex. For blue true, blueTheme becomes false, then setTheme sets
		// it true and themeIndex 0.
		blueTheme = !blue;
		setTheme(blue);
	}
	
	public final int[] getBarValues() {
		return barValues;
	}

	public final void loadBackground() {
		// Load the background matching the current theme
		if (blueTheme) {
			// Cleared before loading, so a failed load leaves no background rather than the other
			// theme's image.
			canvas.background = null;
			try {
				canvas.background = Image.createImage("/blueBars/barBG.jpg");
			} catch (Exception e) {}
		} else {
			canvas.background = null;
			try {
				canvas.background = Image.createImage("/orangeBars/barBG.jpg");
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Sets the colour theme.
	 * @param blue if true set to blue, or orange otherwise
	 */
	public final void setTheme(boolean blue) {
		// Only a change of theme updates the fields; asking for the current theme leaves
		// themeIndex as it is.
		if(blue && !blueTheme) {
			blueTheme = true;
			themeIndex = 0;
		} else if(!blue && blueTheme) {
			blueTheme = false;
			themeIndex = 1;
		} 
	}
	
	/**
	 * Sets up the initial state of the Bar Chart, so that it is ready to animate.
	 *  
	 * @param bReload specifies if the bars should be reloaded, or reset to zero
	 */
	public final void setupBars(boolean bReload) {
		if(bReload) {
			barValues[0] = canvas.songCount;
			barValues[1] = canvas.artistCount;
			barValues[2] = canvas.albumCount;
		} else {
			barValues[0] = barValues[1] = barValues[2] = 0;
		}
		// -100 marks a column with no disc falling.
		dropOffsets[0] = dropOffsets[1] = dropOffsets[2] = -100;
		// Bars reach full height, columnHeight pixels, at half the song total. A total of 400 and
		// columnHeight 100 give scale 2, so 200 values fill a bar. The floor of 1 keeps a small
		// library from drawing more than one pixel per value.
		scale = canvas.songModel.total;
		scale = scale / 2.0f;
		scale = scale / LayoutConstants.columnHeight;
		if (scale < 1.0f) { scale = 1.0f; }
	}

	/**
	 * Sets the labels to be release date related or duration
	 * 
	 * @param bDecades, true = release date, false = duration
	 * @return always return true
	 */
	public final boolean setLabels(boolean bDecades) {
		showingDecades = bDecades;
		if (bDecades) {
			System.out.println("Showing Decades");
			currentLabel = LocaleStrings.releaseDateLabels[canvas.localeIndex];
			// substring(2) keeps the year from its third digit on, so a decade of 1980 shows as
			// "80". The decade must have at least three digits.
			labels[0] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.firstDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			labels[1] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.secondDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			// Locale 4 on low-resolution screens uses a shorter literal prefix for the third
			// label.
			if (canvas.localeIndex == 4 && !LayoutConstants.highRes) {
				labels[2] = "Déc. de " + Integer.toString(canvas.songModel.thirdDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			} else {
				labels[2] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.thirdDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			}
		} else {
			System.out.println("Showing durations");
			currentLabel = LocaleStrings.lengthLabels[canvas.localeIndex];
			labels[0] = "<" + Integer.toString(canvas.songModel.shortLength) + LocaleStrings.minLabels[canvas.localeIndex];
			labels[1] = Integer.toString(canvas.songModel.shortLength) + "-" + Integer.toString(canvas.songModel.longLength) + LocaleStrings.minLabels[canvas.localeIndex];
			labels[2] = ">" + Integer.toString(canvas.songModel.longLength) + LocaleStrings.minLabels[canvas.localeIndex];
		}
		// Switching between decades and durations restarts every bar from zero.
		setupBars(false);
		
		return true;
	}
	
	
	/**
	 * Updates the state of the Bar Chart.
	 * This method should be called every time frame. A falling disc has an offset value that grows
	 * each frame; when it reaches the top of its column the column grows by one, the offset is reset
	 * (set to -100) and a repaint is requested. When no disc is falling, a new one is started for
	 * the next bar given by the song model.
	 */
	public final void update() {
	
		boolean addNewDisc = true;
		for(int b=0; b<3; b++) {
			// Only one disc falls at a time, since any dropping disc blocks a new one. Each frame
			// it moves down 10 pixels until it reaches the bar's current top.
			if(dropOffsets[b] > -100) {  
				addNewDisc = false; // There is already one disc dropping, lets not set up another one at the same time!
		        dropOffsets[b] += 10;
		        // The bar top: barValues 150 with scale 2 gives a height of 75, capped at
		        // columnHeight, so with a base of 200 the disc lands at 125.
		        int discY = LayoutConstants.columnPositions[b][1] - Math.min(LayoutConstants.columnHeight, Math.max(0, (int) (barValues[b] / scale)));
		        if(dropOffsets[b] >= discY) {
		        	barValues[b]++;
		        	dropOffsets[b] = -100; // To indicate that the animation is complete.
		        	canvas.requestRepaint();
		        }
			}
		}
		if(addNewDisc) {
			// Start a disc falling into the next bar, if there is one
			int nextResponse = canvas.songModel.nextBar();
			// nextBar returns -1 when no bars remain. Otherwise its result indexes dropOffsets
			// directly, so it must be 0 to 2.
			if (nextResponse != -1) {
				// A new disc starts 35 pixels above the origin.
				dropOffsets[nextResponse] = -35;
			}
		}
	}

	/** 
	 * Paints the Bar Chart.
	 * All coordinates for where to paint the columns and their work-disc have already
	 * been calculated. Use that array in which those values are stored to paint on Graphicsobject.
	 */
	public final void paint(Graphics g) {
		int yOffset = 0;
		// Taller screens shift the whole chart down, and other heights use no offset. update works
		// without this offset; paint adds it to both bar and disc.
		if(LayoutConstants.screenHeight == 320) {
			yOffset = 25;
		} else if(LayoutConstants.screenHeight == 220) {
			yOffset = 22;
		} 

		for(int b=0; b<3; b++) {
			boolean isAnimated = (dropOffsets[b] > -100);
			int height = Math.min(LayoutConstants.columnHeight, Math.max(0, (int) (barValues[b] / scale)));
			
			g.drawImage(barBottom[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + LayoutConstants.columnPositions[b][1] - 1, Graphics.LEFT | Graphics.TOP);
			int j = 0;
			// Full slices go first, then one-pixel thin slices make up the remainder. With a slice
			// height of 8 and a height of 21 that is two slices and five thin ones.
			while(j + barSlice[themeIndex].getHeight() <= height) {
				g.drawImage(barSlice[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + LayoutConstants.columnPositions[b][1] - j -1, Graphics.BOTTOM | Graphics.LEFT);
				j += barSlice[themeIndex].getHeight();
			}
			while(j < height) {
				g.drawImage(thinSlice[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + LayoutConstants.columnPositions[b][1] - j -1, Graphics.BOTTOM | Graphics.LEFT);
				j++;
			}
			
			// The upper half of the disc is drawn before the bar images and the lower half after,
			// so the lower half stays on top.
			g.drawImage(discUpper[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + LayoutConstants.columnPositions[b][1] - height, Graphics.BOTTOM | Graphics.LEFT);
			if(isAnimated) {
				g.drawImage(discUpper[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + dropOffsets[b], Graphics.BOTTOM | Graphics.LEFT);
			}
			// Fills the empty column above the bar with barImage every 20 pixels, starting 18
			// pixels above the bar top.
			for(int c=(LayoutConstants.columnPositions[b][1] - 18 - height); c > LayoutConstants.columnPositions[b][1] - LayoutConstants.columnHeight - 20; c -= 20) {
				g.drawImage(barImage[themeIndex], LayoutConstants.columnPositions[b][0] + 10, yOffset + c, Graphics.LEFT | Graphics.TOP);
			}
			
			g.drawImage(barImage[themeIndex], LayoutConstants.columnPositions[b][0] + 10, yOffset + LayoutConstants.columnPositions[b][1] - LayoutConstants.columnHeight - 20, Graphics.LEFT | Graphics.TOP);
			
			g.drawImage(discLower[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + LayoutConstants.columnPositions[b][1] - height, Graphics.LEFT | Graphics.TOP);
			if(isAnimated) {
				g.drawImage(discLower[themeIndex], LayoutConstants.columnPositions[b][0], yOffset + dropOffsets[b], Graphics.LEFT | Graphics.TOP);
			}
		}
		
		g.setFont(font);

		// setColor ignores the top byte, so this is white.
		g.setColor(0xFFFFFFFF);
		// German release-date labels break at the first space onto two lines. Other decade labels
		// for locales above 1 break after the third space, which the label must contain.
		if (showingDecades && LocaleStrings.locales[canvas.localeIndex].equalsIgnoreCase("de-DE")) {
			g.drawString(currentLabel.substring(0, currentLabel.indexOf(" ")), LayoutConstants.centerX, LayoutConstants.screenHeight - 10 - (2 * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
			g.drawString(currentLabel.substring(currentLabel.indexOf(" ") + 1), LayoutConstants.centerX, LayoutConstants.screenHeight - 10 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		} else if (showingDecades && canvas.localeIndex > 1) {
			g.drawString(currentLabel.substring(0, currentLabel.indexOf(" ", currentLabel.indexOf(" ", currentLabel.indexOf(" ") + 1) + 1)), LayoutConstants.centerX, LayoutConstants.screenHeight - 10 - (2 * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
			g.drawString(currentLabel.substring(currentLabel.indexOf(" ", currentLabel.indexOf(" ", currentLabel.indexOf(" ") + 1) + 1) + 1), LayoutConstants.centerX, LayoutConstants.screenHeight - 10 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(currentLabel, LayoutConstants.centerX, LayoutConstants.screenHeight - 10 - (2 * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
		}

		for(int c=0; c<3; c++) {
			// Locale 4 labels are left-aligned 12 pixels left of the column; others are centred 12
			// pixels right of it. The plain font set here stays in effect for the remaining
			// labels.
			if (canvas.localeIndex == 4) {
				if (showingDecades && !LayoutConstants.highRes) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				}
				g.drawString(labels[c], LayoutConstants.columnPositions[c][0] - 12, yOffset + LayoutConstants.columnPositions[c][1] + LayoutConstants.textMargin, Graphics.TOP | Graphics.LEFT);
			} else {
			    g.drawString(labels[c], LayoutConstants.columnPositions[c][0] + 12, yOffset + LayoutConstants.columnPositions[c][1] + LayoutConstants.textMargin, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * Updates the labels for the current locale
	 */
	public final void updateLabels() { 
		// Unlike setLabels, this keeps the bars, so a locale change does not restart the
		// animation.
		if (showingDecades) {
			currentLabel = LocaleStrings.releaseDateLabels[canvas.localeIndex];
			labels[0] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.firstDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			labels[1] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.secondDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			if (canvas.localeIndex == 4 && !LayoutConstants.highRes) {
				labels[2] = "Déc. de " + Integer.toString(canvas.songModel.thirdDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			} else {
				labels[2] = LocaleStrings.decadeLabels[canvas.localeIndex] + Integer.toString(canvas.songModel.thirdDecade).substring(2) + LocaleStrings.pluralSuffixes[canvas.localeIndex];
			}
		} else {
			System.out.println("Showing durations");
			currentLabel = LocaleStrings.lengthLabels[canvas.localeIndex];
			labels[0] = "<" + Integer.toString(canvas.songModel.shortLength) + LocaleStrings.minLabels[canvas.localeIndex];
			labels[1] = Integer.toString(canvas.songModel.shortLength) + "-" + Integer.toString(canvas.songModel.longLength) + LocaleStrings.minLabels[canvas.localeIndex];
			labels[2] = ">" + Integer.toString(canvas.songModel.longLength) + LocaleStrings.minLabels[canvas.localeIndex];
		}
	}
}
