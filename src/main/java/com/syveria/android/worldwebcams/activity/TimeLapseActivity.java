/*
 * Time-lapse setup screen for one webcam. Its fields describe a recording duration and a capture
 * frequency, each as a number plus a unit, and computeImageCount turns them into the number of
 * captures that is shown in the description and stored. Saving writes every setting to the
 * "timeLapsePrefs" preferences, creates the output folder, works out the first capture time and
 * the end time, and passes the start time and interval to TimeLapseUtils.startTimeLapse. The
 * stored "running" flag sets the screen's mode: while it is set, every input and the save button
 * are disabled, only cancel works, and the webcam and folder come from the stored values instead
 * of the intent.
 */
package com.syveria.android.worldwebcams.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.ads.AdManager;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;

import java.io.File;
import java.util.Calendar;

public class TimeLapseActivity extends Activity {

    /**
     * Milliseconds per unit, indexed by a unit spinner's selected position: 0 is an hour, 1 a
     * minute and 2 a second.
     */
    private static final long[] unitMillis = { 60 * 60 * 1000L, 60 * 1000L, 1000L };

    private String groupName;
    private int webcamIndex;
    private CheckBox startNowCheckBox;
    private TextView startLabel;
    private TimePicker startTimePicker;
    private EditText durationText;
    private Spinner durationUnitSpinner;
    private EditText frequencyText;
    private Spinner frequencyUnitSpinner;
    private Button saveButton;
    private Button cancelButton;
    private TextView descriptionView;

