/*
 * Decides where the app goes each time it is launched. onCreate compares the versionName stored
 * under "lastVersion" in the "count" preferences with the installed one through checkNeedWizard,
 * which also records the new version. A first launch, or an upgrade from a version below the
 * compatible minimum, logs the user out and opens the intro wizard. A valid stored login opens
 * MainActivity after starting the Bluetooth LE service, and any other case opens the login screen.
 * Every path calls finish, so the launcher does not stay on the back stack.
 */
package com.mivevex.app3.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.loginfisrt.ScrollLayoutActivity;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.installations.FirebaseInstallations;

public class LauncherActivity extends AppBaseActivity {
	private static final String LOG_TAG = "LauncherActivity";
	PrefsManager mPrefsManager;

	/**
	 * Returns true for a first launch or an upgrade from an incompatible old version, and writes
	 * currentVer as the new lastVersion whenever it differs from lastVer.
	 */
	protected boolean checkNeedWizard(String lastVer, String currentVer)
	{
		if( lastVer == null || lastVer.isEmpty())
		{
			//if lastVer is empty, means it is the first time(age) for launching the app.
			SharedPreferences sp = getSharedPreferences("count",MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("lastVersion", currentVer);//update version immediately
			ed.apply();
			return true;
		}

		if(currentVer.equals(lastVer) )
		{
			//means it has lanuched before & it is same version
			return false;
		}
		else
		{
			//if not same lastVersion, update it
			SharedPreferences sp = getSharedPreferences("count",MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("lastVersion", currentVer);//updat version immediately
			ed.apply();
			//if molded old app, it also needs wizard to activity; only major.minor of a name like 3.2.1 counts
			if( Double.parseDouble(lastVer.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1")) < TrackRApplication.COMPITABLE_MIN_OLD_VER )
			{
				//go into the app wizard
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//check version
		SharedPreferences sp = getSharedPreferences("count", MODE_PRIVATE);
		String lastVersion = sp.getString("lastVersion", "");
		mPrefsManager = PrefsManager.singleInstance(this);
		mPrefsManager.saveCustomerID(TrackRApplication.CUSTOMER_ID);
		// Used only for the launch log line; the wizard check uses the versionName read below.
		String curVersion = Utils.getPacketVersion(this);
		if(null == curVersion){
			curVersion = "VersionFailed";
		}
		TrackLog.e(LOG_TAG, String.format("Application is start Launched(version:%s)",curVersion));

        //Init the pushChannelID
        checkTokenID();

        String currentVersion = null;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "1.0" so checkNeedWizard always receives a non-null current version.
			currentVersion = "1.0";
			TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
		}

		if(checkNeedWizard(lastVersion, currentVersion) )
		{
			//Logout the last user
			mPrefsManager.logoutUser();
			Intent launcherScroll = new Intent();
			launcherScroll.setClass(getApplicationContext(), ScrollLayoutActivity.class);
			startActivity(launcherScroll);
			finish();
			TrackLog.e(LOG_TAG, "Application is start Launched for the first time");
		}
		else if(mPrefsManager.validUserLog()){
			//Run with:adb shell am start -a android.intent.action.VIEW -e msgtype "found" -e "M" "MAC" -e "A" "add" -e "L" "location" -e "T" "timestamp" -n com.mivevex.app3/com.mivevex.app3.activity.LauncherActivity
			Bundle intentData = getIntent().getExtras();
			if (intentData != null) {
				String msgtype = intentData.getString("msgtype");
				// A launch carrying a "found" push payload forwards the MAC, location, address and
				// timestamp extras to the Bluetooth service before the main screen opens.
				if (msgtype != null && msgtype.equals("found")){
					String macAddress = intentData.getString("M");
					String timeStamp = intentData.getString("T");
					String location = intentData.getString("L");
					String address = intentData.getString("A");

					FcmPushMsgRcvr.sendTrackFound2BlueSrv(LauncherActivity.this, macAddress, location, address, timeStamp);
				}
			}

			mPrefsManager.loginDirectUser();
			// Initializes Bluetooth adapter.
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Devices without a Bluetooth adapter skip the service and go straight to
			// MainActivity.
			if (bluetoothAdapter != null) {
				Intent start_intent = new Intent(this, BluetoothLeService.class);
				int bleSrvType = ((TrackRApplication) getApplicationContext()).getBleServiceType();
				if (bleSrvType == TrackRApplication.SRV_TYPE_FORGROUND && Utils.isOPhone()) {
					// A service started this way must call startForeground within the platform's
					// time limit.
					startForegroundService(start_intent);
				} else {
					startService(start_intent);
				}
				TrackLog.e(LOG_TAG, "Launch app start global ble service");
			}

			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		else{
			Intent login_intent = new Intent();
			login_intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(login_intent);
			finish();
		}
	}

    void checkTokenID() {
        // Without Google Play services the Firebase ID is never requested and nothing is stored.
        int checkFcmServiceState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkFcmServiceState != ConnectionResult.SUCCESS) {
            return;
        }



		// The installation ID is saved as the push channel ID only when the task succeeds with a
		// non-null result; failures are only logged.
		FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
			if (!task.isSuccessful()) {
				TrackLog.w(LOG_TAG, "getInstanceId failed" + task.getException());
				return;
			}
			String token = task.getResult();
			if (token == null) {
				return;
			}
			TrackLog.w(LOG_TAG, "getInstanceId token" + token);
			PrefsManager.singleInstance(this).savePushUserChannID(token);
		});


    }
}
