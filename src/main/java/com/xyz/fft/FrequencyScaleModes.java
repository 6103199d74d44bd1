/*
 * Maps the integer frequency scale modes to long and short display names. It also lists the modes
 * in the order getScaleModes returns them. Both lookups return null for a mode with no entry, as
 * SparseArray.get does.
 */
package com.xyz.fft;

import android.util.SparseArray;

/**
 * Frequency scale modes.
 */
public class FrequencyScaleModes {
   private final static SparseArray<String> scaleNames = new SparseArray<String>();
   private final static SparseArray<String> scaleShortNames = new SparseArray<String>();
   /**
    * The listing order is linear, biased logarithm, then logarithmic from four octaves down to
    * one. This is not numeric order, and the array itself is returned, not a copy.
    */
   private final static int[] scaleModes = new int[] {
      1,
      2,
      6,
      5,
      4,
      3
   };

   static {
      scaleNames.put(1, "Linear");
      scaleNames.put(2, "Biased Logarithm");
      scaleNames.put(3, "Logarithmic, 1 Octaves");
      scaleNames.put(4, "Logarithmic, 2 Octaves");
      scaleNames.put(5, "Logarithmic, 3 Octaves");
      scaleNames.put(6, "Logarithmic, 4 Octaves");

      scaleShortNames.put(1, "Lin");
      scaleShortNames.put(2, "BL");
      scaleShortNames.put(3, "Lg1");
      scaleShortNames.put(4, "Lg2");
      scaleShortNames.put(5, "Lg3");
      scaleShortNames.put(6, "Lg4");
   }

   /** Lookup display name of a scale mode. */
   public static String getScaleName(int scaleMode) {
      return scaleNames.get(scaleMode);
   }

   /** Get available scale modes. */
   public static int[] getScaleModes() {
      return scaleModes;
   }

   /** Lookup short display name of a scale mode. */
   public static String getScaleShortName(int scaleMode) {
      return scaleShortNames.get(scaleMode);
   }
}
