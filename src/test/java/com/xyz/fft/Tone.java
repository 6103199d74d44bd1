/*
 * Installs a sine generator as ShadowAudioRecord's global source provider, so every AudioRecord
 * created afterwards reads it; play builds and registers it, get hands each record its cached
 * source.
 */
package com.xyz.fft;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Feeds Robolectric's AudioRecord, the microphone's stand-in, a continuous tone: one source per
 * AudioRecord, its phase carried from read to read and paced to real time.
 */
class Tone implements ShadowAudioRecord.AudioRecordSourceProvider {
    static final double AMPLITUDE = 2000;
    /**
     * Volatile so a value set from the test thread is seen by the reading thread at the next
     * sample.
     */
    volatile double hz;
    /**
     * Weak keys let dropped records free their sources.
     */
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
            Collections.synchronizedMap(new WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>());

    private Tone(double hz) {
        this.hz = hz;
    }

    static Tone play(double hz) {
        Tone tone = new Tone(hz);
        ShadowAudioRecord.setSourceProvider(tone);
        return tone;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        final int rate = record.getSampleRate();
        final int channels = record.getChannelCount();
        return sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = System.nanoTime();
            long frames;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int count = size / channels;
                // Nanoseconds until the end of this batch is due, e.g. rate 44100, frames 0, count
                // 4410 gives start plus 100 ms, minus now.
                long wait = start + (long) ((frames + count) * 1e9 / rate) - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        // Interrupted reads return nothing and leave frames unchanged, so the tone
                        // resumes where it stopped.
                        return 0;
                    }
                }
                for (int f = 0; f < count; ++f, ++frames) {
                    short s = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * hz * frames / rate));
                    for (int c = 0; c < channels; ++c) {
                        data[offset + f * channels + c] = s;
                    }
                }
                // Counts shorts written; a size not divisible by channels is rounded down to whole
                // frames.
                return count * channels;
            }
        });
    }
}
