/*
 * Shows the settings page of a lock device, with an auto-lock checkbox and three clickable rows,
 * and forwards every action to the hosting activity through OnFragmentInteractionListener. The
 * listener is taken in onAttach only when the host implements the interface and is dropped in
 * onDetach. onCreateView reads the auto-lock status to hide the row or set the checkbox. A user
 * toggle goes to onAutoLockSwitch, and a false result puts the checkbox back.
 */
package com.mivevex.app3.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.mivevex.app3.R;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;

public class LockSecondFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{

    private OnFragmentInteractionListener mListener;

    private CheckBox mAutoLockChkBox;

    public String mDeviceAddress;

    private CheckBox mDeviceAlertChkBox;
    private CheckBox mPhoneAlertChkBox;

    public LockSecondFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LockSecondFragment.
     */
    public static LockSecondFragment newInstance() {
        return new LockSecondFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_2, container, false);

        PrefsManager.singleInstance(getContext());

        mAutoLockChkBox = (CheckBox)view.findViewById(R.id.lock_auto_checkbox);

        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.lock_auto_rly);
        // The checkbox is set before its listener is attached, so this initial state does not
        // reach onAutoLockSwitch.
        if (mListener != null){
            // 2: auto lock not supported, 1: auto lock on
            if (mListener.getAutoLockStatus() == TrackR.AUTO_LOCK_NOT_SUPPORT){
                relativeLayout.setVisibility(View.GONE);
            }else{
                mAutoLockChkBox.setChecked(mListener.getAutoLockStatus() == TrackR.AUTO_LOCK_ENABLE ?
                        true : false);
            }
        }
        mAutoLockChkBox.setOnCheckedChangeListener(this);

        view.findViewById(R.id.separation_alm_rly).setOnClickListener(
                LockSecondFragment.this);
        view.findViewById(R.id.lock_modify_pwd).setOnClickListener(
                LockSecondFragment.this);
        view.findViewById(R.id.lockMoreDetails).setOnClickListener(
                LockSecondFragment.this
        );
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, so clicks and
        // toggles are ignored.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the activity that hosts this fragment to receive
     * its interaction events.
     */
    public interface OnFragmentInteractionListener {
        boolean onSeparationAlarm(View view);
        void onModifyConnPwd(View view);
        void onDetailsButtonClick(View view);
        /**
         * Returns whether the host accepted the change; false makes the fragment revert the
         * checkbox.
         */
        boolean onAutoLockSwitch(boolean isOn);
        int getAutoLockStatus();
    }

    @Override
    public void onClick(View v) {
        if (mListener == null){
            return;
        }
        // Each clickable row is routed by its view id to its own host method; any other id does
        // nothing.
        int curId = v.getId();
        if (curId == R.id.lock_modify_pwd){
            mListener.onModifyConnPwd(v);
        }else if (curId == R.id.lockMoreDetails){
            mListener.onDetailsButtonClick(v);
        }else if (curId == R.id.separation_alm_rly){
            mListener.onSeparationAlarm(v);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only presses by the user pass; changes made in code, such as the revert below, do not
        // call the host again.
        if (!buttonView.isPressed()){
            return;
        }
        if (mListener == null){
            return;
        }
        boolean result = true;
        if (buttonView.getId() == R.id.lock_auto_checkbox){
            result = mListener.onAutoLockSwitch(isChecked);
            // The host rejected the switch, so the box returns to its previous state; isPressed is
            // false for this call, so it does not loop.
            if (!result){
                mAutoLockChkBox.setChecked(!isChecked);
            }
        }
    }
}
