/*
 * Shows and edits the settings of one tracker, identified by the Bluetooth address passed in the
 * launching intent. Stored preferences seed the checkboxes and row visibility; user changes are
 * sent to the BLE service and saved only when the service reports success. The service binds
 * asynchronously, so handlers that talk to the device check for a null service first. While the
 * screen is resumed, a broadcast receiver keeps the turn-on/turn-off button in step with the
 * tracker's connection state. Removing or switching off the tracker goes through a confirmation
 * dialog, and a successful removal finishes the activity with result 1.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * A activity to show the track's detailed information
 * Options: see and modify the track settings<br>
 */
public class TrackDetailsActivity extends AppBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Not final: once the service connects, the track name is appended, so later log lines carry
     * it.
     */
    private String LOG_TAG = "TrackDetailsActivity.";

    /** bluetooth binding service **/
    private BluetoothLeService mBluetoothLeService;
    
    /** preference manager to handle the setting and get operations **/
    private PrefsManager mPrefMgr;

    /** to display the photo of the track **/
    private ImageView mTrackView;

    /** relative layout to switch visiblity of movement **/
    private RelativeLayout mMoveAlertView;

    /** check boxes to disable phone calling and to switch the moving record **/
    private CheckBox mChkBoxDisablePhoneCalling,mChkBoxMovingRecord;
    
    /** change a photo button **/
    private RelativeLayout mRlyChangePhoto;
    
    /**
     * Row holding the moving-record switch; it is shown only when bit 0 of the device capability
     * is set.
     */
    private RelativeLayout mRlyMovingRcdSW;
    
    /**
     * Row that opens the moving history; it is visible only while the record config is 1 and the
     * capability bit is set.
     */
    private RelativeLayout mRlyViewMovingRecord;

    /** check box to turn on/off moving alert feature ***/
    private CheckBox mMovingAlertChkBox;
    
    /** track address of the bluetooth **/
    public String mBluetoothDeviceAddress;

    /** ble service instances **/
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Other handlers read this reference; until this callback runs it stays null, and they
            // bail out or toast.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Appends on every connect, so a second connect adds the name a second time.
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Resetting to null makes later clicks take their "service is null" paths and makes
            // onDestroy skip unbinding.
            mBluetoothLeService = null;
        }
    };
    
    /** display the close button for itrack to turn off the itrack **/
    private TextView mTxtTurnoffTrack;
    
    /** bluetooth address intent key **/
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    
    /**
     * Action key for the confirmation dialog, distinct from the two public tags below that mark
     * the close button's current mode.
     */
    private static final String BT_TURNOFF_TRACK = "BT_TURNOFF_TRACK";
    
    public static final String BT_TURN_OFF_TRACK = "BT_TURN_OFF_TRACK";
    
    public static final String BT_TURN_ON_TRACK = "BT_TURN_ON_TRACK";
    
    private static final String BT_RMV_TRACK = "BT_RMV_TRACK";
    
    /**
     * Start the activity to edit the new track photograph
     */
    public static final String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";
    
    /**
     * Declared for callers that read a command result; nothing in this class writes it.
     */
    public static final String COMMAND_RESULT_FIELD = "COMMAND_RESULT_FIELD";
    
    /**
     * Result code set after a successful unbind.
     */
    public static final int COMMAND_RMV_TRACK = 1;
    
    /**
     * Result code set when leaving by back or home.
     */
    public static final int COMMAND_NORMAL = 0;
    
    /**
     * Also used to launch TrackREditActivity; its result triggers a photo refresh.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    
    public static final int REQUEST_CODE_CHOOSE_PICTURE = 2;
    
    public static final  int APP_NEED_CAMERA_RSLT = 20;
    
    /**
     * Service register flag, when the value is TRUE, means the service 
     * has registered, FALSE mean the service hasn't been registered
     */
    private boolean mRegisterBluetoothSrv = false;
    
    /** bluethooth service broadcast receiver **/
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter also delivers the RSSI action, but only a connection-status change is
            // acted on here.
            if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(action)){
                updateCloseButtonView();
            }
        }
    };
    
    /**
     * Load necessary information from preference manager, and obtain the item view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Every preference and service lookup below is keyed by this value; it is null when the
        // extra is missing.
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        
        setTitle(getString(R.string.OTHER_DEVICE_SETTING));

        setContentView(R.layout.activie_more_details);
        // load the peference manager
        mPrefMgr = PrefsManager.singleInstance(this);
        // to initialize the item find button
        mTrackView = (ImageView) findViewById(R.id.imageTrackView);
        // Runs before the preference-backed views are wired, so only the photo depends on this
        // early call.
        updateTrackView();
        
        // some action button for track events handling
        mRlyChangePhoto = (RelativeLayout) findViewById(R.id.rlyChangePhoto);
        mRlyChangePhoto.setOnClickListener(this);

        // disable the phone calling
        mChkBoxDisablePhoneCalling = (CheckBox) findViewById(R.id.disable_phone_call_checkbox);
        // The listener is attached before setChecked, but onCheckedChanged ignores changes made
        // while the box is not pressed, so loading the stored value does not write it back.
        mChkBoxDisablePhoneCalling.setOnCheckedChangeListener(this);
        boolean isDisablePhoneCall = mPrefMgr.getDisablePhoneCalling(mBluetoothDeviceAddress);
        mChkBoxDisablePhoneCalling.setChecked(isDisablePhoneCall);
        
        // move alert is available only if the device has the capability
        mMoveAlertView = (RelativeLayout) findViewById(R.id.track_move_alert_rly);
        mMovingAlertChkBox = (CheckBox)findViewById(R.id.track_move_alert_checkbox);
        mMovingAlertChkBox.setOnCheckedChangeListener(this);

        // init move record switch

        mRlyMovingRcdSW = (RelativeLayout) findViewById(R.id.rly_moving_rcd);
        mChkBoxMovingRecord = (CheckBox)findViewById(R.id.track_move_alert_rcd_checkbox);
        mChkBoxMovingRecord.setOnCheckedChangeListener(this);
        //init moving record
        mRlyViewMovingRecord = (RelativeLayout) findViewById(R.id.rly_moveing_history);
        mRlyViewMovingRecord.setOnClickListener(this);
        
        //load move record
        int devMovingRecordCfg = mPrefMgr.getDevMovingRecordCfg(mBluetoothDeviceAddress);
        
        // Bit 0 of the capability value gates all movement features. For example, 0b10 hides every
        // movement row and divider, while 0b11 shows them.
        if ((mPrefMgr.getDeviceCapibility(mBluetoothDeviceAddress) & TrackR.CAPPIBILITY_MOTION_SUPPORT) == 0) {
            mMoveAlertView.setVisibility(View.GONE);
            this.findViewById(R.id.viewMoveSwLine).setVisibility(View.GONE);
            mRlyViewMovingRecord.setVisibility(View.GONE);
            this.findViewById(R.id.viewMoveRcdLine).setVisibility(View.GONE);
            mRlyMovingRcdSW.setVisibility(View.GONE);
            this.findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
        }
        else
        {
            mMoveAlertView.setVisibility(View.VISIBLE);
            this.findViewById(R.id.viewMoveSwLine).setVisibility(View.VISIBLE);
            //loading the move alert configuration from preference manager
            int devMoveingAlertCfg = mPrefMgr.getDevMovingAlertCfg(mBluetoothDeviceAddress);
            // Only the value 1 means on; 2, or anything else stored, leaves the box unchecked.
            mMovingAlertChkBox.setChecked((devMoveingAlertCfg == TrackR.CFG_FEATURE_ENABLE));
                mRlyMovingRcdSW.setVisibility(View.VISIBLE);
                this.findViewById(R.id.viewMoveRcdLine).setVisibility(View.VISIBLE);
			// The history row follows the record config. A stored 1 shows the row and checks the
			// box; any other value hides the row.
			if (devMovingRecordCfg == TrackR.CFG_FEATURE_ENABLE) {
				this.mChkBoxMovingRecord.setChecked(true);
				this.mRlyViewMovingRecord.setVisibility(View.VISIBLE);
				this.findViewById(R.id.viewLineMoveHistory).setVisibility(View.VISIBLE);
			} else {
				this.mChkBoxMovingRecord.setChecked(false);	
				this.mRlyViewMovingRecord.setVisibility(View.GONE);
				this.findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
			}
        }
      //unbinding button
        this.findViewById(R.id.track_unbind).setOnClickListener(this);
        //close track R
        this.findViewById(R.id.rly_turnoff_itrack).setOnClickListener(this);
        mTxtTurnoffTrack = (TextView)findViewById(R.id.track_turnoff);
        //update close button status
        updateCloseButtonView();
        
        // Binding completes asynchronously through mServiceConnection, so clicks made right after
        // creation can still see a null service.
        TrackRApplication.startBindBleServices(this,mServiceConnection);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+":onCreate complete");
    }

    /**
     * Update the track photo
     */
    private void updateTrackView() {
        // The track is used only for its default drawable when the saved picture cannot be loaded.
        TrackR track = mPrefMgr.getTrack(mBluetoothDeviceAddress);
        // load the photo from the user defined photo if exists
        Bitmap defaultIconBitmap = null;
        String fileName = mPrefMgr.getPicFileName(mBluetoothDeviceAddress);
        // With no saved file name, no bitmap is set and the ImageView keeps whatever the layout
        // gives it.
        if (fileName != null) {
            defaultIconBitmap = CsstSHImageData.shareInstance().getIconBitmap(fileName);
            if (defaultIconBitmap == null) {
                // Falls back to the track's bundled default drawable when the named file yields no
                // bitmap.
                defaultIconBitmap = BitmapFactory.decodeResource(getResources(), track.getDefaultTrackDrawID());
            }
        }
        if(mTrackView != null && defaultIconBitmap != null)
            mTrackView.setImageBitmap(defaultIconBitmap);
    }
    
    /**
     * swap the close button view for itrack
     */
    private void updateCloseButtonView() {
        // The tag chosen here is read in onClick: only BT_TURN_OFF_TRACK requires a live
        // connection before the dialog opens.
        if (mPrefMgr.isClosedTrack(mBluetoothDeviceAddress)) {
            mTxtTurnoffTrack.setText(getString(R.string.turn_on_itrack));
            mTxtTurnoffTrack.setTag(BT_TURN_ON_TRACK);
        } else {
            mTxtTurnoffTrack.setText(getString(R.string.turn_off_track_r));
            mTxtTurnoffTrack.setTag(BT_TURN_OFF_TRACK);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The flag keeps unregisterReceiver from running for a receiver that is not registered,
        // which the platform rejects with an exception.
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mRegisterBluetoothSrv) {
            // The matching onPause unregisters, so the close button is only refreshed by
            // broadcasts while the screen is in the foreground.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),Context.RECEIVER_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
    }

    /**
     * create the intent filter for ble service broadcast action
     * @returns the intent filter
     */
    private IntentFilter makeBroadcastReceiverIntentFilter()
    {
        // Both actions are filtered, but the receiver only reacts to MSG_TRACK_CONN_STATUS_CHG.
        final IntentFilter intentFilter =  new IntentFilter("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
        return intentFilter;
    }
    
    /**
     * {@inheritDoc}
     * take action if user clicked the back button
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with result 0, the same as the home button. Other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(COMMAND_NORMAL);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.setResult(COMMAND_NORMAL);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The pairing cancel needs a service reference; after onServiceDisconnected it is skipped.
        // The binding made in onCreate is always released.
        super.onDestroy();

        // stop pairing behavior
        if (mBluetoothLeService != null)
            mBluetoothLeService.cancelPairingAction();
        // unbind the bluetooth service
        unbindService(mServiceConnection);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+":onDestroy complete");
    }

    /**
     * Each switch handler reverts the checkbox with setChecked(!isChecked) when the device refuses
     * or cannot be reached, so the box always matches the saved preference.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // check the key information that whether the button has been
        // pressed, if yes, perform the corresponding action
        if (!buttonView.isPressed()) {
            // just return for the update action of the checked status
            return;
        }
        
        int id = buttonView.getId();
        if (id == R.id.disable_phone_call_checkbox) {
            // the disable or enable phone calling command tracketh through
            // this button
            this.mPrefMgr.saveDisablePhoneCalling(mBluetoothDeviceAddress, isChecked);
            if(isChecked)
                Utils.toastShowLong(this, this.getString(R.string.DISABLE_PHONE_FIND_DESC));
        } else if (id == R.id.track_move_alert_checkbox) {
            // more alert action could take here
            if(!onMoveAlertSwitch(isChecked))
                mMovingAlertChkBox.setChecked(!isChecked);
        }else if (id == R.id.track_move_alert_rcd_checkbox) {
            //update ui and initiate request to device to start moving rcd
            if (this.mBluetoothLeService == null) {
                // Without a service the device cannot be configured, so the toggle is undone and
                // logged.
                this.mChkBoxMovingRecord.setChecked(!isChecked);
                TrackLog.w(LOG_TAG,"mBluetoothLeService is null");
                return;
            }
            if(!this.mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                this.mChkBoxMovingRecord.setChecked(!isChecked);
                Utils.toastShow(this, this.getString(R.string.disconnect_not_allowed_action));
                return;
            }
            // 1 switches the record on, 2 switches it off
            int recordCfg = isChecked?TrackR.CFG_FEATURE_ENABLE:TrackR.CFG_FEATURE_DISABLE;
			// Sends 1 to start recording or 2 to stop; a response code of 0 means the device
			// accepted.
			int rspCode = this.mBluetoothLeService.startCfgMovingRecordCfg(mBluetoothDeviceAddress,recordCfg);
			if(rspCode == TIBLEPerperal.ERR_CFG_SUCCESS)
			{
			    // Saving only on success keeps onCreate's restore in line with the device. For
			    // example, checking the box saves 1, and the next launch shows the history row.
			    mPrefMgr.saveDevMovingRecordCfg(mBluetoothDeviceAddress, recordCfg);
			    if(isChecked){//turn on end    					
					Utils.toastShowLong(this, R.string.DEVICE_RCD_MOVING);
					this.mRlyViewMovingRecord.setVisibility(View.VISIBLE);
					this.findViewById(R.id.viewLineMoveHistory).setVisibility(View.VISIBLE);
				}else {//turn off ok
					this.mRlyViewMovingRecord.setVisibility(View.GONE);
					this.findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
				}
			}else{
				this.mChkBoxMovingRecord.setChecked(!isChecked);
				// Only code 3 shows an error toast; any other nonzero code reverts the box
				// silently.
				if(rspCode == TIBLEPerperal.ERR_MOVING_CHR_WR_FAILED){
					Utils.toastShow(this, R.string.unknow_error);
				}
			}
        } else if (id == R.id.track_unbind) {
            // This branch runs only if the unbind view is a CompoundButton; clicks on it go
            // through onClick instead.
            confireNotice(BT_RMV_TRACK);
        }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not examined; the photo is reloaded from preferences whatever the
        // edit screen returned.
        if(requestCode == REQUEST_CODE_TAKE_PHOTO)
        {
            updateTrackView();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rlyChangePhoto) {
            // change a photo from photo frame
            Intent intent2Photo = new Intent(TrackDetailsActivity.this,
                    TrackREditActivity.class);
            intent2Photo.putExtra(TrackDetailsActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY,
                    mBluetoothDeviceAddress);
            // Uses REQUEST_CODE_TAKE_PHOTO so that onActivityResult refreshes the image when the
            // edit screen returns.
            startActivityForResult(intent2Photo,REQUEST_CODE_TAKE_PHOTO);
        } else if (id == R.id.rly_turnoff_itrack) {
            // The dialog's confirm action calls the service directly, so the click stops here
            // while it is unbound.
            if (mBluetoothLeService == null) {  
                TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
                return;
            }
            // close button, track the close action
            if (BT_TURN_OFF_TRACK.equals(mTxtTurnoffTrack.getTag()) &&
                !mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                Utils.toastShow(this, this.getString(R.string.disconnect_not_allowed_action));
                return;
            }
            // The connection check above applies only to switching off; switching on opens the
            // dialog even while disconnected.
            confireNotice(TrackDetailsActivity.BT_TURNOFF_TRACK);

        }else if (id == R.id.rly_moveing_history) {
        	//start an intent to display moveing history.
			if (this.mBluetoothLeService != null) {
				// Without a service this click does nothing, not even a toast.
				if (!this.mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
					Utils.toastShow(this,this.getString(R.string.disconnect_not_allowed_action));
				} else {

					Intent intent = new Intent(TrackDetailsActivity.this,ViewMovingRecordActivity.class);
					intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
					startActivity(intent);
				}
			}
        }else if (id == R.id.track_unbind) { //unbind the itrack
            confireNotice(BT_RMV_TRACK);
        }
    }
    
    /**设置增加震动提示设置的实现方法
     * @param isCheck 是否选中
     * @return true if the configuration was applied
     */
    public boolean onMoveAlertSwitch(boolean isCheck)
    {
        // Returns false without a service, which makes onCheckedChanged revert the alert checkbox.
        if (mBluetoothLeService == null) { 
            return false;
        }
        
        if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(this, this.getString(R.string.disconnect_not_allowed_action));
            return false;
        }
        // 1 switches the alert on, 2 switches it off
        int devMoveingAlertCfg = isCheck?TrackR.CFG_FEATURE_ENABLE:TrackR.CFG_FEATURE_DISABLE;
        // Sends 1 to enable or 2 to disable. 0 is success, 4 means the device lacks the sensor,
        // and 3 is an unknown error.
        int op = mBluetoothLeService.startCfgMovingAlertCfg(mBluetoothDeviceAddress, devMoveingAlertCfg);
        
        if(op==TIBLEPerperal.ERR_CFG_SUCCESS)
        {
            //增加震动提示设置
            mPrefMgr.saveDevMovingAlertCfg(mBluetoothDeviceAddress, devMoveingAlertCfg);
            if(isCheck)//if trun on the feature
            {
                Utils.toastShowLong(this, R.string.DEVICE_ALERT_MOVING);  
            }
            return true;
        }else
        {
            // Only codes 4 and 3 get a toast; any other failure still returns false so the caller
            // reverts the switch.
            if(op==TIBLEPerperal.ERR_MOVING_NOT_SUPPORT)
                Utils.toastShow(this, R.string.DEVICE_NOT_SUPPORT_ACC);
            else if(op==TIBLEPerperal.ERR_MOVING_CHR_WR_FAILED)
                Utils.toastShow(this, R.string.unknow_error);
            return false;
        }
    }
    
    /**
     * notice to user for some operations
     * @param actionTag
     */
    private void confireNotice(final String actionTag)
    {
        // Builds the title and message from the tag and the track name. The positive button then
        // runs the action, and the negative button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TrackR device = this.mPrefMgr.getTrack(mBluetoothDeviceAddress);
        String notice = null;
        String title = null;
        // For the turn-off tag, the closed state picks between the turn-on wording and the
        // turn-off wording.
        if(actionTag.equals(TrackDetailsActivity.BT_TURNOFF_TRACK))
        {
            if(mPrefMgr.isClosedTrack(mBluetoothDeviceAddress))
            {
            	title = getResources().getString(
                        R.string.turn_on_itrack);
                notice = getResources().getString(
                        R.string.close_turnon_tip1) + device.getTrackName() +
                        getResources().getString(
                                R.string.close_turnon_tip2);
                TrackLog.i(LOG_TAG, "isClosedTrack...");
            }
            else{
                notice =  getResources().getString(
                        R.string.notice_close_loser_tip_1) + device.getTrackName() +
                        getResources().getString(
                                R.string.notice_close_loser_tip_2);
                title = getResources().getString(
                        R.string.turn_off_track_r);
            }
        }else if(actionTag.equals(TrackDetailsActivity.BT_RMV_TRACK))
        {
        	title = getResources().getString(
                    R.string.unbind_track_r);
        	
            notice =  getResources().getString(
                   R.string.notice_delete_loser_tip_1) + device.getTrackName() +
                   getResources().getString(
                           R.string.notice_delete_loser_tip_2);
            
        }else
        {
            // Unknown tags show no dialog at all.
            return;
        }
            
        builder.setTitle(title);
        builder.setMessage(notice);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // immediate action
			    if(actionTag.equals(BT_TURNOFF_TRACK))
			    {
			        // The closed state is read again at confirm time; when the track is closed,
			        // confirming sends nothing.
			        if (!mPrefMgr.isClosedTrack(mBluetoothDeviceAddress)){
			            // start close the itrack 
			            TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+" user start turn off the iTrack.");
			            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
			                mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
			            }
			            else{
			                Utils.toastShow(TrackDetailsActivity.this, TrackDetailsActivity.this.getString(R.string.disconnect_not_allowed_close));
			            }
			        }
			    }
			    else if(actionTag.equals(BT_RMV_TRACK))
			    {
			    	// On success the activity finishes with result 1, so the caller can drop the
			    	// tracker. On failure the screen stays open.
			    	if(mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress)){
			    		Utils.toastShow(TrackDetailsActivity.this, TrackDetailsActivity.this.getString(R.string.unbind_successfully));
			    		setResult(COMMAND_RMV_TRACK);
			    		finish();
			    	}
			    	else {
			    		Utils.toastShow(TrackDetailsActivity.this, TrackDetailsActivity.this.getString(R.string.unbind_failed));
			    	}
			    }
			}
		});
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
        // The dialog is not modal to the data: state is re-read when OK is pressed rather than
        // captured when it is shown.
        builder.show();
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Logs only, tagged with the address so lifecycle steps of different trackers can be told
		// apart.
		TrackLog.v(LOG_TAG, mBluetoothDeviceAddress+":on start complete");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Logs only; the receiver was already unregistered in onPause.
		TrackLog.v(LOG_TAG, mBluetoothDeviceAddress+":on Stop complete");
	}
}
