/*
 * Shows a window function as a 256 by 64 white silhouette of its coefficient curve, wrapped in a
 * state list drawable. The preview is at full opacity when selected and at half alpha otherwise.
 * Both constructors start with the second window from WindowFunction.getWindows, and
 * setWindowFunction replaces it by rendering a new preview.
 */
package com.xyz.fft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

/** Window function preview, dimmed when not selected. */
public class WindowFunctionView extends ImageView {
   public WindowFunctionView(Context context) {
      super(context);
      setWindowFunction(WindowFunction.getWindows()[1]);
   }

   public WindowFunctionView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setWindowFunction(WindowFunction.getWindows()[1]);
   }

   /** Render the window function's shape as a white-on-transparent bitmap. */
   private static Bitmap renderPreview(WindowFunction windowFunction) {
      Bitmap bitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);

      // Applying the window to an array of ones leaves the window's own coefficients in the array.
      float[] coeffs = new float[256];
      for (int i = 0; i < coeffs.length; ++i) {
         coeffs[i] = 1.0f;
      }
      windowFunction.applyTo(coeffs);

      // Find max value in the array and Normalize to 0..1 and scale to bitmap height.
      float max = 0;
      for (int i = 0; i < coeffs.length; ++i) {
         max = Math.max(max, coeffs[i]);
      }

      for (int i = 0; i < coeffs.length; ++i) {
         // Converts each coefficient to the row where the white fill starts, as 63 - c / max * 62.
         // The peak therefore starts at row 1 and a zero coefficient at row 63.
         coeffs[i] = (bitmap.getHeight() - 1) - (coeffs[i] / max) * (bitmap.getHeight() - 2);
      }

      int[] pixels = new int[256 * 64];
      for (int i = 0; i < 256; ++i) {
         int value = Math.round(coeffs[i]);
         if (value < 0) {
            value = 0;
         }
         if (value >= 64) {
            value = 63;
         }
         // Pixels are row-major with a stride of 256. Rows above the fill row stay transparent,
         // and the rest of the column down to row 63 is opaque white.
         int index = i;
         for (int j = 0; j < value; ++j) {
            pixels[index] = 0x00000000;
            index += 256;
         }

         for (int j = value; j < 64; ++j) {
            pixels[index] = 0xFFFFFFFF;
            index += 256;
         }
      }
      bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 64);

      return bitmap;
   }

   /** Set the window function to preview. */
   public void setWindowFunction(WindowFunction windowFunction) {
      Bitmap sourceBitmap = renderPreview(windowFunction);

      BitmapDrawable normal = new BitmapDrawable(sourceBitmap);
      Bitmap disabledBitmap = Bitmap.createBitmap(
            sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(disabledBitmap);
      canvas.drawColor(0x0);
      Paint alphaPaint = new Paint();
      alphaPaint.setAlpha(0x80);
      canvas.drawBitmap(sourceBitmap, 0, 0, alphaPaint);
      BitmapDrawable disabled = new BitmapDrawable(disabledBitmap);

      StateListDrawable stateListDrawable = new StateListDrawable();
      // A StateListDrawable uses the first entry that matches, so the selected state must be added
      // before the wildcard, which matches every state.
      stateListDrawable.addState(new int[]{ android.R.attr.state_selected }, normal);
      stateListDrawable.addState(StateSet.WILD_CARD, disabled);

      setImageDrawable(stateListDrawable);
   }
}
