/*
 * Shows one alert dialog telling the logged-in user that another user found one of their tracks,
 * and when. onCreate clears the matching notification and closes the activity if there is no valid
 * login or no track address extra. Otherwise it looks up the stored track and builds the dialog
 * through ensureDialog, and onResume shows it. onNewIntent swaps in a newer report's address and
 * time and rebuilds the dialog. The positive button opens the track's location, and both buttons
 * close the activity.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivevex.app3.R;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.LocUtils;
import com.mivevex.app3.util.TrackLog;

/**
 * Show alert dialog when track is found by others.
 *
 */
public class FoundByOthersActivity extends AppBaseActivity implements DialogInterface.OnClickListener {

    private static final String LOG_TAG = "FoundByOthersActivity";
    public static final String EXTRA_TRACK_ADDRESS = "track_address";
    public static final String EXTRA_TRACK_TIME = "track_time";

    private AlertDialog mAlertDialog;
    private String mFindTrackAddress;
    private TrackR mTrackR;

    private String mFindTime;

    private PrefsManager mPrefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismiss the "found by others" notification
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(BluetoothLeService.NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS);

        mPrefsManager = PrefsManager.singleInstance(this);
        // Without a valid login the activity finishes here, before any layout or dialog is
        // created.
        if (!mPrefsManager.validUserLog()) {
            finish();
            return;
        }

        Intent fromIntent = getIntent();
        mFindTrackAddress = fromIntent.getStringExtra(EXTRA_TRACK_ADDRESS);
        if (mFindTrackAddress == null) {
            finish();
            return;
        }
        mFindTime = fromIntent.getStringExtra(EXTRA_TRACK_TIME);

        setContentView(R.layout.activity_disconnect_alert);
        // The lookup may find no stored track for the address, in which case ensureDialog leaves
        // the name in the message empty.
        mTrackR = mPrefsManager.getTrack(mFindTrackAddress);
        ensureDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        // A report for a track replaces the shown one: its address and time build a new dialog.
        if (intent.getStringExtra(EXTRA_TRACK_ADDRESS) != null) {
            mFindTrackAddress = intent.getStringExtra(EXTRA_TRACK_ADDRESS);
            mFindTime = intent.getStringExtra(EXTRA_TRACK_TIME);
            mTrackR = mPrefsManager.getTrack(mFindTrackAddress);
            // The old dialog is dismissed before it is dropped, and nulling the field is what
            // makes ensureDialog build a fresh one rather than keep the old text.
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        ensureDialog();
    }

    private void ensureDialog() {
        // The dialog is built once per report; later calls keep the existing message.
        if (mAlertDialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            String nameTitle = "";
            if (mTrackR != null) {
                nameTitle = mTrackR.getTrackName();
                if (TextUtils.isEmpty(nameTitle)) {
                    // An unnamed track falls back to the default name for its type: type 1 with a
                    // three-entry array gives the second name, while type 3 or above leaves the
                    // name empty.
                    String[] trackNames = getResources().getStringArray(R.array.default_type_names);
                    if (mTrackR.getTrackType() < trackNames.length) {
                        nameTitle = trackNames[mTrackR.getTrackType()];
                    }
                }
            }
            alertBuilder.setTitle(R.string.track_hint_app);
            alertBuilder.setMessage(getString(R.string.your_track_is_found_by_others_at, nameTitle, mFindTime));
            alertBuilder.setNegativeButton(getString(R.string.cancel), this);
            alertBuilder.setPositiveButton(getString(R.string.details_ok),this);
            mAlertDialog = alertBuilder.create();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            finish();
        } else if (which == DialogInterface.BUTTON_POSITIVE){
            // Opens the location view for the reported track's address, then closes the activity.
            LocUtils.viewLocation(this, mFindTrackAddress);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog each time the activity resumes, including a dialog rebuilt by
        // onNewIntent.
        mAlertDialog.show();
        TrackLog.v(LOG_TAG, "onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackLog.v(LOG_TAG, "onPause called.");
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        TrackLog.i(LOG_TAG, mFindTrackAddress + ":onDestroy complete");
    }
}
