package com.xyz.fft;

import android.util.SparseArray;

/**
 * Amplitude scales are represented as integer modes.
 * Logarithmic mode is any integer larger than 9. This integer represents
 * dynamic range in dB.
 */
public class AmplitudeScaleModes {
   private final static SparseArray<String> scaleNames = new SparseArray<String>();
   private final static SparseArray<String> scaleShortNames = new SparseArray<String>();
   private final static int[] scaleModes = new int[] {
      2,
      3,
      25,
      50,
      100,
      150,
      200
   };

   static {
      scaleShortNames.put(2, "Lin");
      scaleNames.put(2, "Linear");
      scaleShortNames.put(3, "Sq");
      scaleNames.put(3, "Square Root");
      // Only modes of 10 or more get names generated as dB range labels; for example 50 gives
      // "50dB" and "50 dB Logarithmic".
      for (int i: scaleModes) {
         if (i >= 10) {
            scaleShortNames.put(i, i + "dB");
            scaleNames.put(i, i + " dB Logarithmic");
         }
      }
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
