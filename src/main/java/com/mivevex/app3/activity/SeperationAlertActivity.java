/*
 * Shows and edits the separation-alert settings of one tracker, chosen by the Bluetooth address
 * passed in the launch intent. onCreate loads the phone-alert state and, only when the stored
 * capability bits include disconnect-alert support, the device-alert state from PrefsManager, then
 * binds BluetoothLeService. When the user taps a checkbox, the new state is saved back to
 * preferences. The device-alert checkbox also needs the bound service, a connected tracker and
 * service-reported support, and otherwise reverts. The binding made in onCreate is released in
 * onDestroy.
 */
package com.mivevex.app3.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

public class SeperationAlertActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Not final: the tracker name is appended once the service connects.
	 */
	private String LOG_TAG = "SeperationAlertActivity.";
	private CheckBox mChkPhoneAlert, mChkDevAlert;
	private PrefsManager mPrefMgr;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Null when the intent lacks the extra; every preference and service lookup uses this key.
	 */
	public String mBluetoothDeviceAddress;

	public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

		setTitle(getString(R.string.SEPARATE_AlM_TITLE));
		setContentView(R.layout.active_separation_alarm);
		mPrefMgr = PrefsManager.singleInstance(this);
		
		mChkPhoneAlert = (CheckBox) findViewById(R.id.lock_phone_alert_checkbox);
		// The listener is attached before setChecked, and onCheckedChanged ignores this unpressed
		// change, so loading the saved state writes nothing back.
		mChkPhoneAlert.setOnCheckedChangeListener(this);
		mChkPhoneAlert.setChecked(mPrefMgr.getPhoneAlertCfg(mBluetoothDeviceAddress));

		// Device without the disconnect-alert capability bit: hide the device alert section
		if( (mPrefMgr.getDeviceCapibility(mBluetoothDeviceAddress) & TrackR.CAPPIBILITY_DIS_ALM_SUPPORT) == 0 ){
			findViewById(R.id.device_disconnect_rly).setVisibility(View.GONE);
			findViewById(R.id.viewPhoneLine).setVisibility(View.GONE);
			findViewById(R.id.viewDevLine).setVisibility(View.GONE);
			findViewById(R.id.textViewDevAlmDesc).setVisibility(View.GONE);
		}
		else {
			// Assigned only in this branch and left null otherwise; onCheckedChanged touches it
			// only for its own id, which exists only when the section is shown.
			mChkDevAlert = (CheckBox) findViewById(R.id.lock_disconn_alert_checkbox);
			mChkDevAlert.setOnCheckedChangeListener(this);
			mChkDevAlert.setChecked( mPrefMgr.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) == TrackR.DEV_DISCONN_ALERT_ENABLE );
		}
		
		TrackRApplication.startBindBleServices(
				SeperationAlertActivity.this, mServiceConnection);
		
		TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			
			// Later log lines, such as the one in onDestroy, then carry the tracker name.
			LOG_TAG = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);

		}

		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		// Other keys, such as the volume keys, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Bound in onCreate, so the binding is released even if the service never connected.
		this.unbindService(mServiceConnection);
		TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// setChecked calls from onCreate and the reverts below also fire this listener; only a
		// pressed view counts as a user change, so reverts neither save nor loop.
		if( !buttonView.isPressed() ){
			return;
		}
		
		int id = buttonView.getId();

		if (id == R.id.lock_phone_alert_checkbox) {			
			// The toast only warns that the alert is off now: sleep time is checked before safe
			// area, so at most one tip shows, and the choice is still saved.
			if( isChecked ){
				if(mPrefMgr.isCurrentInSleepTime()){
					Utils.toastShow(this, getString(R.string.phone_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_sleep));
				}
				else if(mPrefMgr.isCurrentInSafeArea()){
					Utils.toastShow(this, getString(R.string.phone_disconn_alert_off_tip)  + " " + getString(R.string.disconn_alert_wifi) );
				}
			}

			mPrefMgr.savePhoneAlert(mBluetoothDeviceAddress, isChecked);
		} else if (id == R.id.lock_disconn_alert_checkbox) {
			
			// Before the service connects, a device-alert tap changes the box but is neither saved
			// nor reverted.
			if( mBluetoothLeService != null ){
				
				if( !mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
					
					Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
					// Restores the previous state; the resulting callback returns early because
					// the view is not pressed.
					mChkDevAlert.setChecked(!isChecked);
					return;
				}
				
				if( !mBluetoothLeService.isDevSupportDisconnAlert(mBluetoothDeviceAddress) ){
					Utils.toastShow(this, R.string.DEVICE_NOT_SUPPORT_DIS_ALM);
					mChkDevAlert.setChecked(!isChecked);
				}
				else{
					
					// Saved before checkCfgDisconnAlert is called; a false result while enabling
					// is explained by sleep time or safe area, when either applies.
					mPrefMgr.saveDeviceDisconnAlertCfg(mBluetoothDeviceAddress, isChecked?TrackR.DEV_DISCONN_ALERT_ENABLE:TrackR.DEV_DISCONN_ALERT_DISABLE );
					final boolean isConnected = mBluetoothLeService.checkCfgDisconnAlert(mBluetoothDeviceAddress);
					
					if( isChecked && !isConnected ){
						
						if(mPrefMgr.isCurrentInSleepTime()){
							Utils.toastShowLong(this, getString(R.string.device_disconn_alert_off_tip) + " " + getString(R.string.disconn_alert_sleep));
						}
						else if(mPrefMgr.isCurrentInSafeArea()){
							Utils.toastShowLong(this, getString(R.string.device_disconn_alert_off_tip)  + " " + getString(R.string.disconn_alert_wifi) );
						}
					}
				}
				
			}
			
		}
	}
}
