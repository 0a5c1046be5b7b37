/*
 * Loads the sleep-mode flag and the two sleep times from PrefsManager, shows both times as HH:MM
 * and lets the user edit one of them at a time on a pair of cyclic wheels. Clicking a row chooses
 * which time the wheels drive, and each wheel change recomputes that time and refreshes both
 * labels. Nothing is stored until the Done menu item writes all three values and sends
 * ACTION_SLEEP_TIME_CHG_NTF.
 */
package com.mivevex.app3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.wheelview.NumericWheelAdapter;
import com.mivevex.app3.util.wheelview.OnWheelChangedListener;
import com.mivevex.app3.util.wheelview.WheelView;

/**
 * Sleep hours: the sleep-mode switch and the start and end times, picked on an hour and a minute
 * wheel. Done saves them and tells the BLE service, which rewrites the devices' alarm times.
 */
public class StartAndEndTimerPickerActivity extends AppBaseActivity implements View.OnClickListener,
        OnWheelChangedListener {

    private PrefsManager mPrefsManager;
    private Switch mSleepModeSwitch;
    private View mStartLayout;
    private View mEndLayout;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private WheelView mHourWheel;
    private WheelView mMinuteWheel;

    /** Offsets from midnight in milliseconds, as PrefsManager keeps them. */
    private long mStartTime;
    private long mEndTime;
    /** Which of the two times the wheels set. */
    private boolean mEditingStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_and_end_timer_picker);
        setTitle(R.string.title_activity_start_and_end_timer_picker);

        mPrefsManager = PrefsManager.singleInstance(this);
        // The true flag reads the start time and false the end time, the same flag order
        // saveSleepTime uses on Done.
        mStartTime = mPrefsManager.getSleepTime(true);
        mEndTime = mPrefsManager.getSleepTime(false);

        mSleepModeSwitch = (Switch) findViewById(R.id.sleepModeSwitch);
        mSleepModeSwitch.setChecked(mPrefsManager.getSleepMode());

        mStartLayout = findViewById(R.id.time_select_start_layout);
        mEndLayout = findViewById(R.id.time_select_end_layout);
        mStartLayout.setOnClickListener(this);
        mEndLayout.setOnClickListener(this);
        mStartTimeText = (TextView) findViewById(R.id.startTimeText);
        mEndTimeText = (TextView) findViewById(R.id.endTimeText);

        LinearLayout picker = (LinearLayout) findViewById(R.id.startTimePicker);
        // The hour wheel runs 0..23 and the minute wheel 0..59, and they are added to the picker
        // in that order.
        mHourWheel = addWheel(picker, 23);
        mMinuteWheel = addWheel(picker, 59);

        // Both labels are filled first, then the start row is marked and the wheels are turned to
        // the start time.
        showTimes();
        selectTime(true);
    }

    private WheelView addWheel(LinearLayout picker, int maxValue) {
        WheelView wheel = new WheelView(this);
        wheel.setAdapter(new NumericWheelAdapter(0, maxValue, "%02d"));
        wheel.setCyclic(true);
        // A width of 0 with weight 1 gives each wheel an equal share of the picker's width.
        picker.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Both wheels report to this activity, so onChanged rebuilds the time from both wheels and
        // never checks which one moved.
        wheel.addChangingListener(this);
        return wheel;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.time_select_start_layout) {
            selectTime(true);
        } else if (view.getId() == R.id.time_select_end_layout) {
            selectTime(false);
        }
    }

    /** Marks the chosen time's row and turns the wheels to it. */
    private void selectTime(boolean start) {
        mEditingStart = start;
        mStartLayout.setBackgroundResource(start ? R.color.lightgray : R.color.white);
        mEndLayout.setBackgroundResource(start ? R.color.white : R.color.lightgray);
        // Example: an offset of 27,000,000 ms is 450 minutes, which puts the hour wheel on 7 and
        // the minute wheel on 30.
        int minutes = (int) ((start ? mStartTime : mEndTime) / 60000);
        mHourWheel.setCurrentItem(minutes / 60);
        mMinuteWheel.setCurrentItem(minutes % 60);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Example: hour 22 and minute 15 give (22*60+15)*60000 = 80,100,000 ms; the long 60000L
        // keeps the product in long arithmetic.
        long time = (mHourWheel.getCurrentItem() * 60 + mMinuteWheel.getCurrentItem()) * 60000L;
        if (mEditingStart) {
            mStartTime = time;
        } else {
            mEndTime = time;
        }
        showTimes();
    }

    private void showTimes() {
        mStartTimeText.setText(formatTime(mStartTime));
        mEndTimeText.setText(formatTime(mEndTime));
    }

    private String formatTime(long time) {
        int minutes = (int) (time / 60000);
        // Seconds and milliseconds are dropped: 80,100,000 ms is 1335 minutes and prints as 22:15.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Done stores anything, so leaving the screen any other way keeps the values already
        // stored.
        if (item.getItemId() == R.id.menu_done) {
            mPrefsManager.saveSleepMode(mSleepModeSwitch.isChecked());
            mPrefsManager.saveSleepTime(true, mStartTime);
            mPrefsManager.saveSleepTime(false, mEndTime);
            // The broadcast goes out after all three saves, so whatever handles it finds the new
            // values already stored.
            sendBroadcast(new Intent(BluetoothLeService.ACTION_SLEEP_TIME_CHG_NTF));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
