/*
 * Settings tab. Each clickable row starts the screen for that setting, and the help row also
 * passes the help page URL. The exit row asks for confirmation first. Logging out clears the user
 * and the saved-password choice in PrefsManager, broadcasts the logout action, opens the login
 * screen and finishes the host activity.
 */
package com.mivevex.app3.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.CfgBgRunActivity;
import com.mivevex.app3.activity.ChangePasswordActivity;
import com.mivevex.app3.activity.FeedbackActivity;
import com.mivevex.app3.activity.HelpWebView;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.SafeZoneActivity;
import com.mivevex.app3.activity.SoundSelActivity;
import com.mivevex.app3.activity.StartAndEndTimerPickerActivity;
import com.mivevex.app3.network.Command;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;

/**
 * The settings tab: each row opens its settings screen, and the exit button logs the user out.
 */
public class UserProfileFragment extends MainFragmentBase implements View.OnClickListener {

    private static final String LOG_TAG = "UserProfileFragment";

    /**
     * Every id here must exist in activity_user_profile, because findViewById would return null
     * for a missing one and setting its listener would throw. onClick must handle each id listed.
     */
    private static final int[] ROW_IDS = {R.id.rluser_alert_tone, R.id.rluser_backtip, R.id.rluser_safezone,
            R.id.sleepModeLayout, R.id.textViewMdyUsrPwd, R.id.mbtnpush, R.id.rluser_helep, R.id.mbtnuserexit};

    public static UserProfileFragment newInstance() {
        return new UserProfileFragment();
    }

    public UserProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_user_profile, container, false);
        // One listener serves all rows, and onClick tells them apart by view id.
        for (int id : ROW_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // An id not matched below does nothing.
        int id = view.getId();
        if (id == R.id.rluser_alert_tone) {
            startActivity(new Intent(getActivity(), SoundSelActivity.class));
        } else if (id == R.id.rluser_backtip) {
            startActivity(new Intent(getActivity(), CfgBgRunActivity.class));
        } else if (id == R.id.rluser_safezone) {
            startActivity(new Intent(getActivity(), SafeZoneActivity.class));
        } else if (id == R.id.sleepModeLayout) {
            startActivity(new Intent(getActivity(), StartAndEndTimerPickerActivity.class));
        } else if (id == R.id.textViewMdyUsrPwd) {
            startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
        } else if (id == R.id.mbtnpush) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        } else if (id == R.id.rluser_helep) {
            Intent intent = new Intent(getActivity(), HelpWebView.class);
            // HelpWebView reads the address from the "URL" extra, built from the server help base
            // plus the fixed help page path.
            intent.putExtra("URL", Command.SERVER_HELP_HTTP + "/help/eng/help.html");
            startActivity(intent);
        } else if (id == R.id.mbtnuserexit) {
            showLogoutDlg();
        }
    }

    private void showLogoutDlg() {
        // Only the OK button logs out. Cancel has no listener, so it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.sihnout_tip_title);
        builder.setMessage(R.string.sihnout_tip);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> logout());
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * As the forced logout does it: the service stops on the logout broadcast, and with the
     * saved-password login turned off the login screen waits for the user.
     */
    private void logout() {
        // The order matters: preferences are cleared before the broadcast and the login screen, so
        // anything reacting to them already sees a logged-out state.
        TrackLog.i(LOG_TAG, "user logout");
        PrefsManager prefsManager = PrefsManager.singleInstance(getContext());
        prefsManager.logoutUser();
        // Turning off the saved password keeps the login screen from signing back in by itself.
        prefsManager.setSavePasswordChecked(false);
        // The BLE service listens for this action and stops.
        getContext().sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host activity keeps Back from returning to the logged-in screens.
        getActivity().finish();
    }
}
