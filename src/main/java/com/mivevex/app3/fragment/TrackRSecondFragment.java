/*
 * Shows and edits the alert settings of one tracker: whether the phone alerts, whether the device
 * alarms on disconnect, the ring tone, and a link to a details screen. Every preference read and
 * write is keyed by mDeviceAddress, so the caller must set that field before the view is created.
 * The host activity implements OnFragmentInteractionListener. It supplies the Bluetooth service,
 * is told once the views exist, and is notified after each saved change. A checkbox change that is
 * rejected or fails is undone by setting the box back to its previous state.
 */
package com.mivevex.app3.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.RingToneSelActivity;
import com.mivevex.app3.activity.TrackDetailsActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.Utils;

/**
 * 断开提醒，闹铃设置
 *
 */
public class TrackRSecondFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set true only at the end of onCreateView and never reset here, so the host can tell whether
     * the checkboxes exist before reading or updating them.
     */
    private boolean mViewInited = false;
    public boolean isViewInited() {
        return mViewInited;
    }


    /**
     * Assigned from outside after construction and kept across a recreation; it is passed
     * unchanged to the preferences, the service and the launched activities.
     */
    public String mDeviceAddress;
    /**
     * Public so the host can read or update the switches once isViewInited returns true.
     */
    public CheckBox mPhoneAlertChkBox, mDevAlertChkBox;
    private RelativeLayout mRlyRingTone;


    private PrefsManager mPrefsManager;

    /**
     * Set in onAttach only when the host implements the interface and cleared in onDetach; while
     * it is null, clicks and checkbox changes are ignored.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Takes no arguments, so the device address has to be assigned through the public field
     * afterwards.
     */
    public static TrackRSecondFragment newInstance() {
        return new TrackRSecondFragment();
    }

    public TrackRSecondFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the FragmentManager rebuilt after a recreation gets its address back.
        if (savedInstanceState != null) {
            mDeviceAddress = savedInstanceState.getString("device_address");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("device_address", mDeviceAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.fragment_track_2, container, false);
        mPrefsManager = PrefsManager.singleInstance(getContext());

        // alert when phone is lost
        boolean phoneAlertCfg = mPrefsManager.getPhoneAlertCfg(mDeviceAddress);
        // The box is checked from the stored value before its listener is attached, so filling in
        // the initial state never reaches onCheckedChanged.
        mPhoneAlertChkBox = (CheckBox)mainView.findViewById(R.id.phone_alert_checkbox);
        mPhoneAlertChkBox.setChecked(phoneAlertCfg);
        mPhoneAlertChkBox.setOnCheckedChangeListener(this);

        //  alert when id disconn (peripheral not reachable)
        boolean alertThenDisconncted = (mPrefsManager.getDeviceDisconnAlertCfg(mDeviceAddress) == TrackR.DEV_DISCONN_ALERT_ENABLE);
        // The setting is stored as an int, and only 1 counts as on; 0 or any other value shows the
        // box unchecked.
        mDevAlertChkBox = (CheckBox) mainView.findViewById(R.id.track_disconn_alert_checkbox);
        mDevAlertChkBox.setChecked(alertThenDisconncted);
        mDevAlertChkBox.setOnCheckedChangeListener(this);

        // select ring tone
        mRlyRingTone = (RelativeLayout)mainView.findViewById(R.id.track_ring_tone_rly);
        mRlyRingTone.setOnClickListener(this);

        // The ring tone row and its divider appear only for track version 1 or higher; for
        // example, version 0 hides both.
        if(mPrefsManager.getTrackVersion(mDeviceAddress) < 1){
            mRlyRingTone.setVisibility(View.GONE);
            mainView.findViewById(R.id.viewRingToneLine).setVisibility(View.GONE);
        }else {
            mRlyRingTone.setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.viewRingToneLine).setVisibility(View.VISIBLE);
        }
        // device informational button
        RelativeLayout aboutButton = (RelativeLayout)mainView.findViewById(R.id.moreDetails);
        aboutButton.setOnClickListener(this);

        mViewInited = true;
        // Called after mViewInited is set, so the host sees the fragment as ready when it reacts.
        mListener.onFragementInited();
        return mainView;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Without a host nothing is launched, because the switches and details flow depend on it.
        if(mListener == null){
            return ;
        }

        switch (v.getId()){
            case R.id.moreDetails:
                onDetailsButtonClick(v);
                break;

            case R.id.track_ring_tone_rly:{
                Intent ringToneIntent = new Intent(getActivity(), RingToneSelActivity.class);
                // The ring tone screen receives the device address under this key.
                ringToneIntent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mDeviceAddress);
                startActivity(ringToneIntent);
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed separates a user tap from a setChecked call made in code, such as the initial
        // fill.
        if (!buttonView.isPressed()) {
            // checkbox was may be setChecked by code, not from user, just return.
            return;
        }
        if(mListener == null){
            return ;
        }

        if (buttonView.getId() == R.id.phone_alert_checkbox) {
            //    手机断开提醒 开关
            if (false == onPhoneAlertSwitch(isChecked)){
                mPhoneAlertChkBox.setChecked(!isChecked);
            }

        }else if (buttonView.getId() == R.id.track_disconn_alert_checkbox){
            //  当设备断的时候，如果设备已经断开了 就不允许操作了
            BluetoothLeService bleSrv = mListener.getBleSrv();

            // With no service, both device checks are skipped and the change goes straight to
            // onDeviceAlertSwitch.
            if(bleSrv != null){
                // The device alarm cannot be changed while the tracker is disconnected, so the tap
                // is undone and a toast explains why.
                if(!bleSrv.isTrackConnected(mDeviceAddress)){
                    Utils.toastShow(getContext(), getString(R.string.disconnect_not_allowed_action));
                    mDevAlertChkBox.setChecked(!isChecked);
                    return ;
                }

                // A connected device that lacks disconnect-alarm support is rejected the same way.
                if(!bleSrv.isDevSupportDisconnAlert(mDeviceAddress)){
                    Utils.toastShow(getContext(),  R.string.DEVICE_NOT_SUPPORT_DIS_ALM);
                    mDevAlertChkBox.setChecked(!isChecked);
                    return ;
                }
            }

            if (!onDeviceAlertSwitch(isChecked)){
                mDevAlertChkBox.setChecked(!isChecked);
            }
        }
    }

    /**
     * Asks for confirmation before changing the device alarm. Cancel restores the box to its
     * previous state. OK applies the change and undoes it only if onDeviceAlertSwitch returns
     * false.
     */
    public void makeShureAlertSwitch(final boolean checked){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.CONFIRM_DLG_TITLE);
        builder.setMessage(getString(R.string.DEVICE_DISCONN_ALARM_HINT));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int btn) {
                mDevAlertChkBox.setChecked(!checked);
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int btn) {
                if(!onDeviceAlertSwitch(checked)){
                    mDevAlertChkBox.setChecked(!checked);
                }
            }
        });
        builder.show();
    }

    /*
      设备断开提醒 开关
       return ：<code>true</code> if archive succeeded
               <code>false</code> if the bluetooth service is not available
     */
    public boolean onDeviceAlertSwitch(boolean on){
        // Without the service nothing is saved, so the stored value still matches the box the
        // caller sets back.
        if(mListener.getBleSrv() == null){
            return false;
        }
        mPrefsManager.saveDeviceDisconnAlertCfg(mDeviceAddress, on ? TrackR.DEV_DISCONN_ALERT_ENABLE : TrackR.DEV_DISCONN_ALERT_DISABLE);

        // The service's verdict picks the toast, which is shown only when turning on. A true
        // result shows the general description. A false result explains why the alarm is off, with
        // sleep time checked before the safe area. If neither applies, no toast is shown.
        boolean ret = mListener.getBleSrv().checkCfgDisconnAlert(mDeviceAddress);
        if(on){
            if(ret){
                Utils.toastShowLong(getActivity(), getString(R.string.locker_alert_desc));
            }else{
                if(mPrefsManager.isCurrentInSleepTime()){
                    Utils.toastShowLong(getActivity(), getString(R.string.device_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_sleep));
                }else if(mPrefsManager.isCurrentInSafeArea()){
                    Utils.toastShowLong(getActivity(), getString(R.string.device_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_wifi));
                }
            }
        }

        // 告诉父窗口我们有修改 ；
        mListener.configureAlarmStatus();

        // True once the service was reached and the host was notified.
        return true;
    }

    /*
            开启 手机断开提醒
    */
    public boolean onPhoneAlertSwitch(boolean on){

        // Toasts appear only when enabling. Sleep time wins over the safe area; otherwise the
        // general tip is shown. Turning the alert off shows nothing.
        if(on){
            if(mPrefsManager.isCurrentInSleepTime()){
                Utils.toastShow(getActivity(), getString(R.string.phone_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_sleep));
            }else if(mPrefsManager.isCurrentInSafeArea()){
                Utils.toastShow(getActivity(), getString(R.string.phone_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_wifi));
            }else{
                Utils.toastShowLong(getActivity(), R.string.phone_alart_tip);
            }
        }

        // Unlike the device alarm, this needs no service, so the setting is always saved and the
        // method always returns true.
        mPrefsManager.savePhoneAlert(mDeviceAddress, on);

        // 告诉父窗口我们有修改 ；
        mListener.configureAlarmStatus();

        return true;
    }

    public void onDetailsButtonClick(View v){
        Intent detailsIntent = new Intent(getActivity(),TrackDetailsActivity.class);
        detailsIntent.putExtra("bluetooth_address_key", mDeviceAddress);
        // Launched for a result with request code 0, passing the address under a different key
        // than the ring tone screen uses.
        startActivityForResult(detailsIntent, 0);
    }



    /**
     * The host contract: getBleSrv may return null, configureAlarmStatus follows every saved
     * switch, and onFragementInited fires at the end of onCreateView.
     */
    public interface OnFragmentInteractionListener {
        void configureAlarmStatus();
        BluetoothLeService getBleSrv();
        void onFragementInited();
    }


}
