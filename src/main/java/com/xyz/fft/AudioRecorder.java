/*
 * Records 16-bit PCM microphone audio on the base class's capture thread and keeps the newest
 * samples in a large ring buffer for other threads to read. onStart runs once to open a recorder,
 * then onRead is called in a loop and onStop after the loop ends. copyLatest reads through
 * writeIndex, the one position shared by writer and reader, and the fields are volatile so values
 * written on one thread are seen on the other.
 */
package com.xyz.fft;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class AudioRecorder extends RecorderBase {
    private volatile AudioRecord recorder;
    private volatile short[] readBuffer;
    private volatile short[] ringBuffer;
    private volatile int writeIndex;
    private volatile float[] spare;
    private volatile boolean running;
    volatile int sampleRate;

    public AudioRecorder() {
        super();
        // Each read fetches up to 256 shorts, which is 128 frames with a stereo layout.
        readBuffer = new short[256];
        // 1 << 20 = 1,048,576 samples, and copyLatest needs dest.length no larger than this.
        ringBuffer = new short[1 << 20];
        writeIndex = 0;
        spare = new float[32];
        running = true;
        // Placeholder rate until onStart replaces it with the rate the started recorder reports.
        sampleRate = 1000;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    // Copies the most recent dest.length samples out of the ring buffer.
    public void copyLatest(float[] dest) {
        final short[] ring = ringBuffer;
        final int numSamples = dest.length;
        final int ringLength = ring.length;
        // Steps back from the write position and wraps, e.g. writeIndex 100 and 256 samples gives
        // i = 1,048,420, so reading runs to the end of the ring and on through index 99.
        int i = writeIndex - numSamples;
        if (i < 0) {
            i += ringLength;
        }
        for (int j = 0; j < numSamples; ++ j) {
            // Samples are copied unscaled, so values lie in -32768..32767.
            dest[j] = ring[i];
            ++ i;
            if (i >= ringLength) {
                i = 0;
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    // Tries each source, channel layout and rate until a recorder starts.
    void onStart() {
        Log.i("Recorder", "start");
        // Stays false if all 20 combinations (2 sources, 2 layouts, 5 rates) fail, and recorder
        // then stays null so onRead and onStop do nothing.
        running = false;
        recorder = null;
        final int[] rates = { 44100, 48000, 22050, 16000, 11025 };
        final int[] formats = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
        final int[] sources = { AudioSource.DEFAULT, AudioSource.MIC };
        for (int source : sources) {
            for (int channel : formats) {
                for (int rate : rates) {
                    recorder = null;
                    try {
                        // An unsupported combination throws IllegalArgumentException here, leaving
                        // recorder null so the next one is tried.
                        recorder = new AudioRecord(source, rate, channel, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(rate, channel, AudioFormat.ENCODING_PCM_16BIT));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (recorder != null) {
                        try {
                            recorder.startRecording();
                            running = true;
                            sampleRate = recorder.getSampleRate();
                            Log.i("Recorder", "ok");
                            return;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only when startRecording threw, and the failed recorder is released
                    // before the next attempt.
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        }
    }

    void onStop() {
        if (recorder != null) {
            Log.i("Recorder", "stop");
            recorder.stop();
            recorder.release();
            recorder = null;
            Log.i("Recorder", "RECSTOP");
        }
    }

    // Appends the first channel of each read frame to the ring buffer.
    void onRead() {
        if (recorder != null) {
            int numRead = recorder.read(readBuffer, 0, readBuffer.length);
            final int channelCount = recorder.getChannelCount();
            if (numRead > 0) {
                int i = writeIndex;
                final int ringLength = ringBuffer.length;
                // j steps by channelCount, so with stereo it takes indices 0, 2, 4 and so on and
                // drops the second channel.
                for (int j = 0; j < numRead; j += channelCount) {
                    ringBuffer[i] = readBuffer[j];
                    ++ i;
                    if (i >= ringLength) {
                        i = 0;
                    }
                }
                writeIndex = i;
            }
        }
    }
}
