/*
 * Shows one checkbox bound to the background-running preference. It loads the stored value when
 * the screen is created and writes it back only when the user taps the box, showing a toast on
 * each tap.
 */
package com.mivevex.app3.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.app3.R;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.Utils;

public class CfgBgRunActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener{

    private PrefsManager mPrefMgr;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkg_running);

        mPrefMgr = PrefsManager.singleInstance(this);

        CheckBox enableBkgRunCbox = (CheckBox) findViewById(R.id.enable_bkg_run_checkbox);
        // The listener is attached before setChecked, so the initial setChecked also fires
        // onCheckedChanged; the isPressed guard there filters that call out.
        enableBkgRunCbox.setOnCheckedChangeListener(this);
        enableBkgRunCbox.setChecked(mPrefMgr.isAllowedBkgRunning());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void  onResume() {
        super.onResume();
    }

    /**
     * Returns true for every key, so Back only finishes the activity and no key reaches the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {

            case  KeyEvent.KEYCODE_BACK: {
                finish();
                break;
            }
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // only react to user taps, not to the initial setChecked
        if(buttonView.isPressed() == false) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.enable_bkg_run_checkbox: {
                Utils.toastShow(this, R.string.enable_background_notification);
                // TrackRApplication.getBleServiceType reads this value when the BLE service is
                // next started, so a service that is already running keeps the type it started
                // with.
                mPrefMgr.setAllowedBkgRunning(isChecked);
                break;
            }
            default:;
        }
    }
}
