/*
 * Lets a logged-in user choose how alerts are signalled: a vibration checkbox, and, when vibration
 * is off, an alert duration row and a sound list. Both settings are read from and written straight
 * to PrefsManager, so the screen keeps no copy of its own. onCreate runs the login check before
 * any view is looked up. onResume and the picker both rewrite the duration label. The duration is
 * held in seconds and mapped to and from one of four picker slots.
 */
package com.mivevex.app3.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.adapter.SoundListAdapter;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;
import com.bigkoo.pickerview.OptionsPickerView;

import java.util.ArrayList;
import java.util.List;

public class SoundSelActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private String LOG_TAG = "SoundSelActivity";
    private PrefsManager mPrefsManager;
    private CheckBox mVibrationCheckbox;

    private TextView mDurationText;
    ScrollView scrollView;

    public final String AlartTime = "AlartTime";
    private ListView mListView;
    SoundListAdapter mListViewAdapter;

    private TextView mTextDurationDesc;
    private RelativeLayout mDurationLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackLog.i(LOG_TAG, "App Sound select start.");

        mPrefsManager = PrefsManager.singleInstance(SoundSelActivity.this);
        // Without a valid login the activity finishes before setContentView, so every view field
        // stays null and no code after the return may touch them.
        if (!mPrefsManager.validUserLog()) {
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            finish();
            return;
        }

        setContentView(R.layout.active_sound_sel);

        scrollView=(ScrollView)findViewById(R.id.scrollViewID);
        scrollView.smoothScrollTo(0, 20);


        mVibrationCheckbox = (CheckBox) findViewById(R.id.vibrationCheckBox);
        mVibrationCheckbox.setChecked(mPrefsManager.getVibrationNtf());
        mVibrationCheckbox.setOnCheckedChangeListener(this);

        mTextDurationDesc = (TextView) findViewById(R.id.textDurationDesc);
        mDurationText = (TextView) findViewById(R.id.selectDuration);
        mDurationLayout = (RelativeLayout) findViewById(R.id.durationRly);

        mDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushSoundTimeSelection();
            }
        });

        mListView = (ListView) findViewById(R.id.soundListView);
        mListViewAdapter = new SoundListAdapter(SoundSelActivity.this, mPrefsManager);
        mListView.setAdapter(mListViewAdapter);
        mListView.setFocusable(false);

        setTitle(getResources().getString(R.string.app_sound_activity));

        // Needed once here because setChecked above ran before the listener was attached, so it
        // did not trigger onCheckedChanged or updateView.
        updateView();
    }

    public void updateView() {
        // Vibration on hides all three sound controls and off shows them; the flag is read from
        // prefs, not from the checkbox, so the saved value decides.
        if (mPrefsManager.getVibrationNtf()) {
            mDurationLayout.setVisibility(View.GONE);
            mTextDurationDesc.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        } else {
            mDurationLayout.setVisibility(View.VISIBLE);
            mTextDurationDesc.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saving must come first because updateView reads the flag back from prefs rather than
        // taking isChecked.
        mPrefsManager.saveVibrationNtf(isChecked);
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the label shows the stored duration even if it
        // changed while away; the unit text is appended with no space, unlike the picker items.
        mDurationText.setText(mPrefsManager.getAlertTime() + getResources().getString(R.string.alarttime_second));
    }

    private void pushSoundTimeSelection() {
        // Snaps the stored seconds to a slot so the picker opens on it, e.g. a stored 7 gives
        // index 2, the 10 second item.
        int currentTimeSel = optionIndexFromTime(mPrefsManager.getAlertTime());
        List<String> timeItems = new ArrayList<>();
        timeItems.add("3 " + getString(R.string.alarttime_second));
        timeItems.add("5 " + getString(R.string.alarttime_second));
        timeItems.add("10 " + getString(R.string.alarttime_second));
        timeItems.add("15 " + getString(R.string.alarttime_second));

        OptionsPickerView durationPicker = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Only the first wheel is used and options1 indexes timeItems; picking index 2
                // saves 10.
                int alertTime = optionIndexToTime(options1);

                mPrefsManager.saveAlertTime(alertTime);
                mDurationText.setText(alertTime + getString(R.string.alarttime_second));
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setTitleText("")
                .setSubCalSize(18)
                .setTitleSize(20)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.BLACK)
                .setCancelColor(Color.BLACK)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setContentTextSize(18)
                .setCyclic(true, false, false)
                .setSelectOptions(currentTimeSel)
                .setOutSideCancelable(true)
                .build();

        durationPicker.setPicker(timeItems);
        durationPicker.show();
    }

    /**
     * Upper bounds 3, 5 and 10 pick slots 0 to 2; zero or negative gives 0, anything above 10
     * gives 3.
     */
    private int optionIndexFromTime(int time) {
        if (time <= 3)
            return 0;
        else if (time <= 5)
            return 1;
        else if (time <= 10)
            return 2;
        else
            return 3;
    }

    /**
     * Reverses optionIndexFromTime for 0 to 3; any other index yields 15. A stored 7 round-trips
     * as 7, 2, 10, so an unlisted value becomes the next listed duration once saved.
     */
    private int optionIndexToTime(int option) {
        if (option == 0)
            return 3;
        else if (option == 1)
            return 5;
        else if (option == 2)
            return 10;
        else
            return 15;
    }
}
