/*
 * Runs a subclass's capture hooks on a daemon thread. start calls onStart on the caller's thread
 * and then loops onRead. stop ends the loop and waits, so onStop has run on the worker before stop
 * returns unless the wait is interrupted.
 */
package com.xyz.fft;

public abstract class RecorderBase {
    Thread thread;
    CaptureLoop worker;

    abstract void onStart();

    abstract void onStop();

    abstract void onRead();

    public void start() {
        // A second start while a thread exists does nothing.
        if (this.thread == null) {
            this.onStart();
            this.worker = new CaptureLoop();
            (this.thread = new Thread(this.worker)).setDaemon(true);
            this.thread.start();
        }
    }

    public void stop() {
        if (this.thread != null) {
            this.worker.running = false;
            this.worker = null;
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even after an interrupted join, so start can run again.
            this.thread = null;
        }
    }

    // Reads continuously until stopped, then releases the source.
    class CaptureLoop
            implements Runnable {
        volatile boolean running;

        CaptureLoop() {
            this.running = true;
        }

        @Override
        public void run() {
            while (this.running) {
                onRead();
            }
            onStop();
        }
    }
}
