/*
 * Loads the tracker stored under the address passed in the intent, or builds a fresh tracker
 * record for that address, and lets the user change its name, type and picture. Picture changes
 * pass through a temporary crop file held by CsstSHImageData: album picks and camera shots are
 * cropped into it, and on save that file decides whether the tracker gets a new picture id. The
 * bound BluetoothLeService supplies a new tracker's capability and version and is told of renames
 * and of the finished pairing. Server upload runs afterwards on a plain thread, the bind step
 * first and the picture second.
 */
package com.mivevex.app3.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
 * Names a tracker and chooses its type and picture, for a just-paired tracker ("bluetooth_edit_new")
 * or one from its details screen. On save it stores the data locally, hands a new tracker to the
 * service, then syncs it to the server on a background thread.
 */
public class TrackREditActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Request codes for the album, crop and camera activities, matched again in onActivityResult.
     */
    private static final int GET_ICON_FROM_ALBUM = 0;
    private static final int GET_ICON_FROM_CROP = 1;
    private static final int GET_ICON_FROM_TAKE = 2;
    /**
     * Request code for the permission prompt, checked in onRequestPermissionsResult.
     */
    public static final int APP_NEED_CAMERA_RSLT = 0x14;

    private static final String LOG_TAG = "TrackREditActivity";

    private TrackR mTrack;
    private String mBluetoothDeviceAddress;
    /**
     * Comes from the intent; saving clears it, so onDestroy can tell a finished pairing from an
     * abandoned one.
     */
    private boolean mNewTrack;
    private PrefsManager mPrefs;
    /**
     * Index into R.array.default_type_names; the type dialog stores its chosen row here, and it
     * reaches mTrack only on save.
     */
    private int mTrackType;
    /** True after the user chose the default picture; a new tracker always starts with it. */
    private boolean mUseDefaultPic;

    private ImageView mImageView;
    private EditText mTrackRName;
    private TextView mTypeView;
    /**
     * Built on the first photo-button click and reused on later clicks.
     */
    private AlertDialog mImageSourceDialog;
    private BluetoothLeService mBluetoothLeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothDeviceAddress = getIntent().getStringExtra(LockerEditAcitvity.BLUETOOTH_ADDRESS_BUNDLE_KEY);
        mNewTrack = getIntent().getBooleanExtra(LockerEditAcitvity.EXTRA_EDIT_NEW_TRACK, false);
        // A new tracker starts on the default picture, so even without a crop the save step gives
        // it a fresh picture id.
        mUseDefaultPic = mNewTrack;

        // Without an address there is nothing to edit, so the screen closes before any layout is
        // set.
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_track_redit);
        setTitle(R.string.title_activity_track_redit);

        mImageView = findViewById(R.id.centerLargeImage);
        mTrackRName = findViewById(R.id.editText);
        mTypeView = findViewById(R.id.trackType);
        findViewById(R.id.changePhoto).setOnClickListener(this);
        mTypeView.setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        mPrefs = PrefsManager.singleInstance(this);
        mTrack = mPrefs.getTrack(mBluetoothDeviceAddress);
        // No stored track for this address: a fresh tracker record carries the address so saving
        // and upload can key on it.
        if (mTrack == null) {
            mTrack = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
            mTrack.setMacAddress(mBluetoothDeviceAddress);
        }
        mTrackType = mTrack.getTrackType();
        showType();
        // The type's default drawable is shown first; for an existing tracker a readable stored
        // photo replaces it below.
        mImageView.setImageResource(mTrack.getDefaultTrackDrawID());

        String picPath = CsstSHImageData.shareInstance().getIconImageString(mTrack.getPicFileName());
        // A new tracker ignores any picture path that resolves for its picture file name.
        if (!mNewTrack && picPath != null) {
            Bitmap bitmap = CsstSHImageData.toRoundCorner(picPath);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
        mTrackRName.setText(mTrack.getTrackName());

        // The service reference arrives later in mServiceConnection; onDestroy unbinds only once
        // it has arrived.
        TrackRApplication.startBindBleServices(this, mServiceConnection);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void showType() {
        // mTrackType is used directly as an index, so it must stay within the names array.
        mTypeView.setText(getResources().getStringArray(R.array.default_type_names)[mTrackType]);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.changePhoto) {
            showImageSourceDialog();
        } else if (id == R.id.trackType) {
            showTypeDialog();
        } else if (id == R.id.takePhoto) {
            // Taking a photo needs both permissions; without them the prompt is shown and
            // onRequestPermissionsResult starts the camera once every one is granted.
            if (Utils.isGrantTakePhoto2Wr(this)) {
                startTakePhoto();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, APP_NEED_CAMERA_RSLT);
            }
        } else if (id == R.id.choosePicture) {
            CsstSHImageData.shareInstance().pickAlbum(this, GET_ICON_FROM_ALBUM);
            mImageSourceDialog.dismiss();
        } else if (id == R.id.resetImage) {
            CsstSHImageData.shareInstance().deleteCropTempFile();
            mUseDefaultPic = true;
            showDefaultPicture();
            mImageSourceDialog.dismiss();
        } else if (id == R.id.cancel) {
            mImageSourceDialog.dismiss();
        } else if (id == R.id.btnOK) {
            saveTrackRSetting();
        } else if (id == R.id.btnCancel) {
            // The pending crop is deleted so a later save on this screen cannot pick it up.
            CsstSHImageData.shareInstance().deleteCropTempFile();
            setResult(LockerEditAcitvity.COMMAND_CANCEL_CHG_NAME_PHOTO);
            finish();
        }
    }

    private void showDefaultPicture() {
        // A throwaway TrackR resolves the default drawable for the chosen type without touching
        // mTrack.
        TrackR preview = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        preview.setTrackType(mTrackType);
        mImageView.setImageResource(preview.getDefaultTrackDrawID());
    }

    private void showTypeDialog() {
        new AlertDialog.Builder(this)
                .setItems(R.array.default_type_names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mTrackType = which;
                        showType();
                        // The preview follows the type only while the default picture is in use
                        // and no crop is waiting; otherwise the chosen photo stays on screen.
                        if (mUseDefaultPic && !CsstSHImageData.shareInstance().getCropTempFile().exists()) {
                            showDefaultPicture();
                        }
                    }
                })
                .show();
    }

    private void showImageSourceDialog() {
        if (mImageSourceDialog == null) {
            View bodyView = getLayoutInflater().inflate(R.layout.custom_photo_source_dialog, null);
            bodyView.findViewById(R.id.takePhoto).setOnClickListener(this);
            bodyView.findViewById(R.id.choosePicture).setOnClickListener(this);
            bodyView.findViewById(R.id.resetImage).setOnClickListener(this);
            bodyView.findViewById(R.id.cancel).setOnClickListener(this);
            mImageSourceDialog = new AlertDialog.Builder(this).setTitle(R.string.change_image).setView(bodyView).create();
        }
        mImageSourceDialog.show();
    }

    private void startTakePhoto() {
        CsstSHImageData data = CsstSHImageData.shareInstance();
        // The camera is only launched when the temporary photo file could be prepared; the dialog
        // is dismissed either way.
        if (data.ensurePhotoTempFile()) {
            data.takePhoto(this, GET_ICON_FROM_TAKE);
        }
        if (mImageSourceDialog != null) {
            mImageSourceDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != APP_NEED_CAMERA_RSLT) {
            return;
        }
        // Stops at the first refused permission and names it in a toast, camera or storage.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Utils.toastShowLong(this, permissions[i].equals(Manifest.permission.CAMERA)
                        ? R.string.photo_need_take_pic_disallowed : R.string.photo_need_save_to_sd_card_disallowed);
                return;
            }
        }
        startTakePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed step ends the chain here and leaves any earlier crop file in
        // place.
        if (resultCode != RESULT_OK) {
            TrackLog.e(LOG_TAG, "photo step " + requestCode + " result not ok");
            return;
        }
        CsstSHImageData data = CsstSHImageData.shareInstance();
        switch (requestCode) {
            case GET_ICON_FROM_ALBUM:
                // The old crop is removed first, so only this crop's result can be found in the
                // crop file.
                data.deleteCropTempFile();
                data.cropDeviceIconPhoto(this, intent.getData(), data.getCropTempFileUri(), GET_ICON_FROM_CROP);
                break;

            case GET_ICON_FROM_TAKE:
                if (!data.isTempPhotoFileExist()) {
                    TrackLog.e(LOG_TAG, "take photo save file failed");
                    break;
                }
                data.deleteCropTempFile();
                try {
                    // A photo taken sideways is rewritten upright before cropping.
                    File tempFile = data.getPhotoTempFile();
                    // Example: a reported 90 degrees rotates the scaled bitmap by 90 and writes it
                    // back over the temp file as JPEG at quality 90; 0 leaves the file as taken.
                    int degrees = Utils.neededRotation(tempFile.getAbsoluteFile());
                    if (degrees > 0) {
                        Matrix mtx = new Matrix();
                        mtx.postRotate(degrees);
                        Bitmap photo = CsstSHImageData.getScaleBitmap(this, tempFile.getPath());
                        Bitmap rotated = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mtx, true);
                        // try-with-resources closes the stream even if compress throws; any
                        // exception in this block skips the crop and is only logged.
                        try (OutputStream out = Files.newOutputStream(tempFile.toPath())) {
                            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                    }
                    data.cropDeviceIconPhoto(this, data.getPhotoTempFileUri(), data.getCropTempFileUri(), GET_ICON_FROM_CROP);
                } catch (Exception e) {
                    TrackLog.e(LOG_TAG, "rotate photo failed:" + e.getMessage());
                }
                break;

            case GET_ICON_FROM_CROP:
                Bitmap cropped = CsstSHImageData.toRoundCorner(data.getCropTempFile().getPath());
                if (cropped != null) {
                    mImageView.setImageBitmap(cropped);
                }
                // Cleared even if the preview could not be decoded, because on save the crop file,
                // not the preview, decides what is stored.
                mUseDefaultPic = false;
                break;

            default:
                break;
        }
    }

    private void saveTrackRSetting() {
        String trackRName = mTrackRName.getText().toString();
        // An empty name stops the save before anything is written.
        if (TextUtils.isEmpty(trackRName)) {
            Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_nil));
            return;
        }
        // New trackers are always checked for a duplicate name; an existing tracker only when its
        // name changed, so keeping its own name passes.
        if ((mNewTrack || !trackRName.equals(mTrack.getTrackName())) && mPrefs.isTrackNameExist(trackRName)) {
            Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_dump));
            return;
        }

        mTrack.setTrackType(mTrackType);
        // A new tracker is completed on the object and stored with one saveNewTrack; its
        // picture-sync flag is cleared so the upload thread sends the picture.
        if (mNewTrack) {
            mTrack.setPicSyncSrvCmp(false);
            mTrack.setTrackName(trackRName);
            // Capability and version come from the device the service is adding.
            mTrack.setCapibility(mBluetoothLeService.getAddingDeviceCapibility());
            mTrack.setTrackVersion(mBluetoothLeService.getAddingDeviceVersion());
            if (!mPrefs.saveNewTrack(mTrack)) {
                Utils.toastShow(this, getString(R.string.unknow_error));
                return;
            }
        } else {
            // An existing tracker only has its name stored and passed to the service here; its
            // type is stored below with the picture.
            mPrefs.saveTrackName(mBluetoothDeviceAddress, trackRName);
            mBluetoothLeService.setTrackName(mBluetoothDeviceAddress, trackRName);
        }

        // A pending crop replaces the picture under a new picture id; choosing the default (or a
        // new tracker without a photo) takes a new id with no file; otherwise only the type is stored.
        CsstSHImageData data = CsstSHImageData.shareInstance();
        if (data.getCropTempFile().exists()) {
            if (!mNewTrack) {
                // The old photo file is removed while the stored picture id still points at it.
                data.removePhoto(mPrefs.getPicFileName(mBluetoothDeviceAddress));
            }
            // The new id is set on mTrack before the move, because the destination name comes from
            // mTrack.getPicFileName.
            int newPicID = mPrefs.createPicID(mTrack.getPicID());
            mTrack.setPicID(newPicID);
            data.moveCropFileToPhoto(mTrack.getPicFileName());
            mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, newPicID, mTrackType);
        } else if (mUseDefaultPic) {
            // The default choice takes a new picture id without moving any file.
            int newPicID = mPrefs.createPicID(mTrack.getPicID());
            mTrack.setPicID(newPicID);
            mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, newPicID, mTrackType);
            data.removePhoto(mPrefs.getPicFileName(mBluetoothDeviceAddress));
        } else {
            // No picture change: the current id is stored again along with the new type.
            mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, mTrack.getPicID(), mTrackType);
        }

        // The final copy lets the anonymous thread reach the track; each command's success is read
        // right after execTask returns, off the UI thread.
        final TrackR track = mTrack;
        new Thread() {
            public void run() {
                syncTrackToSrv(track);
            }
        }.start();

        // Called on both the new and the existing path.
        mBluetoothLeService.addPairTrackSuccess();
        // Cleared before finish so onDestroy does not cancel the pairing that was just saved.
        mNewTrack = false;
        setResult(LockerEditAcitvity.COMMAND_OK_CHG_NAME_PHOTO);
        finish();
    }

    private void syncTrackToSrv(TrackR track) {
        // Starts true so the picture step still runs when the info was synced earlier.
        boolean isSendSuccessful = true;

        // The bind goes first, and the picture is uploaded only if the bind succeeded now or
        // before; each success is recorded in prefs, and a failure leaves its flag unset.
        if (!track.getInfoSyncCmp()) {
            BindCommand bindCommand = new BindCommand(getApplicationContext(), track.getTrackName(),
                    track.getMacAddress(), String.valueOf(track.getTrackType()), track.getCapability());
            bindCommand.execTask();
            isSendSuccessful = bindCommand.success();
            if (isSendSuccessful) {
                mPrefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
            } else {
                TrackLog.e(LOG_TAG, "track info sync to server failed.");
            }
        }

        // The sync flags come from the track object captured at save time, not from a fresh prefs
        // read.
        if (isSendSuccessful && !track.getPicSyncSrvCmp()) {
            UpdateTrackImageCommand updateTrackImageCommand = new UpdateTrackImageCommand(getApplicationContext(),
                    track.getMacAddress(), track.getPicID(), mPrefs.getPicFileName(track.getMacAddress()));
            updateTrackImageCommand.execTask();
            if (updateTrackImageCommand.success()) {
                mPrefs.saveTrackPicSync2SrvCmp(track.getMacAddress(), true);
            } else {
                TrackLog.e(LOG_TAG, "upload track photo to server failed.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairing cancel and unbind happen only once the service has connected; mNewTrack still
        // true here means no save completed.
        if (mBluetoothLeService != null) {
            // A new tracker left without saving is let go.
            if (mNewTrack) {
                mBluetoothLeService.cancelPairingAction();
            }
            unbindService(mServiceConnection);
        }
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }
}
