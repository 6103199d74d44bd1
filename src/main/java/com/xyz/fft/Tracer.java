/*
 * Times nested code sections. begin pushes a name and start time onto fixed stacks, end pops the
 * latest and logs its elapsed milliseconds indented by depth, and reset drops every open section.
 * Each call does nothing unless enabled, and both constructors leave it false.
 */
package com.xyz.fft;

import android.util.Log;

public class Tracer {
    private String tag;
    private boolean enabled;
    private String[] names;
    private long[] startTimes;
    private int depth;

    public Tracer(String tag) {
        // Nesting is limited to 32 open sections, and each end must pair with an earlier begin.
        this.names = new String[32];
        this.startTimes = new long[32];
        this.depth = 0;
        this.tag = tag;
        this.enabled = false;
    }

    // Tracing stays disabled regardless of the flag passed in.
    public Tracer(String tag, boolean enabled) {
        this.names = new String[32];
        this.startTimes = new long[32];
        this.depth = 0;
        this.tag = tag;
        this.enabled = enabled;
        this.enabled = false;
    }

    public void end() {
        if (this.enabled) {
            --this.depth;
            final String name = this.names[this.depth];
            final long startTime = this.startTimes[this.depth];
            // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns logs as "2.50 ms".
            final double dt = (System.nanoTime() - startTime) / 1.0E6;
            String prefix = "";
            // Adds two spaces for each outer section still open.
            for (int i = 0; i < this.depth; ++i) {
                prefix += "  ";
            }
            Log.i(this.tag, prefix + name + " " + String.format("%.2f", dt) + " ms");
        }
    }

    public void begin(final String name) {
        if (this.enabled) {
            this.names[this.depth] = name;
            this.startTimes[this.depth] = System.nanoTime();
            ++this.depth;
        }
    }

    public void reset() {
        if (this.enabled) {
            this.depth = 0;
            Log.i(this.tag, "-");
        }
    }
}
