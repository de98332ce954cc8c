/*
 * Mutable static layout values for a 240x320 screen: the positions, offsets and graph scales that
 * WaveVisualizer reads when it builds and paints its scene. applyCompactLayout overwrites most of
 * them in place with a smaller set. Readers therefore see whichever layout was applied last.
 */
package com.sonyericsson.meta_data;

public final class LayoutConstants {
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   /**
    * Chooses the image folder and the wave offset table in WaveVisualizer; applyCompactLayout sets
    * it to false.
    */
   public static boolean highRes = true;
   public static int panelBaseline = 140;
   public static int smallGap = 11;
   public static float slowGraphScale = 0.8F;
   public static float fastGraphScale = 1.2F;
   public static int upperRowOffset = 25;
   public static int lowerRowOffset = 136;
   public static int upperGraphOffset = 60;
   public static int lowerGraphOffset = 135;
   public static int zeroOffset = 0;
   public static int barOffset = 126;
   public static int lineOffset1 = 127;
   public static int lineOffset2 = 145;
   public static int lineOffset3 = 144;
   public static int barHeight = 19;
   public static int centerX = 120;
   /**
    * Three pairs. The compact layout lowers each first value by 10 and each second value by 40, so
    * {24,169} becomes {14,129}.
    */
   public static int[][] columnPositions = new int[][]{{24, 169}, {74, 152}, {124, 134}};
   public static int textMargin = 15;
   public static int columnHeight = 100;
   public static int maxLevel = 250;
   public static int minLevel = 35;

   /**
    * One-way: columnPositions is changed in place and nothing restores the defaults. Call it
    * before WaveVisualizer is loaded or constructed. Screen size is left unchanged. Graph scales and
    * the column height shrink to about two thirds: 0.8 to 0.53, 100 to 67.
    */
   public static void applyCompactLayout() {
      highRes = false;
      slowGraphScale = 0.53F;
      fastGraphScale = 0.79F;
      barHeight = 19;
      panelBaseline = 92;
      barOffset = 78;
      lineOffset1 = 79;
      lineOffset2 = 97;
      lineOffset3 = 96;
      smallGap = 9;
      upperRowOffset = 16;
      lowerRowOffset = 89;
      upperGraphOffset = 33;
      lowerGraphOffset = 92;
      textMargin = 10;
      columnHeight = 67;
      centerX = 88;
      columnPositions[0][0] = 14;
      columnPositions[0][1] = 129;
      columnPositions[1][0] = 64;
      columnPositions[1][1] = 112;
      columnPositions[2][0] = 114;
      columnPositions[2][1] = 94;
      maxLevel = 161;
      minLevel = 21;
   }
}
