/*
 * Draws a scrolling spectrogram. A background thread fills a ring of columns with spectra from an
 * Analyzer, and onDraw renders them to a bitmap with a cursor and frequency labels. The
 * spectrogram data, columnLevels, columnStates and head are shared by the worker and the UI
 * thread, and the view's own monitor guards them. The worker marks each written column
 * STATE_MODIFIED and advances head. onDraw copies the data under the lock, resets the states to
 * STATE_OLD, and renders outside the lock.
 */
package com.xyz.fft;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class WaterfallView extends View {
   /** Screen space number of spectrum instances. */
   private int columnCount = 512;
   /** Screen space number of vertical samples. */
   private int binCount = 768;
   /** Spectrum values, one row per frequency bin and one column per time slice. */
   private float spectrogram[] = new float[columnCount * binCount];
   private Paint paint = new Paint();
   private RectF plotRect = new RectF();
   private volatile float gain = 1.0f;
   private volatile boolean hold = false;
   /**
    * The worker sets a value here for each column it writes, and the whole array is handed to
    * renderWaterfall together with the data.
    */
   private float columnLevels[] = new float[columnCount];
   /**
    * STATE_MODIFIED marks a column written or cleared since the last frame. onDraw flips every
    * entry to STATE_OLD after taking its snapshot.
    */
   private int columnStates[] = new int[columnCount];
   private volatile float sampleScale = 1.0f;
   private boolean dirty = true;
   private volatile boolean dragging = false;
   private long columnNanos = computeColumnNanos(columnCount, 8);
   private ColorMap palette  = ColorMap.getPresets()[0];
   private int frequencyScale = 1;
   
   /** Copies used only while drawing. */
   private float[] renderData = new float[columnCount * binCount];
   private float[] renderLevels = new float[columnCount];
   private int[] renderStates = new int[columnCount];
   
   private Analyzer analyzer;
   private Bitmap bitmap;
   /** Background thread. */
   volatile Thread thread = null;
   
   private volatile int head;
   private float density = 1f;
   private Tracer profiler = new Tracer("Waterfall", true);
   /**
    * clearColumn erases this many columns starting at head. realignCursor acts only when head and
    * lastCursor are more than threshold columns apart.
    */
   private int blockSize = 3;
   private int threshold = 16;
   /**
    * Holds the column just past the last cleared block. A negative value means there is no target
    * to jump back to, which sends realignCursor down the advance-only path.
    */
   private int lastCursor = -9999;
   private Rect textBounds = new Rect();

	public WaterfallView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   
	}
   /**
    * Compute column duration.
    * @param cols Waterfall column count.
    * @param seconds Time span of the whole waterfall in seconds.
    * @return Column duration in nanoseconds.
    */
   private static long computeColumnNanos(int cols, int seconds) {
	   
      // The division runs first in integer math: 1000000000 / 512 = 1953125, and times 8 seconds
      // that gives 15625000 ns per column.
      return 1000000000 / cols * seconds;
   }

   /** Start and stop background render thread as needed. */
   private void updateThread() {
      // The worker is needed only while the view is visible and not held. Each branch runs only on
      // a change, so repeated calls with the same state do nothing.
      boolean doNeedRenderThread = getVisibility() == View.VISIBLE && !hold;
      if (doNeedRenderThread && thread == null) {
         thread = new WaterfallThread(this);
         thread.start();
      } else if (!doNeedRenderThread && thread != null) {
         Thread oldThread = thread;
         // Clearing the field is what ends the worker loop, since the loop polls view.thread. The
         // interrupt only wakes the worker from sleep, and join waits for the loop to exit.
         thread = null;

         // Block until the thread has stopped.
         oldThread.interrupt();
         try {
            oldThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   /** Retrieve display information. */
   private void updateDensity() {
      density = TypedValue.applyDimension(
         TypedValue.COMPLEX_UNIT_DIP,
         1.0f,
         getContext().getResources().getDisplayMetrics());
   }

   /** Clear a block of columns starting at the head. */
   private synchronized void clearColumn() {
      // Starts at head without moving it and wraps past the last column. lastCursor ends one past
      // the block: with head 510 and 512 columns, columns 510, 511 and 0 are cleared and
      // lastCursor becomes 1.
      int index = head;
      for (int i = 0; i < blockSize; ++i) {
         columnLevels[index] = 0;
         columnStates[index] = STATE_MODIFIED;
         for (int j = 0; j < binCount; j++) {
            spectrogram[j * columnCount + index] = 0;
         }
         index = (index + 1) % columnCount;
      }
      lastCursor = index;
   }

   /** Realign cursor drawing with the drawing of the spectrogram. */
   private synchronized void realignCursor() {
      // Example: head 100 and lastCursor 50 give dist 50 > 16. Columns 100 to 102 are cleared,
      // head jumps back to 50, columns 50 to 52 are cleared, and lastCursor is set to 50, so head
      // and lastCursor end up equal.
      int dist = Math.abs(head - lastCursor);
      if (dist > threshold) {
         int saved = lastCursor;
         clearColumn();
         head = (head + blockSize) % columnCount;
         // A negative saved value (never realigned, or dropped by onDraw) skips the jump back.
         // head and lastCursor are then both left just past the cleared block.
         if (saved >= 0) {
            head = saved;
            clearColumn();
            lastCursor = saved;
         }
      }
   }

   /** Convert dp to pixels. */
   public float dpToPx(float dp) {
      return dp * density;
   }

   /** Reset display and data. */
   public void reset() {
      dirty = true;

      // The wipe and the head reset run under the lock that the worker also takes, so the worker
      // never writes into a half-cleared buffer.
      synchronized (this) {
         head = 0;
         for (int i = 0; i < spectrogram.length; ++i) spectrogram[i] = 0;
         for (int i = 0; i < columnCount; ++i) {
            columnStates[i] = STATE_MODIFIED;
            columnLevels[i] = 0;
         }
      }
      updateThread();
      invalidate();
   }

   public void onDataChanged() {
      realignCursor();
      dirty = true;
      invalidate();
   }

   public boolean getHold () {
      return hold;
   }

   /* (non-Javadoc)
    * @see android.view.View#onAttachedToWindow()
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      updateDensity();
      updateThread();
   }

   /** Stops the worker as updateThread does; attaching again starts a new one. */
   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      Thread oldThread = thread;
      thread = null;
      if (oldThread != null) oldThread.interrupt();
   }

   /* (non-Javadoc)
    * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
    */
   @Override
   protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      updateDensity();
      updateThread();
   }

   /** Draw the next frame. */
   @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (analyzer == null ||
          analyzer.getSource() == null) {
         return;
      }

      // While held, each draw clears the block at head again, and the cursor is later drawn at the
      // middle of that block.
      if (hold) {
         // In hold mode the column is cleared right before rendering.
         clearColumn();
      }

      // This is the top displayed frequency: sample rate / FFT size * bin count. For example,
      // 48000 / 4096 * 2048 gives 24000 Hz.
      sampleScale = 1.f *
      analyzer.getSource().getSampleRate() /
      analyzer.getFftSize() *
      analyzer.getBinCount();

      // Once head drifts more than threshold columns from lastCursor, the marker is dropped so
      // that a later realignCursor takes the advance-only path.
      int dist = Math.abs(head - lastCursor);
      if (dist > threshold) {
         lastCursor = -99999;
      }

      profiler.begin("draw");

      final float spanLeft = dpToPx(36);
      final float spanTop = dpToPx(10);
      final float spanRight = dpToPx(8);
      final float spanBottom = dpToPx(12);

      float cursorTop = spanTop;
      float cursorBottom = getHeight() - spanBottom;
      plotRect.set(spanLeft, spanTop, getWidth() - spanRight, getHeight() - spanBottom);

      paint.setFilterBitmap(true);

      final int cols = columnCount;
      final int rows = Math.round(plotRect.height());

      // A new bitmap has no rendered content, so dirty is raised to send every column to the
      // renderer as modified.
      if (bitmap == null ||
          bitmap.getWidth() != cols ||
          bitmap.getHeight() != rows) {
         bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
         dirty = true;
      }

      if (dirty) {
         dirty = false;
         for (int i = 0; i < columnCount; ++i) {
            columnStates[i] = STATE_MODIFIED;
         }
      }

      // Only the copy happens under the view's lock. The states are then reset to STATE_OLD, so
      // the next frame receives as modified only the columns the worker changes in between.
      synchronized (this) {
         profiler.begin("swap a");
         WaterfallRenderer.copyWaterfall(spectrogram, columnStates, columnCount, binCount, renderData);
         profiler.end();
         profiler.begin("swap b");
         for (int i = 0; i < columnCount; ++i) {
            renderLevels[i] = columnLevels[i];
            renderStates[i] = columnStates[i];
            columnStates[i] = STATE_OLD;
         }
         profiler.end();
      }
      profiler.begin("render");
      WaterfallRenderer.renderWaterfall(
            bitmap,
            renderData,
            columnCount,
            binCount,
            renderLevels,
            renderStates,
            sampleScale,
            gain,
            palette.getColors(), frequencyScale);

      profiler.end();

      paint.setColor(0xFFFFFFFF);
      canvas.drawBitmap(bitmap, null, plotRect, paint);

      // Maps head from column units to view pixels. With 512 columns and a 1024 px plot, head 256
      // lands 512 px to the right of spanLeft.
      float c = head;
      if (hold) c += blockSize * 0.5f;
      c *= 1.f * (getWidth() - spanLeft - spanRight) / columnCount;
      c += spanLeft;

      // Draw the vertical cursor line.
      paint.setColor(0x88000000);
      canvas.drawRect(c, cursorTop, c + dpToPx(2), cursorBottom, paint);
      paint.setColor(0x88FFFFFF);
      paint.setStrokeWidth(dpToPx(1.5f));
      canvas.drawLine(c, cursorTop, c, cursorBottom, paint);

      // Draw grid lines.
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xFF888888);
      paint.setARGB(255, 50, 50, 50);
      canvas.drawLine(spanLeft, spanTop, spanLeft, getHeight() - spanBottom, paint);
      canvas.drawLine(getWidth() - spanRight, spanTop, getWidth() - spanRight, getHeight() - spanBottom, paint);

      paint.setARGB(255, 80, 80, 80);
      canvas.drawLine(spanLeft, spanTop, getWidth() - spanRight, spanTop, paint);
      canvas.drawLine(spanLeft, getHeight() - spanBottom, getWidth() - spanRight, getHeight() - spanBottom, paint);

      // Draw frequency scales.
      paint.setStyle(Paint.Style.STROKE);
      paint.setTextSize(dpToPx(14));

      // Baseline frequency scale interval distance.
      int interval = Math.round(sampleScale / 100 / 3) * 100;
      boolean inKhz = sampleScale > 1000;
      if (inKhz) {
         interval = Math.max(1, Math.round(interval / 1000)) * 1000;
      }

      // Steps upward until a label would reach the top edge. f2x maps the normalized frequency for
      // the current scale mode, and y interpolates by that amount from the plot bottom toward its
      // top.
      for (int freq = 0; ; freq += interval) {
         float normalizedFrequency = freq / sampleScale;
         final float x = FrequencyScaleEvaluator.f2x(frequencyScale, normalizedFrequency);
         final float y = MathUtils.lerp(getHeight() - spanBottom, spanTop, x);

         if (y <= spanTop) break; // Stop drawing if past top area.
         paint.setStyle(Paint.Style.STROKE);
         canvas.drawLine(spanLeft * 0.9f, y, spanLeft, y, paint);

         String text = "" + Math.round(freq);
         // In kHz mode the integer division truncates, so a frequency of 1500 would print as 1K.
         if (inKhz && freq > 0) text = Math.round(freq / 1000) + "K";

         paint.setARGB(255, 80, 80, 80);
         paint.setStyle(Paint.Style.FILL);

         paint.getTextBounds(text, 0, text.length(), textBounds);
         canvas.drawText(
            text,
            spanLeft * 0.75f - textBounds.width(),
            y + textBounds.height() * 0.5f,
            paint);
      }
      profiler.end();
   }

   /* (non-Javadoc)
    * @see android.view.View#onVisibilityChanged(android.view.View, int)
    */
   @Override
   protected void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      Log.i("Waterfall", "onVisibilityChanged " + visibility);

      updateDensity();
      updateThread();
   }

   /** Set the FFT analyzer that provides the data source. */
   public synchronized void setAnalyzer(Analyzer analyzer) {
      // A new analyzer may come with a different source, so every column is redrawn and
      // updateThread checks again whether a worker is needed.
      if (analyzer != this.analyzer) {
         this.analyzer = analyzer;
         dirty = true;
         updateThread();
         invalidate();
      }
   }

   public synchronized void setDragHold(boolean drag) {
      if (drag != dragging) {
         dragging = drag;
         // Only allow erase in non-hold mode when not dragging.
         if (!dragging && !hold) {
            realignCursor();
            dirty = true;
         }
         invalidate();
      }
   }

   public synchronized void setFrequencyScaleMode(int mode) {
      frequencyScale = mode;
      dirty = true;
      invalidate();
   }

   /** Set the amplitude gain factor. */
   public void setGain(float gain) {
      if (this.gain != gain) {
         dirty = true;
         this.gain = gain;
         invalidate();
      }
   }

   /** Set the freeze mode. */
   public void setHold(boolean hold) {
      // Entering hold stops the worker, and leaving hold starts a new one. In both cases
      // realignCursor first gets the chance to clear around the cursor.
      if (hold != this.hold) {
         dirty = true;
         this.hold = hold;
         realignCursor();
         updateThread();
         invalidate();
      }
   }

   /** Set the color palette. */
   public synchronized void setPalette(ColorMap palette) {
      this.palette = palette;
      dirty = true;
      invalidate();
   }

   /** Set the scan speed. */
   public synchronized void setTimeSpan(int timeSpan) {
      long newColumnNanos = computeColumnNanos(columnCount, timeSpan);
      if (newColumnNanos != columnNanos) {
         columnNanos = newColumnNanos;
         dirty = true;
         invalidate();
      }
   }

   /**
    * The worker loop ticks about every millisecond. Each tick it records from the analyzer and
    * turns the elapsed wall time into whole columns. It then writes one spectrum into each of
    * those columns and posts an invalidate to the UI thread.
    */
   private static class WaterfallThread extends Thread {
      WaterfallView view;

      public WaterfallThread(WaterfallView view) {
         this.view = view;
      }

      @Override
      public void run() {
         Log.i("Waterfall", "waterfall thread start");
         final Tracer profiler = new Tracer("WaterfallThread");

         float[] buffer = new float[view.binCount];
         long previousTime = System.nanoTime();

         final Runnable invalidateRunnable = new Runnable() {
            @Override public void run() {
               view.invalidate();
            }
         };
         // Stops once updateThread or a detach clears view.thread; interrupt() only cuts a sleep
         // short.
         while (view.thread != null) {
            try {
               sleep(1);
            } catch (InterruptedException e) { }

            // While dragging or held, nothing is written, and previousTime is reset so that
            // resuming does not produce a burst of catch-up columns.
            if (view.dragging || view.hold) {
               if (view.hold) {
                  try {
                     sleep(10);
                  } catch (InterruptedException e) { }
               }
               previousTime = System.nanoTime();
               // Skip drawing in dragging/stopped state.
               continue;
            }
            synchronized (view) {
               final Analyzer analyzer = view.analyzer;
               // Determine elapsed number of columns.
               final int cols = view.columnCount;
               final int rows = view.binCount;
               final long columnNanos = view.columnNanos;

               if (analyzer == null) continue;

               profiler.begin("fetch");
               analyzer.record();
               profiler.end();

               final long time = System.nanoTime();
               // Example: columnNanos of 15625000 and 40 ms elapsed give 2 columns. previousTime
               // then advances by 31.25 ms, carrying the remaining 8.75 ms into the next tick.
               int columns = (int) ((time - previousTime) / columnNanos);
               if (columns == 0) continue;
               if (columns < 0) {
                  previousTime = time;
                  continue;
               }
               previousTime += columns * columnNanos;

               profiler.begin("process");
               float[] spectrum = analyzer.computeSpectrum();
               profiler.end();
               if (spectrum == null) continue;

               profiler.begin("convert");
               // Copy the spectrum into each elapsed column, padding missing bins with zero.
               final int hd = view.head;
               // The same spectrum fills every elapsed column, so a slow tick leaves repeated
               // columns rather than gaps. Bins beyond spectrum.length are zeroed.
               for (int dest = 0; dest < columns; ++dest) {
                  final int index = (hd + dest) % cols;

                  for (int row = 0; row < rows; ++row) {
                     if (row < spectrum.length) {
                        view.spectrogram[row * cols + index] = spectrum[row];
                     } else {
                        view.spectrogram[row * cols + index] = 0;
                     }
                  }
               }

               // Propagate sample updates to the view.
               float level = 1.f * spectrum.length / rows / view.sampleScale;
               // Each written column records level, which is the ratio of spectrum bins to rows
               // divided by sampleScale, and is marked modified for the next onDraw.
               for (int n = 0; n < columns; ++n) {
                  int index = (hd + n) % cols;
                  view.columnLevels[index] = level;
                  view.columnStates[index] = STATE_MODIFIED;
               }

               view.head = (hd + columns) % cols;
               profiler.end();
            }

            view.post(invalidateRunnable);
         }
         Log.i("Waterfall", "waterfall thread stop");
      }
   }
   private static final int STATE_MODIFIED = 0;
   private static final int STATE_OLD = 1;
}
