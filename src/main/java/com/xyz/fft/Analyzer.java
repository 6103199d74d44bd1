/*
 * Turns the newest recorded samples into a magnitude spectrum. A caller sizes the buffers with
 * configure and attaches a recorder with setSource. record then copies the recorder's latest
 * samples into recordBuffer, and computeSpectrum windows, transforms and scales the tail of that
 * buffer. Every method that touches this state holds the instance lock, so record and
 * computeSpectrum never overlap.
 */
package com.xyz.fft;

/**
 * Computes magnitude spectra from the latest recorded audio.
 */
class Analyzer {
   private AudioRecorder source;
   private FFT fft;
   private float[] timeBuffer;
   private float[] imagBuffer;
   private float[] magnitudes;
   
   /**
    * Holds the latest 16384 samples. computeSpectrum reads the last width entries of this buffer,
    * so the width passed to configure must not exceed 16384.
    */
   private float[] recordBuffer = new float[16384];
   private Tracer profiler = new Tracer("Analyzer");
   /** Window function. */
   private WindowFunction window =
      WindowFunction.getWindows()[0];
   
   public Analyzer() {}
   
   public AudioRecorder getSource() {
      return source;
   }
   
   /**
    * Must run before computeSpectrum. height sets how many bins are kept, and those are taken from
    * the first height FFT outputs, so height should not exceed width.
    */
   public synchronized void configure(int width, int height) {
      fft = new FFT(width);
      timeBuffer = new float[width];
      imagBuffer = new float[width];
      magnitudes = new float[height];
   }
   
   public synchronized void setSource(AudioRecorder recorder) {
      this.source = recorder;
   }
   
   public synchronized void setWindow(WindowFunction windowFunction) {
      this.window = windowFunction;
   }
   
   public int getFftSize() {
      return timeBuffer.length;
   }
   
   public int getBinCount() {
      return magnitudes.length;
   }
   
   public synchronized void record() {
      if (source == null) return;
      
      profiler.begin("rec");
      source.copyLatest(recordBuffer);
      profiler.end();
   }
   
   /**
    * Windows and transforms the most recent samples into scaled magnitudes.
    * The returned array is reused and is only valid until the next call.
    */
   public synchronized float[] computeSpectrum() {
      if (source == null) return null;
      
      profiler.reset();
      profiler.begin("init");
      final int n = timeBuffer.length;
      // Only work on most recent data.
      for (int i = 0; i < n; ++i) {
         timeBuffer[i] = recordBuffer[recordBuffer.length - n + i];
         // The input is real, so the imaginary part is zeroed before every transform.
         imagBuffer[i] = 0;
      }
      profiler.end();
      
      profiler.begin("windowing");
      window.applyTo(timeBuffer);
      profiler.end();

      profiler.begin("FFT");
      fft.transform(timeBuffer, imagBuffer);
      profiler.end();

      profiler.begin("norm");
      final int m = magnitudes.length;

      for (int i = 0; i < m; ++i) {
         float re = timeBuffer[i];
         float im = imagBuffer[i];

         magnitudes[i] = (float)Math.sqrt(re * re + im * im) * 3.0517577e-07f;
      }
      profiler.end();


      return magnitudes;
   }

}
