package com.xyz.fft;

/** Amplitude (Y axis) scaling functions. */
public class AmplitudeScale {
   /**
    * Scale an amplitude value. Negative input is treated as zero.
    *
    * @param mode Scale mode: 2 linear, 3 square root, 10 and above dB range.
    * @param value Input amplitude.
    * @return Scaled value.
    */
   public static float applyScale(int mode, float value) {
      // Zero in a dB mode gives log10(0) = -infinity, so the result is -infinity. For mode 50, a
      // value of 0.01 gives -2 * 10 / 50 + 1 = 0.6.
      if (value < 0) value = 0;
      switch (mode) {
         case 2:
            break;
         case 3:
            value = (float)Math.sqrt(value);
            break;
         default:
            if (mode >= 10) {
               value = (float)Math.log10(value) * 10 / mode + 1;
            } else {
               // Modes 0, 1 and 4 through 9 all yield 0.
               value = 0;
            }
            break;
      }
      return value;
   }
}