    /**
     * Returns the folder under external storage that a new recording would use, named after the
     * webcam, and creates missing folders only when create is true. If the webcam folder already
     * exists, a numbered sibling is picked instead, so a new recording does not reuse an old
     * folder. With create false the same name is worked out without touching the disk, which lets
     * onCreate preview the path that saving will create.
     */
    private String getOutputFolder(boolean create) {
        File sdcardDir = Environment.getExternalStorageDirectory();
        File worldWebcamsDir = new File(sdcardDir, "WorldWebcams");
        if (create && !worldWebcamsDir.exists()) {
            worldWebcamsDir.mkdir();
        }
        File timelapseDir = new File(worldWebcamsDir, "timelapse");
        if (create && !timelapseDir.exists()) {
            timelapseDir.mkdir();
        }
        String webcamName = WebcamGroupUtils.getWebcamName(groupName, webcamIndex);
        File directory = new File(timelapseDir, webcamName);
        if (!directory.exists()) {
            if (create) {
                directory.mkdir();
            }
        } else {
            // index starts at 1 but is pre-incremented, so the first name tried is "name(2)", then
            // "name(3)" and so on until a free name is found.
            int index = 1;
            String basePath = directory.getAbsolutePath();
            do {
                directory = new File(basePath + "(" + (++index) + ")");
            } while (directory.exists());

            if (create) {
                directory.mkdir();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Number of captures implied by the current fields. Unparsable text counts as 1, as saveAndStart
     * stores it, and the frequency is raised to at least one second, so the divisor is never zero.
     */
    private int computeImageCount() {
        int frequencyTime = 1;
        try {
            frequencyTime = Integer.valueOf(frequencyText.getText().toString());
        } catch (NumberFormatException nfe) {
            // Nothing to do
        }
        int frequencyTimeUnit = frequencyUnitSpinner.getSelectedItemPosition();
        // The product is a long because unitMillis holds longs, so an hour count times 3600000
        // does not overflow int arithmetic.
        long frequencyTimeMillisec = Math.max(1000L, frequencyTime * unitMillis[frequencyTimeUnit]);
        int durationTime = 1;
        try {
            durationTime = Integer.valueOf(durationText.getText().toString());
        } catch (NumberFormatException nfe) {
            // Nothing to do
        }
        int durationTimeUnit = durationUnitSpinner.getSelectedItemPosition();
        // Example: 1 hour every 1 minute gives 3600000 and 60000 ms, and (3600000 - 1) / 60000 + 1
        // = 60 captures. 90 seconds every minute gives (90000 - 1) / 60000 + 1 = 2, because the
        // partial interval is counted.
        long durationTimeMillisec = durationTime * unitMillis[durationTimeUnit];

        // Number of captures: the duration divided by the frequency, rounded up
        return (int) ((durationTimeMillisec - 1) / frequencyTimeMillisec) + 1;
    }

    /**
     * Fills the description with the capture count. While a recording runs, the stored progress is
     * added in front of it, for example "12 / 60". The count is recomputed from the fields, which
     * onCreate fills from the same stored settings and keeps disabled while running.
     */
    private void updateDescription() {
        SharedPreferences preferences = getSharedPreferences("timeLapsePrefs", MODE_PRIVATE);
        boolean running = preferences.getBoolean("running", false);
        String imageCount = "";
        if (running) {
            int imageIndex = preferences.getInt("imageIndex", 0);
            imageCount = "" + imageIndex + " / ";
        }
        imageCount = imageCount + String.valueOf(computeImageCount());

        descriptionView.setText(String.format(getResources().getString(R.string.timelapse_desc), imageCount));
    }

    /**
     * Stores the form as the current recording, starts it and closes the screen. Unparsable
     * duration or frequency text is stored as 1, the same fallback computeImageCount uses, so the
     * stored count agrees with the stored fields.
     */
    private void saveAndStart() {
        SharedPreferences preferences = getSharedPreferences("timeLapsePrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("group", groupName);
        editor.putInt("webcam", webcamIndex);

        boolean startNow = startNowCheckBox.isChecked();
        editor.putBoolean("startNow", startNow);

        int startTimeHour = startTimePicker.getCurrentHour();
        editor.putInt("startTimeHour", startTimeHour);
        int startTimeMinute = startTimePicker.getCurrentMinute();
        editor.putInt("startTimeMinute", startTimeMinute);

        int durationTime = 1;
        try {
            durationTime = Integer.valueOf(durationText.getText().toString());
        } catch (NumberFormatException nfe) {
            // Nothing to do
        }
        editor.putInt("durationTime", durationTime);
        int durationTimeUnit = durationUnitSpinner.getSelectedItemPosition();
        editor.putInt("durationTimeUnit", durationTimeUnit);

        int frequencyTime = 1;
        try {
            frequencyTime = Integer.valueOf(frequencyText.getText().toString());
        } catch (NumberFormatException nfe) {
            // Nothing to do
        }
        editor.putInt("frequencyTime", frequencyTime);
        int frequencyTimeUnit = frequencyUnitSpinner.getSelectedItemPosition();
        editor.putInt("frequencyTimeUnit", frequencyTimeUnit);

        // Reset image index and count
        editor.putInt("imageIndex", 0);
        editor.putInt("imageCount", computeImageCount());
        // Passing true creates the folder now. If a folder for this webcam already exists, a
        // numbered one is made, so earlier captures stay apart.
        editor.putString("folder", getOutputFolder(true));

        // Computes the starting time of the first image capture and end time of
        // the last image capture
        long frequencyTimeMillisec = Math.max(1000L, frequencyTime * unitMillis[frequencyTimeUnit]);
        // The start is now, unless a start time was chosen. In that case it is the chosen hour and
        // minute today, or tomorrow if that time has passed: at 15:30, a start of 08:00 means
        // 08:00 the next day. Only the hour and minute are set, so the seconds and milliseconds
        // stay those of the current time.
        long startTimeMillisec = System.currentTimeMillis();
        if (!startNow) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTimeMillisec);
            calendar.set(Calendar.HOUR_OF_DAY, startTimePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, startTimePicker.getCurrentMinute());
            if (startTimeMillisec > calendar.getTimeInMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            startTimeMillisec = calendar.getTimeInMillis();
        }
        // The end is the start plus the duration in milliseconds, for example 2 hours after an
        // 08:00 start gives 10:00.
        long endTimeMillisec = startTimeMillisec + durationTime * unitMillis[durationTimeUnit];
        editor.putLong("endTimeMillisec", endTimeMillisec);

        // commit writes synchronously, so every setting is stored before the time lapse is started
        // below.
        editor.commit();

        Analytics.logEvent(Analytics.EventCategory.TIMELAPSE, "webcam", groupName + "_" + webcamIndex, null);

        // The interval passed here is the clamped frequency of at least one second, the same one
        // the image count uses.
        TimeLapseUtils.startTimeLapse(this, startTimeMillisec, frequencyTimeMillisec);

        finish();
    }

    /**
     * Starts at once when fewer than 1000 captures would be taken. At 1000 or more it asks for
     * confirmation first and shows the count in the message.
     */
    private class SaveListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int imageCount = computeImageCount();
            if (imageCount < 1000) {
                saveAndStart();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimeLapseActivity.this);
                builder.setMessage(String.format(getResources().getString(R.string.timelapse_warning_label), imageCount))
                        .setTitle(R.string.timelapse_warning_title)
                        .setCancelable(true)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.quit_answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                saveAndStart();
                            }
                        })
                        .setNegativeButton(R.string.quit_answer_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining only closes the dialog and leaves the form open for
                                // editing.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Stops the running time lapse and closes the screen. onCreate enables this button only while
     * a recording runs.
     */
    private class CancelListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TimeLapseUtils.stopTimeLapse(TimeLapseActivity.this);
            TimeLapseActivity.this.finish();
        }
    }

    /**
     * A start-now recording ignores the start time, so the picker and its label are disabled while
     * the box is checked.
     */
    private class StartNowListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            startTimePicker.setEnabled(!isChecked);
            startLabel.setEnabled(!isChecked);
        }
    }

    /**
     * Recomputes the description after each edit of a number field or change of a unit spinner, so
     * the capture count follows the form.
     */
    private class SettingsChangeListener implements TextWatcher, AdapterView.OnItemSelectedListener {
        @Override
        public void afterTextChanged(Editable s) {
            updateDescription();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateDescription();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout's strings load in the saved language.
        LocaleHelper.applySavedLanguage(this);

        setContentView(R.layout.timelapse_prefs);

        AdManager.loadAds(this);

        SharedPreferences preferences = getSharedPreferences("timeLapsePrefs", MODE_PRIVATE);
        boolean running = preferences.getBoolean("running", false);
        Intent intent = getIntent();
        // Intent extras choose the webcam only when nothing is recording. During a recording the
        // stored webcam is used, so the screen describes the recording in progress.
        if (!running && intent != null && intent.hasExtra("group") && intent.hasExtra("webcam")) {
            groupName = intent.getStringExtra("group");
            webcamIndex = intent.getIntExtra("webcam", 0);
        } else {
            // Without extras or stored values, this falls back to webcam 0 of the "NorthAmerica"
            // group.
            groupName = preferences.getString("group", "NorthAmerica");
            webcamIndex = preferences.getInt("webcam", 0);
        }

        TextView webcamText = findViewById(R.id.timelapse_webcam);
        webcamText.setText(WebcamGroupUtils.getWebcamName(groupName, webcamIndex));

        boolean startNow = preferences.getBoolean("startNow", true);
        startNowCheckBox = findViewById(R.id.timelapse_start_now_checkBox);
        startNowCheckBox.setChecked(startNow);
        startNowCheckBox.setOnCheckedChangeListener(new StartNowListener());
        startNowCheckBox.setEnabled(!running);

        startLabel = findViewById(R.id.timelapse_start_label);
        startLabel.setEnabled(!startNow && !running);

        startTimePicker = findViewById(R.id.timelapse_start_timePicker);
        // Forces a 24-hour picker so the stored hour is shown and read as 0 to 23.
        if (!startTimePicker.is24HourView()) {
            startTimePicker.setIs24HourView(true);
        }
        int startTimeHour = preferences.getInt("startTimeHour", 0);
        startTimePicker.setCurrentHour(startTimeHour);
        int startTimeMinute = preferences.getInt("startTimeMinute", 0);
        startTimePicker.setCurrentMinute(startTimeMinute);
        startTimePicker.setEnabled(!startNow && !running);

        SettingsChangeListener settingsChangeListener = new SettingsChangeListener();

        durationText = findViewById(R.id.timelapse_recording_duration_text);
        int durationTime = preferences.getInt("durationTime", 1);
        durationText.setText(String.valueOf(durationTime));
        durationText.setEnabled(!running);
        // The listener is added after setText, so loading the stored value does not call
        // updateDescription before descriptionView is assigned.
        durationText.addTextChangedListener(settingsChangeListener);

        durationUnitSpinner = findViewById(R.id.timelapse_recording_duration_spinner);
        int durationTimeUnit = preferences.getInt("durationTimeUnit", 0);
        durationUnitSpinner.setSelection(durationTimeUnit);
        durationUnitSpinner.setEnabled(!running);
        durationUnitSpinner.setOnItemSelectedListener(settingsChangeListener);

        frequencyText = findViewById(R.id.timelapse_recording_frequency_text);
        int frequencyTime = preferences.getInt("frequencyTime", 1);
        frequencyText.setText(String.valueOf(frequencyTime));
        frequencyText.setEnabled(!running);
        frequencyText.addTextChangedListener(settingsChangeListener);

        frequencyUnitSpinner = findViewById(R.id.timelapse_recording_frequency_spinner);
        // The stored defaults are 1 hour (unit 0) for duration and 1 minute (unit 1) for
        // frequency, which give 60 captures.
        int frequencyTimeUnit = preferences.getInt("frequencyTimeUnit", 1);
        frequencyUnitSpinner.setSelection(frequencyTimeUnit);
        frequencyUnitSpinner.setEnabled(!running);
        frequencyUnitSpinner.setOnItemSelectedListener(settingsChangeListener);

        saveButton = findViewById(R.id.timelapse_save_button);
        saveButton.setOnClickListener(new SaveListener());
        // Save and cancel exclude each other: save works only when idle and cancel only while a
        // recording runs.
        saveButton.setEnabled(!running);

        cancelButton = findViewById(R.id.timelapse_cancel_button);
        cancelButton.setOnClickListener(new CancelListener());
        cancelButton.setEnabled(running);

        TextView folderText = findViewById(R.id.timelapse_folder);
        // While running, the recording's stored folder is shown. Otherwise the name that saving
        // would create is previewed without being created.
        String folder = running ? preferences.getString("folder", "") : getOutputFolder(false);
        folderText.setText(String.format(getResources().getString(R.string.timelapse_folder), folder));

        descriptionView = findViewById(R.id.timelapse_desc);
        // Called last because it reads the fields and spinners assigned above.
        updateDescription();
    }

    @Override
    protected void onDestroy() {
        // Releases the ads loaded in onCreate.
        AdManager.destroyAds(this);
        super.onDestroy();
    }
}
