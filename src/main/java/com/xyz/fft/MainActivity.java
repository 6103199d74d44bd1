/*
 * Builds the spectrum screen: it wires an Analyzer to a graph view and a waterfall view, and
 * routes every control's changes into them. Each control gets a listener that pushes its setting
 * into the analyzer or the views. Each listener is also called once by hand in onCreate, so the
 * initial setting takes effect before any user input. Audio capture runs only between onResume and
 * onPause, and only once RECORD_AUDIO is granted. updateViewVisibility is the shared step that
 * makes the buttons, spinners and views match the current view mode and resets the peak state.
 */
package com.xyz.fft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.yinpinfen.xisagyioeowpt.R;

public class MainActivity extends Activity {
    /**
     * Thrown from the Report button of the audio error dialog, so it propagates out of a click
     * handler on the UI thread.
     */
    class ReportException extends RuntimeException {
    }

    /**
     * Static; each permission check dismisses and clears it first so rationale dialogs never
     * stack, and onDestroy does the same so it never outlives the activity that made it.
     */
    static Dialog dialog = null;

    /**
     * Returns true only when recording may start now. It returns true below Android M, or when
     * RECORD_AUDIO is already granted. Otherwise it starts the request 200 ms later and returns
     * false, so the caller goes on without audio.
     */
    public static boolean checkRecordAudioPermission(final Activity activity) {
        // Clears any earlier rationale dialog so that repeated checks, for example on each
        // onResume, leave at most one on screen.
        if (dialog!=null){
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
        Log.i("PERMISSION","check permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            View decorView = activity.getWindow().getDecorView();
            // The request is posted on the decor view rather than made inline, so it runs after
            // the current lifecycle call has returned.
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the system says a rationale should be shown, a dialog explains why
                    // audio is needed before the request. Otherwise the system permission prompt
                    // is requested directly. Both paths use request code 3.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO")) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Permission Required");
                                builder.setMessage("Record Audio permission is required to acquire input signals");
                                builder.setPositiveButton("Request Permission",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActivityCompat.requestPermissions(activity,
                                                        new String[]{"android.permission.RECORD_AUDIO"}, 3);
                                            }
                                        });
                                // Not cancelable, so the dialog can only be left through the
                                // Request Permission button, and the request is always made.
                                builder.setCancelable(false);
                                dialog = builder.create();
                                dialog.show();
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 3);
                    }
                }
            }, 200);
            return false;
        }
        return true;
    }

    /**
     * One analyzer is shared by both views. The audio recorder is attached to it and detached from
     * it, but it is never replaced.
     */
    Analyzer spectrumAnalyzer = new Analyzer();
    FFTView fftView;
    private WaterfallView waterfallView;
    /**
     * Null whenever no recorder is running: before onResume, after stopAudio, or after a failed
     * start.
     */
    AudioRecorder audioSource;

    // Analyzer configurations selectable through the frequency bar
    final int[][] analysisSettings = {
            {8192, 128},
            {8192, 192},
            {8192, 256},
            {8192, 384},
            {4096, 256},
            {4096, 384},
            {4096, 512},
            {4096, 768},
            {2048, 512}
    };

    /* Detect the view mode to show or hide the matching controls */
    private void updateViewVisibility() {
        // Peak detection is turned off, and holdBeforePeak cleared, on every call. Any hold-mode
        // change therefore ends a peak session, because the hold listener calls this method.
        fftView.setPeakDetection(false);
        int checkedId = ((RadioGroup)findViewById(R.id.view_mode)).getCheckedRadioButtonId();
        boolean isGraph = checkedId == R.id.view_mode_graph;
        boolean isWaterfall = checkedId == R.id.view_mode_waterfall;
        View restartButton = findViewById(R.id.restart_button);
        if (isWaterfall) {
            restartButton.setVisibility(View.VISIBLE);
        } else {
            restartButton.setVisibility(View.GONE);
        }

        // Peak and clear-peaks are shown as a pair: the peak button shows only in graph mode, and
        // clear-peaks stays hidden until the peak button is pressed.
        findViewById(R.id.peak_button).setVisibility(isGraph ? View.VISIBLE : View.GONE);
        findViewById(R.id.clear_peaks_button).setVisibility(View.GONE);
        findViewById(R.id.waterfall_size).setVisibility(isWaterfall ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.waterfall_color).setVisibility(isWaterfall ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.graph_scale).setVisibility(isGraph ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.fftView).setVisibility(isGraph ? View.VISIBLE : View.GONE);
        findViewById(R.id.waterfallView).setVisibility(isWaterfall ? View.VISIBLE : View.GONE);
        holdBeforePeak = false;
    }

    /**
     * Records whether the display was already paused when peak detection began, so clearing peaks
     * can return to live mode only if peak started it.
     */
    boolean holdBeforePeak = false;


    void startAudio() {
        // Stopping first means a second call never leaves two recorders running.
        stopAudio();
        if (checkRecordAudioPermission(this))
        {
            audioSource = new AudioRecorder();
            audioSource.start();

            // When the recorder fails to start, an error dialog is shown and the recorder is
            // released, so the analyzer never receives a dead source.
            if (!audioSource.isRunning()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Error");
                dialogBuilder.setMessage("No compatible audio source found.");
                dialogBuilder.setNegativeButton("Ignore", null);
                dialogBuilder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        throw new ReportException();
                    }
                });
                AlertDialog wrongChannelsAlert = dialogBuilder.create();
                wrongChannelsAlert.show();
                audioSource.stop();
                audioSource = null;
            } else {
                spectrumAnalyzer.setSource(audioSource);
            }
        }
    }

    void stopAudio() {
        // The analyzer is detached before the recorder stops, so it never reads from a source that
        // has been stopped.
        spectrumAnalyzer.setSource(null);
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fftView = findViewById(R.id.fftView);
        fftView.setAnalyzer(spectrumAnalyzer);

        waterfallView = findViewById(R.id.waterfallView);
        waterfallView.setAnalyzer(spectrumAnalyzer);

        // Load an ad into the AdMob banner view.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("A2F0D0DB721F2D61C5DDD3DA8588AE3B")
                .build();
        adView.loadAd(adRequest);


        RadioGroup viewMode = findViewById(R.id.view_mode);
        final RadioGroup holdMode = findViewById(R.id.hold_mode);
        RadioGroup.OnCheckedChangeListener viewModeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching view mode always returns to live mode. This fires the hold listener,
                // which also updates visibility.
                holdMode.check(R.id.hold_mode_play);
                updateViewVisibility();
            }
        };
        viewMode.setOnCheckedChangeListener(viewModeListener);
        // Called by hand once so the views match the radio group's initial selection before the
        // user touches it.
        viewModeListener.onCheckedChanged(viewMode, viewMode.getCheckedRadioButtonId());
        findViewById(R.id.restart_button).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                holdMode.check(R.id.hold_mode_play);
                waterfallView.reset();
                updateViewVisibility();
            }
        });

        FrequencyBar frequencyBar = findViewById(R.id.frequency_bar);
        // The bar has one step per row of analysisSettings. The default step 4 selects the pair
        // {4096, 256}.
        frequencyBar.setCount(analysisSettings.length);
        frequencyBar.setValue(4);
        frequencyBar.setOnValueChangedListener(new FrequencyBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FrequencyBar bar, int value) {
                // Each step passes both numbers of its row to configure. Both views are then told
                // to redraw with the new analyzer settings.
                spectrumAnalyzer.configure(analysisSettings[value][0], analysisSettings[value][1]);
                fftView.invalidate();
                waterfallView.onDataChanged();
                waterfallView.invalidate();
                updateViewVisibility();
            }
        });
        // Applies the initial step 4 now, because setValue was called before any listener was set.
        frequencyBar.getOnValueChangedListener().onValueChanged(frequencyBar, frequencyBar.getValue());

        VolumeSlider volumeSlider = findViewById(R.id.volume_slider);
        volumeSlider.setOnValueChangedListener(new VolumeSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(VolumeSlider slider, float value) {
                // fifth-power gain curve:
                float x = 2.0f * (1.0f - value);
                float gain = x * (x * x * x * x);
                fftView.setScaling(gain, value);
                waterfallView.setGain(gain);
            }
        });
        volumeSlider.getOnValueChangedListener().onValueChanged(volumeSlider, volumeSlider.getValue());

        RadioGroup.OnCheckedChangeListener holdModeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean hold = checkedId == R.id.hold_mode_pause;
                fftView.setHold(hold);
                waterfallView.setHold(hold);
                updateViewVisibility();
            }
        };


        holdMode.setOnCheckedChangeListener(holdModeListener);
        // Starts in live mode whatever the radio group shows, so the views are never left held
        // from an earlier state.
        holdModeListener.onCheckedChanged(holdMode, R.id.hold_mode_play);

        View peakButton = findViewById(R.id.peak_button);
        peakButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current hold is read before switching to pause. If the display was not
                // paused, the check below fires the hold listener, whose visibility update turns
                // peak detection off and clears holdBeforePeak.
                holdBeforePeak = fftView.getHold();
                ((RadioGroup) findViewById(R.id.hold_mode)).check(R.id.hold_mode_pause);
                // Peak detection must be enabled after the check above, or the hold listener's
                // visibility update would turn it off again.
                fftView.setPeakDetection(true);
                findViewById(R.id.peak_button).setVisibility(View.GONE);
                findViewById(R.id.clear_peaks_button).setVisibility(View.VISIBLE);
            }
        });
        View clearPeaksButton = findViewById(R.id.clear_peaks_button);
        clearPeaksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Live mode is restored only when peak detection caused the pause. A display the
                // user had paused before pressing peak stays paused.
                if (!holdBeforePeak)
                    ((RadioGroup) findViewById(R.id.hold_mode)).check(R.id.hold_mode_play);
                fftView.setPeakDetection(false);
                updateViewVisibility();
            }
        });

        WaterfallTimeSpinner waterfallSpan = findViewById(R.id.waterfall_size);
        waterfallSpan.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View source, int index) {
                waterfallView.setTimeSpan(index);
            }
        });
        // Each spinner listener below is called once by hand like this, so that its initial
        // selection reaches the views or the analyzer.
        waterfallSpan.getOnSelectionChangedListener().onSelectionChanged(waterfallSpan, waterfallSpan.getSelectedValue());

        WaterfallPaletteSpinner waterfallPalette = findViewById(R.id.waterfall_color);
        waterfallPalette.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View source, int index) {
                waterfallView.setPalette(ColorMap.getPresets()[index]);
            }
        });
        waterfallPalette.getOnSelectionChangedListener().onSelectionChanged(waterfallPalette, waterfallPalette.getSelectedValue());

        WindowFunctionSpinner windowFunction = findViewById(R.id.window_function);
        windowFunction.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View source, int index) {
                spectrumAnalyzer.setWindow(WindowFunction.getWindows()[index]);
            }
        });
        windowFunction.getOnSelectionChangedListener().onSelectionChanged(windowFunction, windowFunction.getSelectedValue());


        GraphScaleSpinner graphScale = findViewById(R.id.graph_scale);
        graphScale.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View source, int index) {
                fftView.setScaleMode(AmplitudeScaleModes.getScaleModes()[index]);
            }
        });
        graphScale.getOnSelectionChangedListener().onSelectionChanged(graphScale, graphScale.getSelectedValue());

        FrequencyScaleSpinner frequencyScale = findViewById(R.id.frequency_scale);
        frequencyScale.setOnSelectionChangedListener(new SelectionSpinner.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View source, int index) {
                // The same frequency scale goes to both views, so the graph and the waterfall
                // always share one axis.
                fftView.setFrequencyScaleMode(FrequencyScaleModes.getScaleModes()[index]);
                waterfallView.setFrequencyScaleMode(FrequencyScaleModes.getScaleModes()[index]);
            }
        });
        frequencyScale.getOnSelectionChangedListener().onSelectionChanged(frequencyScale, frequencyScale.getSelectedValue());

        // While the volume slider is being dragged, the waterfall is held through setDragHold, and
        // it is released on up or cancel.
        findViewById(R.id.volume_slider).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        waterfallView.setDragHold(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        waterfallView.setDragHold(false);
                        break;
                }
                // Returning false lets the slider's own onTouchEvent still receive the event and
                // change the value.
                return false;
            }
        });
        // The frequency bar holds the waterfall during a drag in the same way as the volume
        // slider.
        findViewById(R.id.frequency_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        waterfallView.setDragHold(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        waterfallView.setDragHold(false);
                        break;
                }
                return false;
            }
        });

    }


    @Override
    protected void onPause() {
        Log.i("FFT","ONPAUSE");
        stopAudio();
        // Both views are hidden while paused. The updateViewVisibility call in onResume shows
        // again whichever one matches the current mode.
        fftView.setVisibility(View.GONE);
        waterfallView.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("FFT","ONRESUME");
        super.onResume();
        startAudio();
        // Runs after startAudio so the visible view matches the current mode, and any peak state
        // is reset on return.
        updateViewVisibility();
    }

    @Override
    protected void onDestroy() {
        // The dialog is static, so it is dismissed and cleared here to keep it from holding on to
        // this activity after it is destroyed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
}
