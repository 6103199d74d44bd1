/*
 * Exercises each control of MainActivity through the activity Robolectric builds, with a Tone at
 * HZ feeding its capture, and judges results mostly by reading pixels of the drawn graph and
 * waterfall. Each test starts with launch, which grants the permission or not, starts the tone,
 * runs setup and the due main-looper work; the no-argument form also waits for samples. close runs
 * after each test, tearing the activity down and dismissing shown dialogs, and one test also calls
 * it midway so it can launch twice. Helpers turn a frequency into the graph column or waterfall
 * row where it should appear, and find where the curve peaks or which waterfall columns show the
 * tone.
 */
package com.xyz.fft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yinpinfen.xisagyioeowpt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The jobs of MainActivity, each through the activity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The test tone's frequency; expected positions are derived from it through binHz, graphX and
     * waterfallY rather than fixed pixel values.
     */
    static final double HZ = 600;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Kept so a test can change the playing frequency mid-run through tone.hz.
     */
    private Tone tone;

    /** Launches MainActivity with a tone at the microphone, RECORD_AUDIO granted when asked. */
    private void launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        tone = Tone.play(HZ);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A zero duration runs only what is already due on the main looper, without advancing its
        // clock.
        idle(0);
    }

    private void launch() throws InterruptedException {
        launch(true);
        // Tests that need no samples call launch(boolean) directly, since waiting would fail with
        // no capture running.
        Launch.waitForSamples(activity);
    }

    @After
    public void close() {
        // Null when launch was never reached or a test has already destroyed the activity and
        // cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Any dialog still showing after the teardown is dismissed here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs each task due in that span; 250 ms lets
        // delayed posts run, such as the permission request and the popup closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the work the click posts before the test reads any state.
        idle(0);
    }

    /** Opens a spinner's popup; its content holds the title, then a ScrollView of rows. */
    private ViewGroup popup(int spinner) {
        click(spinner);
        // The popup read is the latest one the application has shown, so a spinner that shows none
        // would hand back an earlier popup.
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static ViewGroup rows(ViewGroup popup) {
        // Child 1 is the ScrollView and its child 0 holds the rows; a different popup layout
        // breaks these casts with ClassCastException or a null.
        return (ViewGroup) ((ViewGroup) popup.getChildAt(1)).getChildAt(0);
    }

    /** Opens a spinner's popup and picks a row, as a finger would. */
    private void pick(int spinner, int row) {
        rows(popup(spinner)).getChildAt(row).performClick();
        // 250 ms is enough for the popup to close after a pick, as
        // spinnerPopupMarksTheSelectionAndCallsItsListener checks.
        idle(250);
    }

    private static void touch(View view, int action, float y) {
        long t = System.currentTimeMillis();
        // One event at the view's horizontal centre, with down time and event time both now and no
        // meta state; only y varies between callers.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, y, 0));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the view every 40 ms for the given time, as a display would, and returns the last frame. */
    private static Bitmap scroll(View view, long ms) throws InterruptedException {
        // Real time, not looper time, passes between draws, so the waterfall, whose worker thread
        // runs on its own, can add columns; ms is turned into nanoseconds for the deadline.
        for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; Thread.sleep(40)) {
            draw(view);
        }
        return draw(view);
    }

    private float binHz() {
        // Hz per FFT bin: for example, a sample rate of 48000 with an FFT size of 4096 gives about
        // 11.72 Hz.
        return activity.audioSource.getSampleRate() / (float) activity.spectrumAnalyzer.getFftSize();
    }

    /** The graph column where a frequency lies under the given frequency scale mode. */
    private float graphX(double hz, int mode) {
        int n = activity.spectrumAnalyzer.getBinCount();
        int width = (int) (activity.fftView.getWidth() - activity.fftView.dpToPx(17.5f));
        // Hz over binHz is the bin index, and dividing by n - 1 gives the fraction across bins 0
        // to n - 1. f2x bends that fraction under the mode, and the graph width turns it into
        // pixels. With 11.72 Hz bins, 600 Hz is bin 51.2; with n = 513 that is 51.2 / 512 = 0.1
        // before f2x.
        return FrequencyScaleEvaluator.f2x(mode, (float) (hz / binHz() / (n - 1))) * width;
    }

    /** The graph column where the drawn curve stands highest. */
    private int peakColumn() {
        // The view is drawn first so graphBitmap holds the current spectrum before it is scanned.
        draw(activity.fftView);
        Bitmap graph = activity.fftView.graphBitmap;
        int best = -1;
        int bestRow = Integer.MAX_VALUE;
        for (int x = 0; x < graph.getWidth(); ++x) {
            // Rows are scanned only above the best row found so far, so a later column wins only
            // when its curve pixel is strictly higher. Ties keep the leftmost column, and if no
            // such pixel exists anywhere the result stays -1.
            for (int y = 0; y < bestRow; ++y) {
                // This is the stroke colour GraphRenderer paints, as RulesTest checks; the fill
                // under the curve uses another colour and is passed over.
                if (graph.getPixel(x, y) == 0xFF00FFFF) {
                    best = x;
                    bestRow = y;
                }
            }
        }
        return best;
    }

    private static int luminance(int c) {
        // A plain mean of the three channels, from 0 to 255; alpha is ignored.
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    /** The waterfall row where a frequency lies, as WaterfallView places its labels. */
    private float waterfallY(View waterfall, double hz, int mode) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Unlike graphX, the top of this range is binHz times the bin count, not times the count
        // minus one.
        float topHz = binHz() * activity.spectrumAnalyzer.getBinCount();
        float x = FrequencyScaleEvaluator.f2x(mode, (float) (hz / topHz));
        // x = 0 lands 12 dp above the bottom and x = 1 lands 10 dp from the top, so higher
        // frequencies sit higher.
        return MathUtils.lerp(waterfall.getHeight() - 12 * density, 10 * density, x);
    }

    /**
     * Counts the plot columns whose tone row is bright (brighter than the cursor over black); every
     * column bright anywhere is so at the tone's row.
     */
    private int toneColumns(View waterfall, Bitmap frame, int mode) {
        float density = activity.getResources().getDisplayMetrics().density;
        int expected = Math.round(waterfallY(waterfall, HZ, mode));
        int count = 0;
        // Only the plot area is scanned: from 37 dp in from the left, past the label strip, to 9
        // dp from the right, and from 11 dp below the top to 13 dp above the bottom.
        for (int x = Math.round(37 * density); x < frame.getWidth() - 9 * density; ++x) {
            int brightest = -1;
            for (int y = Math.round(11 * density); y < frame.getHeight() - 13 * density; ++y) {
                // Starting at -1 takes the first row; a later row replaces it only when strictly
                // brighter, so ties keep the topmost.
                if (brightest < 0 || luminance(frame.getPixel(x, y)) > luminance(frame.getPixel(x, brightest))) {
                    brightest = y;
                }
            }
            if (luminance(frame.getPixel(x, brightest)) > 150) {
                // A bright column whose brightest row lies more than 3 rows from the tone fails
                // the test rather than being left uncounted.
                assertEquals("column " + x, expected, brightest, 3);
                ++count;
            }
        }
        return count;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a name declared in a
        // superclass throws NoSuchFieldException; setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void launchInflatesEveryControlAndStartsAudio() throws Exception {
        launch();
        int[] ids = {R.id.view_mode, R.id.view_mode_graph, R.id.view_mode_waterfall, R.id.hold_mode,
                R.id.hold_mode_play, R.id.hold_mode_pause, R.id.restart_button, R.id.peak_button,
                R.id.clear_peaks_button, R.id.waterfall_size, R.id.waterfall_color, R.id.graph_scale,
                R.id.window_function, R.id.frequency_scale, R.id.fftView, R.id.waterfallView,
                R.id.frequency_bar, R.id.volume_slider, R.id.adView};
        for (int id : ids) {
            assertNotNull(view(id));
        }
        // The source must be running and must be the same object the analyzer reads from.
        assertTrue(activity.audioSource.isRunning());
        assertSame(activity.audioSource, activity.spectrumAnalyzer.getSource());
        assertTrue(activity.fftView.isShown());
        assertTrue(view(R.id.adView).isShown() && view(R.id.adView).getHeight() > 0);
        // A non-negative column means the curve was drawn at least once in the stroke colour.
        assertTrue(peakColumn() >= 0);
    }

    /**
     * Replaces AudioRecord's native buffer-size query with a negative size, so no source the
     * activity tries can start.
     */
    @Implements(AudioRecord.class)
    public static class FailingAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return -2;
        }
    }

    @Test
    @Config(shadows = FailingAudioRecord.class)
    public void noWorkingSourceShowsTheErrorDialog() {
        // Launched without waiting for samples, since none will ever arrive.
        launch(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No compatible audio source found.", shadowOf(dialog).getMessage());
        assertEquals("Ignore", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Report", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Both stay null: the activity keeps no half-built source after the failure.
        assertNull(activity.audioSource);
        assertNull(activity.spectrumAnalyzer.getSource());
    }

    @Test
    public void withoutPermissionItIsRequestedOrExplainedAndAudioStaysOff() {
        launch(false);
        // The request is not made during setup itself but within 250 ms of looper time afterwards.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(250);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertNull(activity.audioSource);
        // Ends the first activity so the second launch builds a new one with the rationale flag
        // set.
        close();

        // With the rationale flag set, the activity first shows an explanation instead of
        // requesting; its positive button then makes the request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        launch(false);
        idle(250);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.audioSource);
        // A resume explains again; the dialog goes with its activity.
        controller.pause().resume();
        idle(250);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        controller.pause().stop().destroy();
        // Cleared so close skips the teardown already done here.
        controller = null;
        assertFalse(dialog.isShowing());
        // Destroying the activity also clears the static dialog reference.
        assertNull(MainActivity.dialog);
    }

    @Test
    public void graphPeaksAtTheToneWithHzLabels() throws Exception {
        launch();
        // Mode 2 is used because the launch state must already map frequencies that way; the peak
        // may be up to 2 columns off.
        assertEquals(graphX(HZ, 2), peakColumn(), 2);
        Bitmap frame = draw(activity.fftView);
        boolean label = false;
        // The bottom 18 rows hold the Hz labels; the curve's stroke and fill carry no red, so a
        // pixel there with red above 128 can only come from a label.
        for (int y = frame.getHeight() - 18; y < frame.getHeight(); ++y) {
            for (int x = 0; x < frame.getWidth(); ++x) {
                label |= Color.red(frame.getPixel(x, y)) > 128;
            }
        }
        assertTrue(label);
    }

    @Test
    public void waterfallShowsTheToneAsABrightLine() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        View waterfall = view(R.id.waterfallView);
        // 600 ms of real time gives the waterfall enough columns for at least 5 of them to show
        // the tone.
        Bitmap frame = scroll(waterfall, 600);
        assertTrue(toneColumns(waterfall, frame, 2) >= 5);
        int labels = 0;
        // The leftmost 27 dp hold the frequency labels; more than 20 pixels brighter than 50 count
        // as drawn labels.
        for (int x = 0; x < 27 * activity.getResources().getDisplayMetrics().density; ++x) {
            for (int y = 0; y < frame.getHeight(); ++y) {
                labels += luminance(frame.getPixel(x, y)) > 50 ? 1 : 0;
            }
        }
        assertTrue(labels > 20);
    }

    @Test
    public void waterfallCursorClearsABlockAndResetClearsEveryColumn() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        WaterfallView waterfall = view(R.id.waterfallView);
        // 500 ms of scrolling comes before the pause; the indices head - 4 and head + 2 below are
        // only in range while head lies between 4 and 509.
        scroll(waterfall, 500);
        click(R.id.hold_mode_pause);
        Bitmap frame = draw(waterfall);
        int head = (Integer) field(waterfall, "head");
        float[] levels = (float[]) field(waterfall, "columnLevels");
        // The column four behind the write head holds signal, while the head and the two columns
        // after it are zero, so the cursor clears a block of three.
        assertTrue(levels[head - 4] > 0);
        assertEquals(0, levels[head] + levels[head + 1] + levels[head + 2], 0);
        // The cursor line stands on the middle of the cleared block.
        float density = activity.getResources().getDisplayMetrics().density;
        // 512 columns span the frame width less 44 dp, starting 36 dp in; head + 1.5 is the middle
        // of the three cleared columns. For example, with density 1 and a 556 px frame each column
        // is 1 px wide, so head 100 puts the line at x = 137.5.
        float x = 36 * density + (head + 1.5f) * (frame.getWidth() - 44 * density) / 512;
        int y = frame.getHeight() - 30;
        int line = 0;
        for (int i = -1; i <= 1; ++i) {
            // Takes the brightest of three neighbouring pixels, so the check survives rounding x
            // by one pixel either way.
            line = Math.max(line, luminance(frame.getPixel(Math.round(x) + i, y)));
        }
        assertTrue(line > 100);
        // The line is narrow: six pixels to its right the frame is dark.
        assertTrue(luminance(frame.getPixel(Math.round(x) + 6, y)) < 30);

        waterfall.reset();
        assertEquals(0, field(waterfall, "head"));
        // levels is the array read before reset, so these checks pass only if reset zeroes it in
        // place rather than replacing it.
        for (float level : levels) {
            assertEquals(0, level, 0);
        }
        for (float value : (float[]) field(waterfall, "spectrogram")) {
            assertEquals(0, value, 0);
        }
    }

    @Test
    public void viewModeShowsTheMatchingViewAndControls() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        int[] ids = {R.id.fftView, R.id.waterfallView, R.id.restart_button, R.id.peak_button,
                R.id.waterfall_size, R.id.waterfall_color, R.id.graph_scale};
        // Same order as ids; INVISIBLE keeps a control's space in the layout, while GONE gives it
        // up.
        int[] waterfall = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        int[] graph = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE};
        for (int i = 0; i < ids.length; ++i) {
            assertEquals(waterfall[i], view(ids[i]).getVisibility());
        }
        WaterfallView waterfallView = view(R.id.waterfallView);
        Thread worker = waterfallView.thread;
        ViewGroup parent = (ViewGroup) waterfallView.getParent();
        int index = parent.indexOfChild(waterfallView);
        // Detaching the view must end its worker within a second, and re-attaching it must start a
        // new one.
        parent.removeView(waterfallView);
        worker.join(1000);
        assertFalse(worker.isAlive());
        parent.addView(waterfallView, index);
        assertNotNull(waterfallView.thread);
        click(R.id.view_mode_graph);
        for (int i = 0; i < ids.length; ++i) {
            assertEquals(graph[i], view(ids[i]).getVisibility());
        }
        // Switching back to the graph leaves the waterfall with no worker.
        assertNull(((WaterfallView) view(R.id.waterfallView)).thread);
    }

    @Test
    public void pauseFreezesBothViewsAndPlayResumes() throws Exception {
        launch();
        int column = peakColumn();
        click(R.id.hold_mode_pause);
        // The tone moves while the display is held; the 500 ms of real time gives the capture time
        // to pick it up, yet the graph must not change.
        tone.hz = 2 * HZ;
        Thread.sleep(500);
        assertEquals(column, peakColumn());
        click(R.id.hold_mode_play);
        // After play the graph follows the new tone at 1200 Hz.
        assertEquals(graphX(2 * HZ, 2), peakColumn(), 2);

        click(R.id.view_mode_waterfall);
        View waterfall = view(R.id.waterfallView);
        scroll(waterfall, 300);
        click(R.id.hold_mode_pause);
        Bitmap frozen = draw(waterfall);
        // sameAs compares pixels, so the held waterfall must stay identical across 300 ms of draws
        // and must change once play resumes.
        assertTrue(frozen.sameAs(scroll(waterfall, 300)));
        click(R.id.hold_mode_play);
        assertFalse(frozen.sameAs(scroll(waterfall, 300)));
    }

    @Test
    public void peakMarksUpToFourPeaksAndClearReturnsToPlay() throws Exception {
        launch();
        draw(activity.fftView);
        click(R.id.peak_button);
        assertEquals(R.id.hold_mode_pause, ((RadioGroup) view(R.id.hold_mode)).getCheckedRadioButtonId());
        assertEquals(View.GONE, view(R.id.peak_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.clear_peaks_button).getVisibility());
        // Cleared so that only the POINT entries from the next draw are read.
        ShadowLog.clear();
        draw(activity.fftView);
        List<ShadowLog.LogItem> points = ShadowLog.getLogsForTag("POINT");
        assertTrue(points.size() >= 1 && points.size() <= 4);
        boolean tonePeak = false;
        for (ShadowLog.LogItem point : points) {
            // The third space-separated word of each entry is parsed as whole Hz; a peak within
            // two bins of HZ counts as the tone.
            int hz = Integer.parseInt(point.msg.split(" ")[2]);
            tonePeak |= Math.abs(hz - HZ) <= 2 * binHz();
        }
        assertTrue(tonePeak);

        click(R.id.clear_peaks_button);
        assertEquals(R.id.hold_mode_play, ((RadioGroup) view(R.id.hold_mode)).getCheckedRadioButtonId());
        assertFalse(activity.fftView.getHold());
        assertEquals(View.VISIBLE, view(R.id.peak_button).getVisibility());
        assertEquals(View.GONE, view(R.id.clear_peaks_button).getVisibility());
    }

    @Test
    public void frequencyBarRowsConfigureTheAnalyzerAndBothViewsFollow() throws Exception {
        launch();
        FrequencyBar bar = view(R.id.frequency_bar);
        Analyzer analyzer = activity.spectrumAnalyzer;
        for (int row = 0; row < activity.analysisSettings.length; ++row) {
            // Aims at the middle of each row inside the band from 5% to 95% of the bar's height.
            // With 9 rows on a 900 px bar, row 2 lies at 900 × (0.05 + 0.9 × 2.5 / 9) = 270.
            float y = bar.getHeight() * (0.05f + 0.9f * (row + 0.5f) / activity.analysisSettings.length);
            touch(bar, MotionEvent.ACTION_DOWN, y);
            touch(bar, MotionEvent.ACTION_UP, y);
            // Each analysisSettings row holds the FFT size, then the bin count.
            assertEquals(activity.analysisSettings[row][0], analyzer.getFftSize());
            assertEquals(activity.analysisSettings[row][1], analyzer.getBinCount());
            // Records and computes directly, outside the views, so the spectrum checked is the one
            // for this row's settings.
            analyzer.record();
            float[] spectrum = analyzer.computeSpectrum();
            int strongest = 0;
            for (int i = 1; i < spectrum.length; ++i) {
                strongest = spectrum[i] > spectrum[strongest] ? i : strongest;
            }
            // The strongest bin must lie within one of HZ / binHz, and that index changes with
            // each row's FFT size.
            assertEquals("row " + row, HZ / binHz(), strongest, 1);
            assertEquals("row " + row, graphX(HZ, 2), peakColumn(), 2);
        }
        // Columns recorded at {2048, 512} and at {4096, 256} line up.
        click(R.id.view_mode_waterfall);
        View waterfall = view(R.id.waterfallView);
        scroll(waterfall, 800);
        // The middle of the bar must land on the 4096-point row; the waterfall then needs at least
        // 20 tone columns on the same row across both settings.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 0.5f);
        touch(bar, MotionEvent.ACTION_UP, bar.getHeight() * 0.5f);
        assertEquals(4096, analyzer.getFftSize());
        assertTrue(toneColumns(waterfall, scroll(waterfall, 400), 2) >= 20);
    }

    @Test
    public void volumeGainReachesGraphAndWaterfall() throws Exception {
        launch();
        VolumeSlider slider = view(R.id.volume_slider);
        View waterfall = view(R.id.waterfallView);
        int[] tone = new int[2];
        for (int i = 0; i < 2; ++i) {
            // y = 0 sets the value to 0 and y = height sets it to 1; value 0 keeps the tone
            // visible on the waterfall, while value 1 hides it.
            float y = i * slider.getHeight();
            touch(slider, MotionEvent.ACTION_DOWN, y);
            touch(slider, MotionEvent.ACTION_UP, y);
            assertEquals(i, slider.getValue(), 0);
            click(R.id.view_mode_waterfall);
            tone[i] = toneColumns(waterfall, scroll(waterfall, 400), 2);
            click(R.id.view_mode_graph);
        }
        assertTrue(tone[0] >= 5);
        assertEquals(0, tone[1]);
        // With a gain of 0 the curve lies flat on the bottom; with 32 the tone rises above it.
        draw(activity.fftView);
        // A copy of the curve's screen rows at slider value 1; resampled holds y positions, so a
        // smaller value is higher.
        float[] flat = activity.fftView.resampled.clone();
        // Pressing at the top sets value 0 again without lifting, and the graph is redrawn with
        // the larger gain.
        touch(slider, MotionEvent.ACTION_DOWN, 0);
        draw(activity.fftView);
        int peak = Math.round(graphX(HZ, 2));
        assertEquals(flat[0], flat[peak], 0);
        // The tone must rise more than 50 pixels above the flat line.
        assertTrue(activity.fftView.resampled[peak] < flat[peak] - 50);
    }

    /** The spectrum's share outside the tone's main lobe. */
    private float leakage() {
        activity.spectrumAnalyzer.record();
        float[] spectrum = activity.spectrumAnalyzer.computeSpectrum();
        float far = 0;
        float all = 0;
        for (int i = 0; i < spectrum.length; ++i) {
            all += spectrum[i];
            // Bins more than 8 away from the tone bin count as leakage; the result is their share
            // of the summed spectrum, between 0 and 1.
            far += Math.abs(i - HZ / binHz()) > 8 ? spectrum[i] : 0;
        }
        return far / all;
    }

    @Test
    public void windowPickerSetsTheAnalyzerWindow() throws Exception {
        launch();
        // Launch uses the window at index 0; RulesTest treats getWindows()[0] as Hamming and [7]
        // as the rectangle, which leaks far more.
        float hamming = leakage();
        pick(R.id.window_function, 7);
        assertEquals("R", ((TextView) view(R.id.window_function)).getText().toString());
        assertTrue(leakage() > 3 * hamming);
        pick(R.id.window_function, 0);
        // Returning to row 0 must give back the launch leakage within 20%.
        assertEquals(hamming, leakage(), hamming * 0.2);
    }

    @Test
    public void amplitudeScalePickerSetsTheGraphScale() throws Exception {
        launch();
        String[] names = {"Lin", "Sq", "25dB", "50dB", "100dB", "150dB", "200dB"};
        float[] floor = new float[names.length];
        for (int i = 0; i < names.length; ++i) {
            pick(R.id.graph_scale, i);
            assertEquals(names[i], ((TextView) view(R.id.graph_scale)).getText().toString());
            draw(activity.fftView);
            // resampled holds screen y, so a larger value lies lower; the second-to-last entry
            // sits near the top of the spectrum.
            floor[i] = activity.fftView.resampled[activity.fftView.resampled.length - 2];
        }
        // The quiet top of the spectrum rises with each wider scale.
        assertTrue(floor[0] > floor[1] && floor[1] > floor[4] && floor[4] > floor[5] && floor[5] > floor[6]);
    }

    @Test
    public void frequencyScalePickerSetsBothViews() throws Exception {
        launch();
        int[] modes = FrequencyScaleModes.getScaleModes();
        for (int i = 0; i < modes.length; ++i) {
            // Row i of the picker must hold the mode at index i of getScaleModes, as the label
            // check shows.
            pick(R.id.frequency_scale, i);
            assertEquals(FrequencyScaleModes.getScaleShortName(modes[i]), ((TextView) view(R.id.frequency_scale)).getText().toString());
            assertEquals("mode " + modes[i], graphX(HZ, modes[i]), peakColumn(), 2);
        }
        click(R.id.view_mode_waterfall);
        View waterfall = view(R.id.waterfallView);
        scroll(waterfall, 400);
        for (int i = 0; i < modes.length; ++i) {
            pick(R.id.frequency_scale, i);
            // Only a single draw follows each pick: columns already recorded are placed again
            // under the new mode, at the row waterfallY gives.
            assertTrue(toneColumns(waterfall, draw(waterfall), modes[i]) >= 5);
        }
    }

    @Test
    public void spinnerPopupMarksTheSelectionAndCallsItsListener() {
        // No permission and no wait, since the popup needs no audio.
        launch(false);
        // The time-span spinner is visible only in waterfall mode.
        click(R.id.view_mode_waterfall);
        final int[] picked = {-1};
        SelectionSpinner spinner = view(R.id.waterfall_size);
        spinner.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View v, int value) {
                picked[0] = value;
            }
        });
        ViewGroup popup = popup(R.id.waterfall_size);
        ViewGroup rows = rows(popup);
        assertEquals("Time Span", ((TextView) popup.getChildAt(0)).getText().toString());
        // There are 15 rows; row 3 reads 10 seconds and starts selected, and row 0 stands for 4
        // seconds, passed to the listener as 4 and shown as 4s.
        assertEquals(15, rows.getChildCount());
        assertEquals("10 seconds", ((TextView) rows.getChildAt(3)).getText().toString());
        assertTrue(rows.getChildAt(3).isSelected());
        rows.getChildAt(0).performClick();
        assertTrue(rows.getChildAt(0).isSelected());
        assertFalse(rows.getChildAt(3).isSelected());
        assertEquals(4, picked[0]);
        assertEquals("4s", spinner.getText().toString());
        // The popup stays open right after the click and closes once 250 ms of looper time pass.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        idle(250);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // The window picker's rows preview each window, the selected one at full strength.
        rows = rows(popup(R.id.window_function));
        for (int i = 0; i < rows.getChildCount(); ++i) {
            // Each row's preview uses the same id as the spinner, so findViewById within the row
            // finds the preview.
            WindowFunctionView preview = rows.getChildAt(i).findViewById(R.id.window_function);
            // Only the row of the current window is selected, which is index 0 at launch.
            assertEquals(i == 0, preview.isSelected());
            assertNotNull(preview.getDrawable().getCurrent());
        }
    }

    @Test
    public void timePickerSetsTheWaterfallSpan() throws Exception {
        launch();
        WaterfallView waterfall = view(R.id.waterfallView);
        pick(R.id.waterfall_size, 0);
        assertEquals("4s", ((TextView) view(R.id.waterfall_size)).getText().toString());
        // 512 columns span the chosen time, so each second of span is 1000000000 / 512 = 1953125
        // ns per column; 4 s gives 7812500 ns and 60 s gives 117187500 ns.
        assertEquals(1000000000L / 512 * 4, field(waterfall, "columnNanos"));
        pick(R.id.waterfall_size, 14);
        assertEquals(1000000000L / 512 * 60, field(waterfall, "columnNanos"));
    }

    @Test
    public void palettePickerColoursTheWaterfall() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        // RulesTest finds this preset's stored colours with red and blue swapped, yet here the
        // drawn frame must have no pixel much bluer than red, with more than 5 red and more than 5
        // yellow pixels.
        pick(R.id.waterfall_color, 3);
        assertEquals("F1", ((TextView) view(R.id.waterfall_color)).getText().toString());
        Bitmap frame = scroll(view(R.id.waterfallView), 1000);
        int red = 0;
        int yellow = 0;
        for (int x = 0; x < frame.getWidth(); ++x) {
            for (int y = 0; y < frame.getHeight(); ++y) {
                int c = frame.getPixel(x, y);
                assertFalse(Color.blue(c) > Color.red(c) + 60);
                red += Color.red(c) > Color.blue(c) + 60 && Color.green(c) < 60 ? 1 : 0;
                yellow += Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 100 ? 1 : 0;
            }
        }
        assertTrue(red > 5 && yellow > 5);
    }

    @Test
    public void restartClearsTheWaterfallAndStartsFromTheLeft() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        // With a 4 s span each second fills about 128 of the 512 columns, so 1 s after restart
        // well over 40 columns show the tone.
        pick(R.id.waterfall_size, 0);
        View waterfall = view(R.id.waterfallView);
        click(R.id.hold_mode_pause);
        // Restart also switches the hold back to play.
        click(R.id.restart_button);
        assertEquals(R.id.hold_mode_play, ((RadioGroup) view(R.id.hold_mode)).getCheckedRadioButtonId());
        assertTrue(toneColumns(waterfall, scroll(waterfall, 1000), 2) > 40);
        click(R.id.restart_button);
        // A second restart clears every column at once, so a frame drawn right after it shows
        // fewer than 5 tone columns.
        assertTrue(toneColumns(waterfall, draw(waterfall), 2) < 5);
    }

    @Test
    public void touchingTheSliderOrTheBarHoldsTheWaterfall() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        View waterfall = view(R.id.waterfallView);
        View[] controls = {view(R.id.volume_slider), view(R.id.frequency_bar)};
        for (View control : controls) {
            float y = control.getHeight() / 2f;
            scroll(waterfall, 200);
            touch(control, MotionEvent.ACTION_DOWN, y);
            Thread.sleep(50);
            Bitmap held = draw(waterfall);
            // While the finger is down the waterfall stays frozen; lifting it resumes scrolling.
            assertTrue(held.sameAs(scroll(waterfall, 300)));
            touch(control, MotionEvent.ACTION_UP, y);
            assertFalse(held.sameAs(scroll(waterfall, 300)));
        }
    }

    @Test
    public void pauseStopsAudioAndResumeStartsItAgain() throws Exception {
        launch();
        click(R.id.view_mode_waterfall);
        WaterfallView waterfall = view(R.id.waterfallView);
        // Pausing drops the source, hides both views and ends the waterfall worker; resuming
        // brings all of them back, and waitForSamples checks that the new capture delivers
        // samples.
        controller.pause();
        assertNull(activity.audioSource);
        assertNull(activity.spectrumAnalyzer.getSource());
        assertEquals(View.GONE, waterfall.getVisibility());
        assertEquals(View.GONE, activity.fftView.getVisibility());
        assertNull(waterfall.thread);
        controller.resume();
        idle(0);
        assertTrue(activity.audioSource.isRunning());
        assertEquals(View.VISIBLE, waterfall.getVisibility());
        assertNotNull(waterfall.thread);
        Launch.waitForSamples(activity);
    }
}
