/*
 * Animates a scene of scrolling audio graphs, floating song labels and a ticker panel on a
 * MetaDataCanvas. The constructor builds four ColumnScroller graphs, four FloatingLabel lines and
 * a ScrollLabel panel, then forces applyTheme to colour them. update advances the bobbing phase
 * and scrolls the graphs at two speeds. It also switches the panel between info text and a sine
 * image and refills lines that have finished. paint draws everything back to front, shifted by
 * entries of waveOffsets. refreshSelection redraws locale-dependent text after the canvas's
 * localeIndex changes, using lastInfoMode to recall what the panel showed.
 */
package com.sonyericsson.meta_data;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveVisualizer {
   private ScrollLabel textPanel;
   private FloatingLabel[] lines;
   /**
    * Copied from LayoutConstants.panelBaseline once, when the class initializes; a later change to
    * LayoutConstants does not reach it.
    */
   private static final int panelBaseline;
   private int panelTextColor;
   private Image[] sineImages;
   /**
    * skyColor, lowerSkyColor and accentColor are set only by applyTheme, and paint uses them for
    * the divider lines and the bar.
    */
   private int skyColor;
   private int lowerSkyColor;
   private MetaDataCanvas state;
   /**
    * Counts update calls; its remainders by 2, 3 and 50 pace the slow graphs, the fast graphs and
    * the live value refresh.
    */
   private int frameCounter;
   /**
    * True for the water theme, which uses sine image 0 and the water background; false for fire.
    */
   private boolean waterMode;
   private ColumnScroller upperWave2;
   private ColumnScroller lowerWave2;
   private ColumnScroller upperWave;
   private ColumnScroller lowerWave;
   /**
    * Index 0..119 into waveOffsets; update wraps it back to 0.
    */
   private int phase;
   private int accentColor;
   /**
    * True while the panel shows text and false while it shows the sine image; update flips it each
    * time the panel finishes.
    */
   private boolean refreshPending;
   /**
    * Set from whether the song model's time limit is -1 for info kinds 1 to 3; while true, update
    * refreshes the panel value periodically.
    */
   private boolean unlimitedTime;
   /**
    * infoMode is the randomly chosen info kind 0..3. lastInfoMode is what the panel last showed:
    * -2 for too few songs, -1 for loading, otherwise an info kind.
    */
   private int infoMode;
   private int lastInfoMode;
   // Vertical bobbing offsets over a 120-frame cycle; only the table for the current layout is kept.
   private static int[] waveOffsets;
   private static int[] waveOffsetsAlt;

   public WaveVisualizer(MetaDataCanvas canvas, boolean water) {
      this.lines = new FloatingLabel[4];
      this.panelTextColor = 936544;
      this.sineImages = new Image[]{null, null};
      this.phase = 0;
      this.refreshPending = false;
      this.unlimitedTime = false;
      this.lastInfoMode = -1;
      this.state = canvas;
      // The offset tables are static, so after the first construction only one table is left. The
      // layout has to be settled (applyCompactLayout) before that first construction; a later one
      // on the compact layout finds its table already in waveOffsets.
      if(LayoutConstants.highRes) {
         waveOffsetsAlt = null;
      } else if(waveOffsetsAlt != null) {
         waveOffsets = waveOffsetsAlt;
         waveOffsetsAlt = null;
      }

      // The panel starts with the loading label in the current locale, and an empty value and
      // suffix.
      this.textPanel = new ScrollLabel(LocaleStrings.loadingLabels[canvas.localeIndex], "", "", panelBaseline, this.panelTextColor, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), -1, 0, LayoutConstants.screenWidth);

      try {
         // Images come from folder "0" on the high-res layout and from "1" otherwise; index 0 is
         // water and 1 is fire. A failed load leaves that slot null.
         this.sineImages[0] = Image.createImage(new StringBuffer().append("/").append(LayoutConstants.highRes?"0":"1").append("/WaterSine.png").toString());
         this.sineImages[1] = Image.createImage(new StringBuffer().append("/").append(LayoutConstants.highRes?"0":"1").append("/FireSine.png").toString());
      } catch (Exception ignored) {
      }

      // The two "2" graphs use slowGraphScale and the other two use fastGraphScale; the last
      // argument is true for the upper graph of each pair.
      this.upperWave2 = new ColumnScroller(LayoutConstants.screenWidth, "UpperAudioGraph2.agd", LayoutConstants.slowGraphScale, -1066024450, false, true);
      this.lowerWave2 = new ColumnScroller(LayoutConstants.screenWidth, "LowerAudioGraph2.agd", LayoutConstants.slowGraphScale, -1066024450, false, false);
      this.upperWave = new ColumnScroller(LayoutConstants.screenWidth, "UpperAudioGraph.agd", LayoutConstants.fastGraphScale, -2147450115, false, true);
      this.lowerWave = new ColumnScroller(LayoutConstants.screenWidth, "LowerAudioGraph.agd", LayoutConstants.fastGraphScale, -2147450115, false, false);

      for(int index = 0; index < 4; ++index) {
         // Indices 0..3 give first arguments 0,0,1,1, and the flag alternates true,false.
         this.lines[index] = new FloatingLabel(index / 2, index % 2 == 0);
      }

      this.frameCounter = 0;
      // Set opposite to the requested theme so that applyTheme sees a change and sets every colour
      // during construction.
      this.waterMode = !water;
      this.applyTheme(water);
   }

   /**
    * The old background is dropped before loading, so a failed load leaves state.background null
    * and returns quietly.
    */
   public final void loadBackground() {
      if(this.waterMode) {
         this.state.background = null;

         try {
            this.state.background = Image.createImage("/WaterBkgrnd.jpg");
         } catch (Exception ignored) {
            return;
         }
      } else {
         this.state.background = null;

         try {
            this.state.background = Image.createImage("/FireBkgrnd.jpg");
         } catch (Exception ignored) {
            return;
         }
      }

   }

   /**
    * Acts only when the requested theme differs from waterMode, so a repeated call does nothing. A
    * switch recolours all four graphs, the sky and accent colours and the panel text colour. In
    * the fire theme the slow graphs get true as redraw's second argument.
    */
   public final void applyTheme(boolean water) {
      if(water && !this.waterMode) {
         this.skyColor = 15792122;
         this.lowerSkyColor = 14478836;
         this.upperWave2.redraw(-1066024450, false);
         this.lowerWave2.redraw(-1066024450, false);
         this.upperWave.redraw(-2147450115, false);
         this.lowerWave.redraw(-2147450115, false);
         this.accentColor = 7717374;
         this.panelTextColor = 936544;
         this.textPanel.color = this.panelTextColor;
         this.waterMode = true;
      } else if(!water && this.waterMode) {
         this.skyColor = 0;
         this.lowerSkyColor = 16738304;
         this.upperWave2.redraw(-1056997376, true);
         this.lowerWave2.redraw(-1056997376, true);
         this.upperWave.redraw(-2135926784, false);
         this.lowerWave.redraw(-2135926784, false);
         this.accentColor = 16744448;
         this.panelTextColor = 0;
         this.textPanel.color = this.panelTextColor;
         this.waterMode = false;
      }

   }

   /**
    * Clearing refreshPending means the next time the panel finishes in update it gets fresh text
    * rather than the sine image.
    */
   public final void stopTicker() {
      this.refreshPending = false;
      this.textPanel.clear();
   }

   public final void update() {
      // phase runs from 0 to 119 and wraps, matching the 120 entries of each offset table.
      ++this.phase;
      if(this.phase >= 120) {
         this.phase = 0;
      }

      ++this.frameCounter;
      // Slow graphs move one step every 2nd frame and fast graphs every 3rd frame; on frame 6 all
      // four move.
      if(this.frameCounter % 2 == 0) {
         this.lowerWave2.advance(1);
         this.lowerWave2.scroll();
         this.upperWave2.advance(1);
         this.upperWave2.scroll();
      }

      if(this.frameCounter % 3 == 0) {
         this.lowerWave.advance(1);
         this.lowerWave.scroll();
         this.upperWave.advance(1);
         this.upperWave.scroll();
      }

      // Each time the panel finishes its content it alternates: text chosen from the canvas state,
      // then the sine image for the current theme, then text again.
      if(this.textPanel.advance()) {
         if(!this.refreshPending) {
            if(this.state.resultReady) {
               if(this.state.tooFewSongs) {
                  this.lastInfoMode = -2;
                  this.textPanel.setText(LocaleStrings.tooFewSongsLabels[this.state.localeIndex], "", "", true);
               } else if(this.state.hashChecked) {
                  // Once the hash check is done, a random info kind 0..3 is shown and recorded by
                  // updateInfoLabel.
                  this.infoMode = Math.abs(MetaDataCanvas.random.nextInt()) % 4;
                  this.updateInfoLabel(this.infoMode, true);
               } else {
                  this.lastInfoMode = -1;
                  this.textPanel.setText(LocaleStrings.loadingLabels[this.state.localeIndex], "", "", true);
               }
            } else {
               this.lastInfoMode = -1;
               this.textPanel.setText(LocaleStrings.loadingLabels[this.state.localeIndex], "", "", true);
            }

            this.refreshPending = true;
         } else {
            this.textPanel.setImage(this.sineImages[this.waterMode?0:1], true);
            this.refreshPending = false;
         }
      }

      StatsRecord[] songs;
      int songCount;
      // A null song array counts as zero songs.
      if((songs = this.state.songModel.getSongs()) == null) {
         songCount = 0;
      } else {
         songCount = songs.length;
      }

      for(int lineIndex = 0; lineIndex < 4; ++lineIndex) {
         // A finished line is refilled using the same state flags as the panel. Once results exist
         // and songs have been scanned, a random song's label is used.
         if(this.lines[lineIndex].isDone()) {
            String label;
            if(!this.state.resultReady) {
               label = LocaleStrings.loadingLabels[this.state.localeIndex];
            } else if(this.state.tooFewSongs) {
               label = LocaleStrings.tooFewSongsLabels[this.state.localeIndex];
            } else if(!this.state.hashChecked && this.state.firstRun) {
               // On a first run before the hash check, the label comes from one of the first five
               // songs.
               label = songs[Math.abs(MetaDataCanvas.random.nextInt()) % 5].getLabel();
            } else if(this.state.songModel.scannedCount != 0) {
               // Pick a random song with a label, giving up after 100 tries.
               label = null;
               int attempts = 0;
               Math.abs(MetaDataCanvas.random.nextInt());
               int songIndex;
               // If all 100 tries hit null entries or null labels, label is still null when it is
               // passed to setText.
               do {
                  if(attempts >= 100) {
                     break;
                  }

                  songIndex = Math.abs(MetaDataCanvas.random.nextInt()) % songCount;
                  ++attempts;
               } while(songs[songIndex] == null || (label = songs[songIndex].getLabel()) == null);
            } else {
               label = LocaleStrings.loadingLabels[this.state.localeIndex];
            }

            this.lines[lineIndex].setText(label);
         }
      }

      // On every 50th frame, while the panel shows text and the time limit is unlimited, only the
      // value part is recomputed so the totals stay current. The limit is re-read each time, so
      // once a limit is set the refreshes stop.
      if(this.frameCounter % 50 == 0 && this.unlimitedTime && this.refreshPending) {
         String value = null;
         this.unlimitedTime = this.state.songModel.getTimeLimit() == -1L;
         switch(this.infoMode) {
         case 1: {
            // Total is in milliseconds. For example, 3,725,000 gives 1 hour with 125,000 left
            // over, then 2 minutes and 5 seconds. Hours appear only when non-zero, minutes when
            // hours or minutes are non-zero, and seconds always appear.
            long total = this.state.songModel.getTotalDuration();
            int hours = (int)(total / 3600000L);
            long rest = total % 3600000L;
            int minutes = (int)(rest / 60000L);
            int seconds = (int)(rest % 60000L / 1000L);
            String text = "";
            if(hours > 0) {
               text = new StringBuffer().append(text).append(hours).append(LocaleStrings.hourLabels[this.state.localeIndex]).toString();
            }

            if(hours > 0 || minutes > 0) {
               text = new StringBuffer().append(text).append(minutes).append(LocaleStrings.minuteLabels[this.state.localeIndex]).toString();
            }

            value = new StringBuffer().append(text).append(seconds).append(LocaleStrings.secondLabels[this.state.localeIndex]).toString();
            break;
         }
         case 2:
            value = Integer.toString(this.state.songModel.getAlbumCount());
            break;
         case 3:
            value = Integer.toString(this.state.songModel.getArtistCount());
            break;
         default:
            break;
         }

         this.textPanel.setValueText(value);
      }

   }

   public final void paint(Graphics graphics) {
      int topOffset;
      // Vertical shift for the whole scene: 25 on a 320-high screen, 22 on a 220-high screen and 0
      // otherwise.
      if(LayoutConstants.screenHeight == 320) {
         topOffset = 25;
      } else if(LayoutConstants.screenHeight == 220) {
         topOffset = 22;
      } else {
         topOffset = 0;
      }

      this.lines[0].draw(graphics, topOffset);
      this.lines[1].draw(graphics, topOffset);
      // The fast graphs read the table ten steps behind phase, (phase+110)%120, so they bob out of
      // step with the slow graphs. At phase 5 on the high-res table they sit at -7 while the slow
      // graphs sit at 7.
      graphics.drawRGB(this.upperWave.pixels, 0, this.upperWave.width, 0, topOffset + LayoutConstants.upperRowOffset + waveOffsets[(this.phase + 110) % 120], this.upperWave.width, this.upperWave.maxLevel, true);
      graphics.drawRGB(this.lowerWave.pixels, 0, this.lowerWave.width, 0, topOffset + LayoutConstants.lowerRowOffset + waveOffsets[(this.phase + 110) % 120], this.lowerWave.width, this.lowerWave.maxLevel, true);
      this.lines[2].draw(graphics, topOffset);
      this.lines[3].draw(graphics, topOffset);
      graphics.drawRGB(this.upperWave2.pixels, 0, this.upperWave2.width, 0, topOffset + LayoutConstants.upperGraphOffset + waveOffsets[this.phase], this.upperWave2.width, this.upperWave2.maxLevel, true);
      graphics.drawRGB(this.lowerWave2.pixels, 0, this.lowerWave2.width, 0, topOffset + LayoutConstants.lowerGraphOffset + waveOffsets[this.phase], this.lowerWave2.width, this.lowerWave2.maxLevel, true);
      graphics.setColor(this.accentColor);
      // The bar, its lines and the panel all use the slow graphs' offset, so they move together.
      graphics.fillRect(0, topOffset + LayoutConstants.barOffset + waveOffsets[this.phase], LayoutConstants.screenWidth, LayoutConstants.barHeight);
      graphics.setColor(this.skyColor);
      graphics.drawLine(0, topOffset + LayoutConstants.barOffset + waveOffsets[this.phase], LayoutConstants.screenWidth, topOffset + LayoutConstants.barOffset + waveOffsets[this.phase]);
      graphics.drawLine(0, topOffset + LayoutConstants.lineOffset2 + waveOffsets[this.phase], LayoutConstants.screenWidth, topOffset + LayoutConstants.lineOffset2 + waveOffsets[this.phase]);
      graphics.setColor(this.lowerSkyColor);
      graphics.drawLine(0, topOffset + LayoutConstants.lineOffset1 + waveOffsets[this.phase], LayoutConstants.screenWidth, topOffset + LayoutConstants.lineOffset1 + waveOffsets[this.phase]);
      graphics.drawLine(0, topOffset + LayoutConstants.lineOffset3 + waveOffsets[this.phase], LayoutConstants.screenWidth, topOffset + LayoutConstants.lineOffset3 + waveOffsets[this.phase]);
      this.textPanel.paint(graphics, topOffset + waveOffsets[this.phase]);
   }

   /**
    * Builds the prefix, value and suffix for info kind mode in the current locale and records mode
    * in lastInfoMode. Mode 0 counts songs and clears unlimitedTime, while modes 1 to 3 set it from
    * whether the time limit is -1. Mode 1 formats the total duration as update does, and modes 2
    * and 3 count albums and artists. Any other mode passes three nulls to setText.
    */
   private void updateInfoLabel(int mode, boolean animate) {
      String prefix = null;
      String value = null;
      String suffix = null;
      this.lastInfoMode = mode;
      switch(mode) {
      case 0:
         this.unlimitedTime = false;
         prefix = LocaleStrings.youHaveLabels[this.state.localeIndex];
         value = Integer.toString(this.state.songModel.getSongs().length);
         suffix = LocaleStrings.songsLabels[this.state.localeIndex];
         break;
      case 1: {
         prefix = LocaleStrings.youHaveLengthLabels[this.state.localeIndex];
         this.unlimitedTime = this.state.songModel.getTimeLimit() == -1L;
         long total = this.state.songModel.getTotalDuration();
         int hours = (int)(total / 3600000L);
         long rest = total % 3600000L;
         int minutes = (int)(rest / 60000L);
         int seconds = (int)(rest % 60000L / 1000L);
         String text = "";
         if(hours > 0) {
            text = new StringBuffer().append(hours).append(LocaleStrings.hourLabels[this.state.localeIndex]).toString();
         }

         if(hours > 0 || minutes > 0) {
            text = new StringBuffer().append(text).append(minutes).append(LocaleStrings.minuteLabels[this.state.localeIndex]).toString();
         }

         value = new StringBuffer().append(text).append(seconds).append(LocaleStrings.secondLabels[this.state.localeIndex]).toString();
         suffix = LocaleStrings.musicLabels[this.state.localeIndex];
         break;
      }
      case 2:
         this.unlimitedTime = this.state.songModel.getTimeLimit() == -1L;
         prefix = LocaleStrings.songsFromLabels[this.state.localeIndex];
         value = Integer.toString(this.state.songModel.getAlbumCount());
         suffix = LocaleStrings.albumsLabels[this.state.localeIndex];
         break;
      case 3:
         this.unlimitedTime = this.state.songModel.getTimeLimit() == -1L;
         prefix = LocaleStrings.songsFromLabels[this.state.localeIndex];
         value = Integer.toString(this.state.songModel.getArtistCount());
         suffix = LocaleStrings.artistsLabels[this.state.localeIndex];
         break;
      default:
         break;
      }

      this.textPanel.setText(prefix, value, suffix, animate);
   }

   /**
    * Redraws the panel in the new state.localeIndex without animation, choosing the text from
    * lastInfoMode. A floating line is translated only if its text matches, ignoring case, the
    * loading or too-few-songs label of previousLocale. Song labels are left as they are.
    */
   public final void refreshSelection(int previousLocale) {
      if(this.lastInfoMode == -2) {
         this.textPanel.setText(LocaleStrings.tooFewSongsLabels[this.state.localeIndex], "", "", false);
      } else if(this.lastInfoMode == -1) {
         this.textPanel.setText(LocaleStrings.loadingLabels[this.state.localeIndex], "", "", false);
      } else {
         this.updateInfoLabel(this.lastInfoMode, false);
      }

      for(int index = 0; index < 4; ++index) {
         if(this.lines[index].text.equalsIgnoreCase(LocaleStrings.loadingLabels[previousLocale])) {
            this.lines[index].setText(LocaleStrings.loadingLabels[this.state.localeIndex]);
         } else if(this.lines[index].text.equalsIgnoreCase(LocaleStrings.tooFewSongsLabels[previousLocale])) {
            this.lines[index].setText(LocaleStrings.tooFewSongsLabels[this.state.localeIndex]);
         }
      }

   }

   static {
      // Runs once when the class initializes, so the layout must be settled before then.
      panelBaseline = LayoutConstants.panelBaseline;
      // High-res table: it peaks at 30 at index 30 and at -30 at index 90, and its second half is
      // the first half negated.
      waveOffsets = new int[]{0, 1, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 28, 28, 29, 29, 29, 29, 30, 29, 29, 29, 29, 28, 28, 28, 27, 26, 25, 25, 24, 23, 22, 21, 20, 18, 17, 16, 15, 13, 12, 10, 9, 7, 6, 4, 3, 1, 0, -1, -3, -4, -6, -7, -9, -10, -12, -13, -15, -16, -17, -18, -20, -21, -22, -23, -24, -25, -25, -26, -27, -28, -28, -28, -29, -29, -29, -29, -30, -29, -29, -29, -29, -28, -28, -28, -27, -26, -25, -25, -24, -23, -22, -21, -20, -18, -17, -16, -15, -13, -12, -10, -9, -7, -6, -4, -3, -1};
      // Compact-layout table with the same shape, peaking at 20 at index 30 and at -20 at index
      // 90.
      waveOffsetsAlt = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 19, 19, 19, 19, 20, 19, 19, 19, 19, 19, 19, 18, 18, 17, 17, 16, 16, 15, 14, 14, 13, 12, 11, 10, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -12, -13, -14, -15, -15, -16, -16, -17, -17, -18, -18, -19, -19, -19, -19, -19, -19, -20, -19, -19, -19, -19, -19, -19, -18, -18, -17, -17, -16, -16, -15, -14, -14, -13, -12, -11, -10, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1};
   }
}
