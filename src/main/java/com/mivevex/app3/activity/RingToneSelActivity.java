/*
 * Lets the user pick one of the bundled ring tones for a Bluetooth tracker and write it to the
 * device. The device address comes from the launch intent. A list adapter previews and tracks the
 * selection, and the BLE service is bound to carry out the transfer. The download button is
 * enabled only when the selection differs from the tone already stored for this device. Pressing
 * it parses the chosen raw tone file into a byte buffer and hands that buffer to the service.
 * Progress and the final outcome arrive as broadcasts, which drive an upload dialog while the
 * screen is resumed.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.adapter.RingToneAdapter;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.UploadDialog;
import com.mivevex.app3.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RingToneSelActivity extends AppBaseActivity implements View.OnClickListener,
        RingToneAdapter.OnTuneChangeListener {

    /**
     * Array index is the music id used by the adapter selection and the stored preference. Each
     * raw resource is a text file of "period,timeus" lines.
     */
    private final static int[] deviceRingTone = {
            
            R.raw.tdefaulttone,
            R.raw.twish,
            R.raw.twhilst,
            R.raw.tscotland,
            R.raw.tjinglebell,
            R.raw.tgodfather,
            R.raw.tfunnytown
          };
    
    private String LOG_TAG = "SoundSelActivity";

    private PrefsManager mPrefsManager;
    private BluetoothLeService mBluetoothLeService;

    ScrollView scrollView;
    RingToneAdapter mListViewAdapter;

    private Button mDownloadButton;

    private String mDeviceAddress;
    private UploadDialog mUpdateDialog;

    /**
     * Keeps registerReceiver and unregisterReceiver paired across resume and pause, so neither
     * call runs twice in a row.
     */
    private boolean mRegisterBluetoothSrv = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
                // Until this callback runs the field stays null, and startDownloadMusicToDevice
                // silently does nothing.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                LOG_TAG += mBluetoothLeService.getTrackName(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void OnTuneChanged(int position) {
        // Enabled only for a position other than the saved tone. For example, a saved id of 2 and
        // a selected position of 2 disable the button.
        mDownloadButton.setEnabled(position != mPrefsManager.getDeviceMusicID(mDeviceAddress));
    }

    void startDownloadMusicToDevice(int musicId) {
        if(mBluetoothLeService == null) {
            return;
        }
        
        try {
            // Ids beyond the table produce an error toast instead of an index failure.
            if(musicId >= deviceRingTone.length) {
                Utils.toastShow(RingToneSelActivity.this, R.string.unknow_error);
                return;
            }
            InputStream inputStream = getResources().openRawResource(deviceRingTone[musicId]);

            // A false return, from a malformed line or a caught exception while parsing, shows the
            // generic error toast.
            boolean downDataInputStreamOk = downMusicDataFromInputStream(inputStream, musicId);
            if(!downDataInputStreamOk) {
                Utils.toastShow(RingToneSelActivity.this, R.string.unknow_error);
            }

            inputStream.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a device address the screen cannot do anything and closes before any view is
        // inflated.
        mDeviceAddress = getIntent().getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS");
        if(mDeviceAddress == null) {
            finish();
            return;
        }

        TrackLog.i(LOG_TAG, "App Sound select start.");
        mPrefsManager = PrefsManager.singleInstance(this);
        // Also closes before the layout is set when no valid user login is stored.
        if(!mPrefsManager.validUserLog()) {
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            finish();
            return;
        }

        setContentView(R.layout.active_ring_tone);
        mUpdateDialog = new UploadDialog(this);
        
        ListView listView = (ListView) findViewById(R.id.ringToneListView);

        // The adapter receives this activity as its tune-change listener, which calls
        // OnTuneChanged when the selection moves.
        mListViewAdapter = new RingToneAdapter(this, mPrefsManager, mDeviceAddress, this);
        mListViewAdapter.mDeviceAddress = mDeviceAddress;
        listView.setAdapter(mListViewAdapter);
        listView.setFocusable(false);

        // Binding starts here and is undone in onDestroy.
        TrackRApplication.startBindBleServices(this, mServiceConnection);

        mDownloadButton = (Button) findViewById(R.id.downloadTone);
        mDownloadButton.setOnClickListener(this);
        // Starts disabled until OnTuneChanged reports a tone other than the stored one.
        mDownloadButton.setEnabled(false);

        setTitle(getResources().getString(R.string.RING_TONE_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mRegisterBluetoothSrv) {
            // NOT_EXPORTED limits delivery to broadcasts from this app, such as those sent by the
            // service.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
    }
    private static IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_MUSIC_DOWNLOAD_STATE");
        
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    @Override
    public void onClick(View v) {
        
        // Reselecting the tone already stored for the device does nothing.
        if(mListViewAdapter.mSelectToneIndex == mPrefsManager.getDeviceMusicID(mDeviceAddress)) {
            return;
        }
        
        // Any preview that is playing is stopped before the transfer starts.
        mListViewAdapter.stopMusic();
        
        startDownloadMusicToDevice(mListViewAdapter.mSelectToneIndex);
    }

    private boolean downMusicDataFromInputStream(InputStream inputStream, int musicId) {
        // Each parsed line takes 4 bytes, so the buffer holds 256 lines. A longer file raises an
        // index exception, which the outer catch turns into a false return.
        byte[] pBytes = new byte[1024];

        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = null;

            int bufferOffset = 0;
            int totalPeriod = 0;

            while (true) {
                line = reader.readLine();
                if(line == null) {
                    break;
                }
                // Lines that do not split into exactly two fields, such as blank ones, are
                // skipped. A field that is not an integer aborts the whole parse.
                String[] pStrValue = line.trim().split(",");

                if(pStrValue.length != 2) {
                    continue;
                }
                try {
                    int period = Integer.parseInt(pStrValue[0]);
                    int timeus = Integer.parseInt(pStrValue[1]);
                    
                    // Both values are stored as their low 16 bits, high byte first. For example,
                    // the line "300,1500" becomes the bytes 0x01 0x2C 0x05 0xDC.
                    pBytes[bufferOffset++] = (byte)((period >> 8) & 0xFF);
                    pBytes[bufferOffset++] = (byte)((period >> 0) & 0xFF);

                    totalPeriod += period;

                    pBytes[bufferOffset++] = (byte) ((timeus >> 8) & 0xFF);
                    pBytes[bufferOffset++] = (byte) ((timeus >> 0) & 0xFF);
                }
                catch (NumberFormatException exception) {
                    exception.printStackTrace();
                    return false;
                }
            }

            // rounded number of times the tune fits into the time span
            int time = 25000;
            // For example, a total of 3000 gives 25000 / 3000 = 8 with remainder 1000. Since 1000
            // is not more than 1500, ticks stays 8. A total of 0 throws, and the outer catch
            // returns false.
            int ticks = time / totalPeriod;
            if(time % totalPeriod > totalPeriod / 2) {
                ++ticks;
            }

            // The dialog opens only if the service accepts the start. The method still returns
            // true when the service refuses.
            if(mBluetoothLeService.startDownloadMusic(
                    mDeviceAddress, pBytes, bufferOffset, ticks, musicId)) {
                
                mUpdateDialog.show();
                mUpdateDialog.setNoticeText(getString(R.string.music_update_firmware));
                mUpdateDialog.setPercentText(getString(R.string.music_status_starting));
            }
            
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
         if(mListViewAdapter != null) {
             mListViewAdapter.stopMusic();
         }
         // The adapter is made just before binding, so it shows the binding was made and needs
         // undoing, whether or not the service connected.
         if(mListViewAdapter != null) {
             unbindService(mServiceConnection);
         }
    }


    /**
     * Filters for this activity's device by address and maps each state code to a change in the
     * upload dialog.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.mivevex.bluetooth.le.ACTION_MUSIC_DOWNLOAD_STATE".equals(action)) {
                return;
            }

            String address = intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS");
            // Broadcasts for other trackers, or without an address, are logged and ignored.
            if (address == null || !address.equals(mDeviceAddress)){
                TrackLog.v(LOG_TAG, mDeviceAddress + "receive an unknown message from bluetooth server:" + action);
                return;
            }

            // The code selects the stage and arg1 carries the percent. Both default to 0 when
            // absent.
            int code = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0);
            int arg1 = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA1", 0);

            if(code == TIBLEPerperal.KEY_FLASH_START_SUCC) {
                // download progress
                mUpdateDialog.setPercent(arg1);
                mUpdateDialog.setPercentText(getString(R.string.music_update_per) + arg1 + "%");
                
            } else if (code == TIBLEPerperal.KEY_MUSIC_MIDDLE) {
                // transfer progress to the device
                TrackLog.v(LOG_TAG, mDeviceAddress + "receive middle:" + arg1);
                
                mUpdateDialog.setPercent(arg1);
                mUpdateDialog.setPercentText(getString(R.string.music_update_per) + arg1 + "%");

            } else if(code == TIBLEPerperal.KEY_FLASH_END_SUCC) {
                // success
                mUpdateDialog.dismiss();
                // Progress is reset after the dialog closes, so the next transfer starts from
                // zero.
                mUpdateDialog.setPercent(0);

                AlertDialog.Builder builder = new AlertDialog.Builder(RingToneSelActivity.this);
                builder.setTitle(R.string.music_update_end_title);
                builder.setMessage(R.string.music_update_end_desc);
                builder.setNegativeButton(R.string.cancel, null);
                // Yes asks the service to ring this device with true. Cancel only closes the
                // prompt.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBluetoothLeService.ringTrackR(mDeviceAddress, true);
                    }
                });
                builder.show();
                
            }
            else if (code == TIBLEPerperal.KEY_FLASH_STATE_ERR || code == TIBLEPerperal.KEY_FLASH_PARA_ERR) {
                // failure
                Utils.toastShow(RingToneSelActivity.this, R.string.unknow_error);
                // Either error code ends the transfer display with a toast, a reset and a closed
                // dialog. No retry happens here.
                mUpdateDialog.setPercent(0);
                mUpdateDialog.dismiss();
            }
        }
    };
}
