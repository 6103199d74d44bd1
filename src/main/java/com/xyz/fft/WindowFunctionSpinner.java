/*
 * Supplies the window function choices to SelectionSpinner. For each index it reads the shared
 * windowFunctions array to build an inflated item with a WindowFunctionView preview, plus long and
 * short names. Index 0 is the default.
 */
package com.xyz.fft;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yinpinfen.xisagyioeowpt.R;

/** Field for setting display window function mode used by the FFT. */
public class WindowFunctionSpinner extends SelectionSpinner {
   /**
    * Fetched once when the class loads and shared by every spinner. Indices passed in by the base
    * class must stay below its length, which getItemCount reports.
    */
   static WindowFunction[] windowFunctions = WindowFunction.getWindows();

   public WindowFunctionSpinner(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override protected View createItemView(int i, LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.window_function_item, parent, false);
      WindowFunctionView windowView = view.findViewById(R.id.window_function);
      windowView.setWindowFunction(windowFunctions[i]);
      return view;
   }

   @Override protected CharSequence getValueText(int i) {
      return windowFunctions[i].getShortName();
   }

   @Override protected CharSequence getItemText(int i) {
      return windowFunctions[i].getName();
   }

   @Override protected int getDefaultIndex() {
      return 0;
   }

   @Override protected int getItemCount() {
      return windowFunctions.length;
   }
}
