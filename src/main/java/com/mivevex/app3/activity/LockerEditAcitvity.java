/*
 * Lets the user name a lock track and choose its picture, either for a lock being added or for an
 * existing one keyed by the Bluetooth address passed in the intent. onCreate loads the track from
 * PrefsManager or builds a new lock TrackR, then binds BluetoothLeService; saving is refused until
 * that binding delivers the service. Picture changes go through the shared CsstSHImageData helper:
 * album picks and camera shots are sent to a crop step, and a crop temp file present at save time
 * becomes the track's stored picture under a fresh picture id. After saving locally, a background
 * thread pushes the track info and picture to the server, while the activity reports pairing
 * success to the service and finishes.
 */
package com.mivevex.app3.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.network.UpdateTrackImageCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Serves as the click listener both for the activity's own views and for the buttons of the
 * picture-source dialog, dispatching by view id in onClick.
 */
public class LockerEditAcitvity extends AppBaseActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_TAKE_PHOTO = 0x01;
    public static final int REQUEST_CODE_CHOOSE_PICTURE = 0x02;


    /**
     * Request codes passed to CsstSHImageData when starting the album, crop and camera activities;
     * onActivityResult switches on them, and a crop result follows an album pick or a camera shot.
     */
    private static final int GET_ICON_FROM_ALBUM = 0;
    private static final int GET_ICON_FROM_CROP = 1;
    private static final int GET_ICON_FROM_TAKE = 2;

    public static final int REQUEST_CODE_PICK_PICTURE = 0x01;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x02;
    private static final int SCAN_UUID_REQUEST = 0x03;

    /**
     * Request code for the runtime permission request made from the take-photo button;
     * onRequestPermissionsResult matches on it.
     */
    public static final int APP_NEED_CAMERA_RSLT = 0x14;

    /**
     * Not final: once the service is bound, the track's name is appended so later log lines
     * identify the lock.
     */
    private String LOG_TAG = "TrackREditActivity.";

    private TrackR mTrack;
    private Resources mResource;

    private String mBluetoothDeviceAddress;
    private ImageView mImageView;
    private EditText mTrackRName;
    /**
     * True when the intent marks this as a lock being added; it decides which duplicate-name check
     * runs, whether cancelling also cancels pairing, and how saving stores the track.
     */
    private boolean mNewTrack;
    private PrefsManager mPrefs;

    /**
     * Created on first use by showImageSourceDialog and reused afterwards; stays null if the
     * dialog was never opened.
     */
    private AlertDialog mImageSourceDialog;
    /**
     * True for a new track or after the user resets the picture, false once a photo is picked,
     * cropped or taken. On save, a true value with no crop file means the stored picture is
     * replaced by the default one.
     */
    private boolean mUseDefaultLockPic = true;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Intent extra keys read in onCreate; the address is required, the password is only used when
     * a new track must be built.
     */
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    public static final String BLUETOOTH_PASSWORD_BUNDLE = "bluetooth_passowrd";
    public static final String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";

    /**
     * Result codes set for the caller: OK after the done menu item, cancel after back or the home
     * item.
     */
    public static final int COMMAND_OK_CHG_NAME_PHOTO = 0x01;
    public static final int COMMAND_CANCEL_CHG_NAME_PHOTO = 0x02;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        mNewTrack = getIntent().getBooleanExtra(EXTRA_EDIT_NEW_TRACK, false);
        mTrackPassword = getIntent().getStringExtra(BLUETOOTH_PASSWORD_BUNDLE);
        // A new track starts out on the default picture; an existing one keeps its stored picture
        // unless the user resets or replaces it.
        mUseDefaultLockPic = mNewTrack;

        // Everything below is keyed by the address, so without one the activity closes before any
        // layout is set or service bound.
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_locker_edit_acitvity);

        findViewById(R.id.changeLockImage).setOnClickListener(this);
        mTrackRName = (EditText)findViewById(R.id.lock_type_name);

        mPrefs = PrefsManager.singleInstance(this);
        mTrack = mPrefs.getTrack(mBluetoothDeviceAddress);
        // No stored track for this address: a fresh lock-type track is built from the intent's
        // address and password, and it lives only in memory until saveTrackRSetting stores it.
        if (mTrack == null) {
            mTrack = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE);
            mTrack.setMacAddress(mBluetoothDeviceAddress);
            mTrack.setTrackPassword(mTrackPassword);
        }

        mResource = getResources();
        mImageView = findViewById(R.id.centerLargeLockerImage);
        // The default drawable is set first, so it stays visible if no stored picture can be
        // loaded.
        mImageView.setImageResource(mTrack.getDefaultTrackDrawID());

        CsstSHImageData data = CsstSHImageData.shareInstance();
        // Only existing tracks show their saved picture, with rounded corners; for new tracks any
        // file under the current picture name is ignored.
        if (!mNewTrack && data.getIconImageUri(mTrack.getPicFileName()) != null) {
            String uri = data.getIconImageString(mTrack.getPicFileName());
            if (uri != null) {
                Bitmap bitmap = CsstSHImageData.toRoundCorner(uri);
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
        }

        setTitle(getString(R.string.edit_itrack));
        if (!TextUtils.isEmpty(mTrack.getTrackName())) {
            mTrackRName.setText(mTrack.getTrackName());
        }

        View contentView = findViewById(android.R.id.content);
        // Clicks on the content root reach onClick, which hides the soft keyboard.
        contentView.setOnClickListener(this);

        // Binding is asynchronous: mBluetoothLeService stays null until mServiceConnection is
        // called, and saveTrackRSetting refuses to run before then.
        TrackRApplication.startBindBleServices(this, mServiceConnection);

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Back discards the pending crop, cancels pairing, sets the cancel result and finishes.
        // Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {

            CsstSHImageData.shareInstance().deleteCropTempFile();
            cancelTrackRSetting();
            setResult(COMMAND_CANCEL_CHG_NAME_PHOTO);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The OK result is set after the save call whatever its outcome; the activity itself
        // finishes only when saving gets through all its checks.
        if (item.getItemId() == R.id.menu_done) {
            saveTrackRSetting();
            setResult(COMMAND_OK_CHG_NAME_PHOTO);
            return true;
        }
        // The home item discards the crop and pairing like back does, then falls through to the
        // superclass handler.
        if( item.getItemId() == android.R.id.home)
        {
            CsstSHImageData.shareInstance().deleteCropTempFile();
            cancelTrackRSetting();
            setResult(COMMAND_CANCEL_CHG_NAME_PHOTO);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unlike cancelTrackRSetting, this cancels pairing for new tracks too, whenever the
        // service is bound.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.cancelPairingAction();
        }

        // Unbinding depends on a live service reference, so after onServiceDisconnected has
        // cleared it no unbind is made here.
        if (mBluetoothLeService != null)
            unbindService(mServiceConnection);

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Log lines after binding carry the track name known to the service.
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.changeLockImage) {
            showImageSourceDialog();
        }
        else if (id == R.id.takePhoto) {

            // Without the needed grants, camera and storage permissions are requested, and the
            // photo is started from onRequestPermissionsResult instead.
            if (Utils.isGrantTakePhoto2Wr(this)) {

                Toast.makeText(this, R.string.take_photo, Toast.LENGTH_LONG).show();
                CsstSHImageData data = CsstSHImageData.shareInstance();
                // The camera is launched only if the temp photo file could be prepared; the dialog
                // is dismissed either way.
                if (data.ensurePhotoTempFile()) {
                    data.takePhoto(this, LockerEditAcitvity.GET_ICON_FROM_TAKE);
                }
                dismissImageSourceDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                                    APP_NEED_CAMERA_RSLT);
            }

        }
        else if (id == R.id.choosePicture) {

            Toast.makeText(this, R.string.choose_picture, Toast.LENGTH_LONG).show();
            CsstSHImageData.shareInstance().pickAlbum(this, LockerEditAcitvity.GET_ICON_FROM_ALBUM);
            dismissImageSourceDialog();

        }
        else if (id == R.id.btnCancel) {
            // Unlike back and home, this finishes without setting a result code.
            CsstSHImageData.shareInstance().deleteCropTempFile();
            cancelTrackRSetting();
            finish();
        }
        else if (id == R.id.btnOK) {
            saveTrackRSetting();
        }
        else if (id == android.R.id.content) {
            hideKeyBoard();
        }
        else if (id == R.id.resetImage) {

            // Reset deletes the stored picture file and any pending crop at once, before any save,
            // and marks the track to take the default picture when saved.
            CsstSHImageData.shareInstance().removePhoto(mTrack.getPicFileName());
            CsstSHImageData.shareInstance().deleteCropTempFile();
            mImageView.setImageResource(mTrack.getDefaultTrackDrawID());
            mUseDefaultLockPic = true;
            dismissImageSourceDialog();

        }
        else if (id == R.id.cancel) {
            // This button exists only inside the dialog, so the dialog has been created by the
            // time it is clicked.
            mImageSourceDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case APP_NEED_CAMERA_RSLT:
                // Finds the first denied permission, and the break leaves i at its index. An empty
                // grantResults leaves isAllow true, so the photo is started. Example: results
                // GRANTED, DENIED for READ_EXTERNAL_STORAGE, CAMERA stop with i = 1, and
                // permissions[1] is CAMERA, giving the camera toast.
                boolean isAllow = true;
                int i = 0;

                for (i=0; i<grantResults.length; i++) {

                    if (grantResults[i] !=  PackageManager.PERMISSION_GRANTED) {
                        isAllow = false;
                        break;
                    }
                }

                if (isAllow) {

                    CsstSHImageData data = CsstSHImageData.shareInstance();
                    if (data.ensurePhotoTempFile()) {
                        data.takePhoto(LockerEditAcitvity.this, LockerEditAcitvity.GET_ICON_FROM_TAKE);
                    }
                    dismissImageSourceDialog();
                }
                else {

                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        Utils.toastShowLong(this, R.string.photo_need_take_pic_disallowed);
                    }
                    else {
                        Utils.toastShowLong(this, R.string.photo_need_save_to_sd_card_disallowed);
                    }

                    TrackLog.e(LOG_TAG, "user not allowed take photo permission" + i);
                }
                break;
            default:
                break;
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTrackRName.getWindowToken(), 0);
    }

    private void dismissImageSourceDialog() {
        if (mImageSourceDialog != null) {
            mImageSourceDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            case GET_ICON_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    // A new album pick drops any earlier crop and shows the default until the crop
                    // returns; the picked URI is cropped into the crop temp file, and that result
                    // comes back as GET_ICON_FROM_CROP.
                    CsstSHImageData.shareInstance().deleteCropTempFile();
                    mImageView.setImageResource(mTrack.getDefaultTrackDrawID());

                    TrackLog.v(LOG_TAG, "user chose icon");
                    CsstSHImageData cropData = CsstSHImageData.shareInstance();
                    cropData.cropDeviceIconPhoto(this, intent.getData(), cropData.getCropTempFileUri(), LockerEditAcitvity.GET_ICON_FROM_CROP);

                    // Set before the crop returns, so after a cancelled crop an existing track
                    // saves with no crop file and no default flag, keeping its current picture.
                    mUseDefaultLockPic = false;

                } else {
                    TrackLog.e(LOG_TAG, "choose photo from album result not ok");
                }
                break;
            case GET_ICON_FROM_CROP:
                if (resultCode == RESULT_OK) {
                    try {

                        TrackLog.v(LOG_TAG, "user choose crop photo");
                        // The crop activity writes into the crop temp file, so the preview is read
                        // from it; saveTrackRSetting later moves this same file into place.
                        File avatar = CsstSHImageData.shareInstance().getCropTempFile();
                        mImageView.setImageURI(Uri.fromFile(avatar));

                        mUseDefaultLockPic = false;

                    }catch (Exception e)
                    {
                        System.out.println("The error is "+e);
                    }

                }
                break;

            case GET_ICON_FROM_TAKE:
                if (resultCode == RESULT_OK) {
                        mImageView.setImageResource(mTrack.getDefaultTrackDrawID());

                    CsstSHImageData data = CsstSHImageData.shareInstance();
                    // The temp photo is processed only when the camera actually wrote it.
                    if (data.isTempPhotoFileExist()) {
                        try {
							data.deleteCropTempFile();

							File tempFile = data.getPhotoTempFile();
							// Photos needing rotation are decoded scaled, rotated by the needed
							// degrees and written back over the temp file as JPEG at quality 90,
							// so the crop step receives an upright image; zero degrees skips this.
							int degrees = Utils.neededRotation(tempFile.getAbsoluteFile());
							if (degrees > 0) {

								// Setup the matrix
								Matrix mtx = new Matrix();
								mtx.postRotate(degrees);

								Bitmap photo = CsstSHImageData.getScaleBitmap(this, tempFile.getPath());

								// Rotating Bitmap
								Bitmap rotatedBMP = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mtx, true);
								try (OutputStream out = Files.newOutputStream(tempFile.toPath())) {
									rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 90, out);
								}
							}
							
	                        // Both the rotated and unrotated paths end in the crop step, whose
	                        // result later fills the crop temp file.
	                        data.cropDeviceIconPhoto(this, data.getPhotoTempFileUri(), data.getCropTempFileUri(), GET_ICON_FROM_CROP);
                        }catch (Exception e)
                        {
                            System.out.println("The error is "+e);
                        }

                    } else {
                        TrackLog.e(LOG_TAG, "take photo save file failed");
                    }

                    // Set whenever the camera returned OK, even when no temp file was found.
                    mUseDefaultLockPic = false;
                } else {
                    TrackLog.e(LOG_TAG, "take photo  result not ok");
                }

                break;

            default:
                break;
        }
    }

    /**
     * Filled from the intent in onCreate, which runs after this initializer; read only when a new
     * track has to be built.
     */
    private String mTrackPassword = "";



    private void cancelTrackRSetting() {
        // Only an existing track's pairing is cancelled, and only once the service is bound.
        if(!mNewTrack && mBluetoothLeService != null)
            mBluetoothLeService.cancelPairingAction();
    }

    private void saveTrackRSetting() {

        //
        // check TrackR name
        //
        String trackRName = mTrackRName.getText().toString();
        // Checks run in order: non-empty name, bound service, then name uniqueness; each failure
        // shows a toast and leaves the activity open with nothing saved.
        if (TextUtils.isEmpty(trackRName)) {
            Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_nil));
            return;
        }

        // Saving goes through the service, so it waits until the service is bound.
        if (mBluetoothLeService == null) {
            Utils.toastShow(this, getString(R.string.wait_a_moment));
            return;
        }

        // Every saved lock gets the default lock type index, which the bind command later sends to
        // the server as the type.
        mTrack.setTrackType(TrackR.DEF_LOCK_TYPE_INDEX);
        if (!mNewTrack) {
            // user modify the TrackR name
            if (!trackRName.equals(mTrack.getTrackName())) {
                // Reached only when the name changed; keeping the same name skips the check, which
                // would otherwise find this track's own entry.
                if (mPrefs.isTrackNameExist(trackRName)) {
                    Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_dump));
                    return;
                }
            }
        } else {
            // user add new TrackR
            if (mPrefs.isTrackNameExist(trackRName)) {
                Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_dump));
                return;
            }
        }

        if (mNewTrack) {
            // A new track's picture is marked unsynced so syncTrackToSrv uploads it; capability
            // comes from the device the service is currently adding.
            mTrack.setPicSyncSrvCmp(false);
            mTrack.setTrackName(trackRName);
            mTrack.setCapibility(mBluetoothLeService.getAddingDeviceCapibility());
            if (!mPrefs.saveNewTrack(mTrack)) {
                Utils.toastShow(this, getString(R.string.unknow_error));
                return;
            }
        } else {
            // Existing tracks have only their name updated here, both in prefs and in the service.
            mPrefs.saveTrackName(mBluetoothDeviceAddress, trackRName);
            mBluetoothLeService.setTrackName(mBluetoothDeviceAddress, trackRName);
        }


        // save crop lock picture
        CsstSHImageData data = CsstSHImageData.shareInstance();
        // A crop file present at save time wins over the default flag: the old stored picture is
        // removed for existing tracks, a new id is derived from the current one, and the crop file
        // is moved under the track's picture name for that id.
        if (data.getCropTempFile().exists()) {

            if (!mNewTrack) {
                data.removePhoto(mPrefs.getPicFileName(mBluetoothDeviceAddress));
            }

            // need reset pic id
            int newPicID = mPrefs.createPicID(mTrack.getPicID());
            mTrack.setPicID(newPicID);
            data.moveCropFileToPhoto(mTrack.getPicFileName());
            mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, newPicID, mTrack.getTrackType());
        }
        else {

            // With no crop, a new picture id is still created for new tracks, or when the picture
            // was reset. The file under the newly saved name is then removed, leaving the default
            // picture.
            if (mUseDefaultLockPic || mNewTrack) {
                // remove lock pic
                int newPicID = mPrefs.createPicID(mTrack.getPicID());
                mTrack.setPicID(newPicID);
                mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, newPicID, mTrack.getTrackType());
                data.removePhoto(mPrefs.getPicFileName(mBluetoothDeviceAddress));
            }
        }

        // Server sync runs on its own thread so its network commands stay off the UI thread; it
        // keeps using mTrack and mPrefs after this activity finishes.
        Thread thread = new Thread() {
            public void run() {
                syncTrackToSrv(mTrack);
            };
        };
        thread.start();

        // Pairing is reported successful to the service and the activity closes without waiting
        // for the sync.
        mBluetoothLeService.addPairTrackSuccess();
        finish();
    }

    /**
     * Runs off the UI thread. Step one sends the bind command if the track's info-sync flag is
     * unset; step two uploads the picture only if step one did not fail and the picture-sync flag
     * is unset. Each success stores the matching flag in prefs, so a failed step stays unflagged.
     * Flags are read from the in-memory track passed in.
     */
    public void syncTrackToSrv(TrackR track){

        // Starts true, so when the info step is already synced the picture step can still run.
        boolean isSendSuccessful = true;

        if (!track.getInfoSyncCmp()) {

            BindCommand bindCommand = new BindCommand(getApplicationContext()
                                                        , track.getTrackName()
                                                        , track.getMacAddress()
                                                        , String.valueOf(track.getTrackType())
                                                        , track.getCapability());
            bindCommand.execTask();
            isSendSuccessful = bindCommand.success();

            if (!isSendSuccessful) {
                TrackLog.e(LOG_TAG, "new added or modify track info sync to server failed.");
            }
            else {
                mPrefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
                TrackLog.d(LOG_TAG, "new added or modifyed track info sync to server success.");
            }
        }

        if (isSendSuccessful && !track.getPicSyncSrvCmp()) {

            // The picture name is read back from prefs by address rather than taken from the track
            // object.
            String picname = mPrefs.getPicFileName(track.getMacAddress());
            /**
             * Send Photo command
             */
            UpdateTrackImageCommand updateTrackImageCommand =
                    new UpdateTrackImageCommand(getApplicationContext(), track.getMacAddress(), track.getPicID(), picname);
            updateTrackImageCommand.execTask();

            isSendSuccessful = updateTrackImageCommand.success();

            if (isSendSuccessful) {
                mPrefs.saveTrackPicSync2SrvCmp(track.getMacAddress(), true);
            }
            else {
                TrackLog.e(LOG_TAG, "upload mTrack photo to server failed.");
            }
        }
    }

    private void showImageSourceDialog() {

        // The dialog is built once; later calls re-show the same instance with its click listeners
        // already attached.
        if (mImageSourceDialog != null) {
            mImageSourceDialog.show();;
        }
        else {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View bodyView = getLayoutInflater().inflate(R.layout.custom_photo_source_dialog, null);
            dialogBuilder.setView(bodyView);
            dialogBuilder.setTitle(getString(R.string.change_image));
            View takePhotoView = bodyView.findViewById(R.id.takePhoto);
            takePhotoView.setOnClickListener(this);
            bodyView.findViewById(R.id.choosePicture).setOnClickListener(this);
            bodyView.findViewById(R.id.cancel).setOnClickListener(this);
            bodyView.findViewById(R.id.resetImage).setOnClickListener(this);

            mImageSourceDialog = dialogBuilder.create();
            mImageSourceDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on start complete");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on Stop complete");
    }

}
