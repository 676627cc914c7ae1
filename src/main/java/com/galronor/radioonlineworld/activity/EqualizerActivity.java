package com.galronor.radioonlineworld.activity;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.equalizer.AnalogController;
import com.galronor.radioonlineworld.equalizer.EqualizerManager;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.util.ArrayList;

public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    private LoudnessEnhancer loudnessEnhancer = null;

    private SwitchCompat enableSwitch = null;
    private Spinner presetSpinner = null;
    private AnalogController bassController = null, virtualController = null, loudnessController = null;
    private int minLevel = 0;
    private int maxLevel = 100;
    private SeekBar[] bandSeekBars = new SeekBar[5];
    private TextView[] bandLabels = new TextView[5];
    private int bandCount = 0;
    private Common app;
    private ArrayList<String> presetNames;
    private EqualizerManager equalizerManager;
    private AppCompatButton closeButton;

    public String formatFrequency(int milliHertzs) {
        if(milliHertzs < 1000) return "";
        if(milliHertzs < 1000000)
            return milliHertzs / 1000 + "Hz";
        return milliHertzs / 1000000 + "kHz";
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        for (int j = 0; j < 5; j++) {
            if (bandSeekBars[j] == seekBar) {
                try {
                    int level = minLevel + (maxLevel - minLevel) * progress / 100;
                    equalizer.setBandLevel((short) j, (short) level);
                    Log.i("equalizer ", j + "=" + level);
                    if (equalizerManager.isCustomPreset()) {
                        equalizerManager.setBandLevel(level, j);
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!equalizerManager.isCustomPreset()) {
            for (int j = 0; j < 5; j++) {
                int level = minLevel + (maxLevel - minLevel) * bandSeekBars[j].getProgress() / 100;
                equalizerManager.setBandLevel(level, j);
            }
            presetSpinner.setSelection(presetNames.size() - 1);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == enableSwitch) {
            try {
                presetSpinner.setEnabled(isChecked);
                equalizer.setEnabled(isChecked);
                bassBoost.setEnabled(isChecked);
                virtualizer.setEnabled(isChecked);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && loudnessEnhancer != null) {
                    loudnessEnhancer.setEnabled(isChecked);
                }

                for (int i = 0; i < 5; i++) {
                    bandSeekBars[i].setEnabled(isChecked);
                }
                equalizerManager.setEnabled(isChecked);
            }
            catch (Exception ex) {
            }
        }
    }


    public void hidePresetSpinner() {
        presetSpinner.setVisibility(View.GONE);
    }




        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(getResources().getColor(R.color.statusBarGray));

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));
                if ("dark".equals(AppUtils.getPreference(this, "themePref", "light"))) {
                    getWindow().getDecorView().setSystemUiVisibility(0);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
            setContentView(R.layout.equalizer_activity);
            app = (Common) getApplicationContext();
            closeButton = findViewById(R.id.btnClose);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            equalizerManager = new EqualizerManager(app.audioSessionId, this);
            enableSwitch = findViewById(R.id.switchEnable);

            presetSpinner = findViewById(R.id.spinner);
            bandSeekBars[0] = findViewById(R.id.mySeekBar0);
            bandLabels[0] = findViewById(R.id.centerFreq0);

            bandSeekBars[1] = findViewById(R.id.mySeekBar1);
            bandLabels[1] = findViewById(R.id.centerFreq1);

            bandSeekBars[2] = findViewById(R.id.mySeekBar2);
            bandLabels[2] = findViewById(R.id.centerFreq2);

            bandSeekBars[3] = findViewById(R.id.mySeekBar3);
            bandLabels[3] = findViewById(R.id.centerFreq3);


            bandSeekBars[4] = findViewById(R.id.mySeekBar4);
            bandLabels[4] = findViewById(R.id.centerFreq4);

            bassController = findViewById(R.id.bassSeekBar);
            virtualController = findViewById(R.id.virtualSeekBar);
            loudnessController = findViewById(R.id.volSeekBar);

            bassController.setLabel("Bass");
            virtualController.setLabel("Virtual");
            loudnessController.setLabel("Loud");

            presetNames = new ArrayList<String>();
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, presetNames);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            equalizer = equalizerManager.getEqualizer();

            bassBoost = equalizerManager.getBassBoost();

            virtualizer = equalizerManager.getVirtualizer();

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && equalizerManager.getLoudnessEnhancer() != null) {
                loudnessEnhancer = equalizerManager.getLoudnessEnhancer();
            } else {
                loudnessController.setVisibility(View.GONE);
            }

            if (equalizer == null || bassBoost == null || virtualizer == null) {
                ToastUtil.makeColoredToast(getApplicationContext(),
                        getString(R.string.equalizer_error),
                        getResources().getColor(R.color.message_red),
                        getResources().getColor(R.color.text_color_white),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                bandCount = equalizer.getNumberOfBands();
                short level[] = equalizer.getBandLevelRange();
                minLevel = level[0];
                maxLevel = level[1];
                for (int i = 0; i < bandCount && i < 5; i++) {
                    int centerFrequency = equalizer.getCenterFreq((short) i);
                    bandSeekBars[i].setOnSeekBarChangeListener(this);
                    bandLabels[i].setText(formatFrequency(centerFrequency));
                }


                short numberOfPresets = equalizer.getNumberOfPresets();
                for (short i = 0; i < numberOfPresets; i++) {
                    presetNames.add(equalizer.getPresetName(i));
                }
                presetNames.add("Tự chỉnh");
                presetSpinner.setAdapter(arrayAdapter);
                presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position < presetNames.size() - 1) {
                            try {
                                equalizer.usePreset((short) position);
                                equalizerManager.setPresetPosition(position);
                                equalizerManager.setCustomPreset(false);
                                for (short j = 0; j < bandCount && j < 5; j++) {
                                    int progress = (equalizer.getBandLevel(j) - minLevel) * 100 / (maxLevel - minLevel);
                                    bandSeekBars[j].setProgress(progress);
                                }
                            } catch (Throwable ex) {
                                hidePresetSpinner();
                            }
                        } else {
                            // tu chinh
                            equalizerManager.setCustomPreset(true);
                            equalizerManager.setPresetPosition(position);

                            for (int j = 0; j < 5; j++) {
                                int progress = (equalizerManager.getBandLevel(j) - minLevel) * 100 / (maxLevel - minLevel);
                                bandSeekBars[j].setProgress(progress);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                virtualController.setOnProgressChangedListener(new AnalogController.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int absValue) {

                        if (virtualizer.getRoundedStrength() != (short) absValue) {
                            equalizerManager.setVirtualizerStrength(absValue);
                        }
                        try {
                            virtualizer.setStrength((short) (52.63158f * absValue));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                });
                bassController.setOnProgressChangedListener(new AnalogController.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int absValue) {
                        if (bassBoost.getRoundedStrength() != (short) absValue) {
                            equalizerManager.setBassStrength(absValue);
                        }
                        try {
                            bassBoost.setStrength((short) (52.63158f * absValue));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    }

                });
                loudnessController.setOnProgressChangedListener(new AnalogController.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int absValue) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && loudnessEnhancer != null) {
                            if (loudnessEnhancer.getTargetGain() != absValue) {
                                equalizerManager.setLoudnessGain((float) absValue);
                            }
                            try {
                                loudnessEnhancer.setTargetGain((short) (157.89473f * absValue));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }

                });


                enableSwitch.setOnCheckedChangeListener(this);

                presetSpinner.setSelection(equalizerManager.getPresetPosition());
                bassController.setProgress(equalizerManager.getBassStrength());
                virtualController.setProgress(equalizerManager.getVirtualizerStrength());
                loudnessController.setProgress((int) equalizerManager.getLoudnessGain());
                if (equalizerManager.isEnabled()) {
                    bassBoost.setStrength((short) (52.63158f * equalizerManager.getBassStrength()));
                    virtualizer.setStrength((short) (52.63158f * equalizerManager.getVirtualizerStrength()));

                    enableSwitch.setChecked(equalizerManager.isEnabled());
                    bassBoost.setEnabled(true);
                    virtualizer.setEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && loudnessEnhancer != null) {
                        loudnessEnhancer.setTargetGain((int) (equalizerManager.getLoudnessGain() * 157.89473f));
                        loudnessEnhancer.setEnabled(true);

                    }
                } else {
                    bassBoost.setEnabled(false);
                    virtualizer.setEnabled(false);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && loudnessEnhancer != null) {
                        loudnessEnhancer.setEnabled(false);
                    }

                    for (int i = 0; i < 5; i++) {
                        bandSeekBars[i].setEnabled(false);
                    }
                }

                if (equalizerManager.isCustomPreset()) {
                    for (int j = 0; j < 5; j++) {
                        int bandLevel = equalizerManager.getBandLevel(j);
                        int progress = (bandLevel - minLevel) * 100 / (maxLevel - minLevel);
                        bandSeekBars[j].setProgress(progress);
                    }
                }

            }
        }
    }
