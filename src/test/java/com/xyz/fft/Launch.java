/*
 * Starts MainActivity under Robolectric the way a host would. It first grants the recording
 * permission and starts a Tone at the frequency from the tone system property. It then waits until
 * the capture holds samples, runs the due main-thread work and saves the drawn decor view as a
 * PNG. waitForSamples is static and package-visible so MainActivityTest can reuse it after its own
 * launches.
 */
package com.xyz.fft;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches MainActivity as its host would, with a tone (Hz from -Dtone) at the
 * microphone, and writes what the window shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // The grant must come before setup(), which runs create, start and resume; without it the
        // activity asks for the permission and starts no audio, as MainActivityTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without -Dtone the frequency is 1000 Hz; a value that is not a number throws
        // NumberFormatException before the activity is built.
        Tone.play(Double.parseDouble(System.getProperty("tone", "1000")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Launch.waitForSamples(activity);
        // Runs the work queued on the main looper, so the frame drawn below is taken after it.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // A relative path, resolved against the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /** Waits until the capture has filled the samples that the analyzer reads. */
    static void waitForSamples(MainActivity activity) throws InterruptedException {
        float[] latest = new float[16384];
        // The deadline is 10 s in nanoseconds; the sleep is the loop's update step, so each failed
        // check waits 20 ms before the next.
        for (long end = System.nanoTime() + 10000000000L; System.nanoTime() < end; Thread.sleep(20)) {
            activity.audioSource.copyLatest(latest);
            // Only the first two samples are checked; while both read exactly 0 the buffer counts
            // as unfilled.
            if (latest[0] != 0 || latest[1] != 0) {
                return;
            }
        }
        throw new AssertionError("the capture filled no samples");
    }
}
