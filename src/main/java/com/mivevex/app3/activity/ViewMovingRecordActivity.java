/*
 * Shows, for one Bluetooth device whose address comes in the launching intent, a list of times at
 * which the device recorded movement, read from the bound BluetoothLeService page by page. A batch
 * of pages starts in startReadNextRecordPage, which asks the service for a page and arms a
 * timeout. Replies arrive as broadcasts to mGattUpdateReceiver, which checks and decodes them,
 * then either asks for the next page of the batch or posts a completion message to
 * MainActivityHandler. Scrolling to the end of the list starts the next batch, and
 * swipe-to-refresh starts over from page 0. Live move broadcasts put the current time at the top
 * of the list.
 */
package com.mivevex.app3.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.adapter.MoveRecordAdapter;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.view.PullUpLoadListViewFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewMovingRecordActivity extends AppBaseActivity implements AbsListView.OnScrollListener{
    /**
     * Formatted timestamps the adapter shows, with live moves inserted first; the adapter gets
     * this same list, and updateView is called after each change.
     */
    public List<String>             mMovingRecordList = new ArrayList<>(10);

    public MoveRecordAdapter        mRecordAdapter;
    public LayoutInflater           mInflater;
    public PullUpLoadListViewFooter mLoadMoreView;
    public ListView                 mListView;
    /**
     * Set by onScroll: one past the last visible position, and the list's total count including
     * the footer; equal values mean the end of the list is on screen.
     */
    public int                      mLastIndex;
    public int                      mTotalIndex;
    /**
     * True from the start of a batch until it completes or times out, so a scroll cannot start a
     * second batch while one is in flight.
     */
    public boolean                  mIsLoading = false;
    /**
     * Page the next reply must carry in its third byte; replies for any other page are dropped.
     */
    public int                      mReadPageIndex = 0;
    /**
     * Last page of the current batch; pages are requested one after another up to and including
     * this one.
     */
    public int                      mReadEndPageIndex = 0;

    private static final SimpleDateFormat mRecordTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Total page count the device reports in the second byte of each reply.
     */
    public int                      mTotalMovingRecordPage = 0;
    /**
     * Device time in milliseconds of the first record on page 0, paired with the phone's clock
     * when it arrived (mFirstRecordAppTime); the pair maps every later record to phone time.
     */
    public long                     mFirstRecordTime = 0;
    public long                     mFirstRecordAppTime = 0;

    public static final int         MSG_LOAD_DATA_CMP = 301;
    public static final int         MSG_READ_DATA_TIMEOUT = 302;

    public static final String      BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    /**
     * One timeout covers a whole batch, since only startReadNextRecordPage arms it.
     */
    public static final int         MAX_READ_TIMEOUT_MS = (10 * 1000);
    /**
     * Set once the device's last page has been read; after that a scroll only shows the
     * no-more-data footer.
     */
    public boolean                  mReadRecordComplete = false;

    protected Handler 				mHandler;
    public String                   mBluetoothDeviceAddress;
    private BluetoothLeService      mBluetoothLeService;
    private SwipeRefreshLayout      swipeRefreshLayout;
    private String                  LOG_TAG = "TrackDetailsActivity.";

    /**
     * Resets all read state to before page 0; callers refresh the adapter themselves if the
     * emptied list must be shown.
     */
    private void clearReadData() {
        this.mReadRecordComplete = false;
        this.mMovingRecordList.clear();
        this.mIsLoading = false;
        this.mReadPageIndex = 0;
        this.mReadEndPageIndex = 0;
        this.mTotalMovingRecordPage = 0;
        this.mFirstRecordTime = 0;
        this.mFirstRecordAppTime = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        
        setContentView(R.layout.active_view_moving_rcd);
        mInflater = LayoutInflater.from(this);
        

        // list view
        mListView = (ListView)findViewById(R.id.lstMovingRcd);
        // The footer is the loading and no-more-data indicator, hidden until a read starts.
        mLoadMoreView = new PullUpLoadListViewFooter(this);
        mLoadMoreView.setVisibility(View.GONE);
        mRecordAdapter = new MoveRecordAdapter(this, mMovingRecordList);

        mListView.setOnScrollListener(this);
        // Created on the main thread, so its messages run there alongside the receiver and UI
        // callbacks.
        mHandler = new MainActivityHandler();
        // Added before setAdapter, which older platform versions require for footer views.
        mListView.addFooterView(mLoadMoreView);
        mListView.setAdapter(mRecordAdapter);


        TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + ":onCreate complete");

        // Reading cannot start here; it waits for onServiceConnected, which starts the first
        // batch.
        TrackRApplication.startBindBleServices(this, mServiceConnection);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The short delay lets the refresh spinner show briefly. The old data and any pending
        // timeout are cleared before reading restarts at page 0 so stale replies and timeouts do
        // not affect the new read. Before the service binds there is nothing to read from; the
        // first read starts when it connects.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            new Handler().postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
                if (mBluetoothLeService == null) {
                    return;
                }
                clearReadData();
                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);

                mRecordAdapter.updateView(ViewMovingRecordActivity.this.mMovingRecordList);
                startReadNextRecordPage(0, 2);
            }, 500);

        });
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Log lines from here on carry the device's track name.
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
            clearReadData();
            // First batch: pages 0 through 2.
            startReadNextRecordPage(0, 2);
        }
    
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service null, scrolling and refreshing do nothing until it connects again.
            mBluetoothLeService = null;
        }
    };
    
    class MainActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            // The batch is given up, but mReadPageIndex keeps the page that got no reply, so the
            // next scroll to the end asks for that page again.
            if (msg.what == MSG_READ_DATA_TIMEOUT) {
                Utils.toastShow(ViewMovingRecordActivity.this, R.string.LOAD_MOVING_DATA_FAILED);
                mLoadMoreView.setVisibility(View.GONE);
                mIsLoading = false;
            } else if (msg.what == MSG_LOAD_DATA_CMP) {
                // Cancels the pending timeout so it cannot report a failure after the batch has
                // already finished.
                ViewMovingRecordActivity.this.mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                mRecordAdapter.updateView(ViewMovingRecordActivity.this.mMovingRecordList);
                mIsLoading = false;
                loadDataComplete();
            }
        }

        /**
         * Hides the loading footer, then shows the no-more-data footer instead if the last page
         * has been read.
         */
        public void loadDataComplete() {
            mLoadMoreView.setVisibility(View.GONE);
            if (mReadRecordComplete) {
                onNoMoreData();
            }
            TrackLog.i(LOG_TAG, ViewMovingRecordActivity.this.mBluetoothDeviceAddress + "load complete");
            return;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
        mLastIndex = firstVisibleItem + visibleItemCount;
        mTotalIndex = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only once scrolling has settled with the last row showing, not on every scroll
        // event.
        if (mLastIndex == mTotalIndex && scrollState == SCROLL_STATE_IDLE) {
            if (mBluetoothLeService == null) {
                return;
            }

            if (!mIsLoading)
            {
                TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + "start load");
                if (this.mReadRecordComplete) {
                    onNoMoreData();
                } else {
                    // Continues from the page after the last batch, three pages at a time: after a
                    // batch of 0 to 2, mReadPageIndex is 3, so this asks for 3 to 5.
                    startReadNextRecordPage(mReadPageIndex, mReadPageIndex + 2);
                }
            }
        }
    }

    private void startReadNextRecordPage(int currentPage, int nextPage) {
        mIsLoading = true;
        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.LOADING,
            getString(R.string.load_data_from_itrack));
        this.mReadPageIndex = currentPage;
        this.mReadEndPageIndex = nextPage;
        // Only the first page is requested here; the receiver requests the rest of the batch
        // without arming another timeout.
        mBluetoothLeService.startReadMovingHistory(mBluetoothDeviceAddress, currentPage);
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT, MAX_READ_TIMEOUT_MS);
    }

    private void onNoMoreData() {
        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.NOT_LOADING,
            getString(R.string.load_data_from_itrack_cmp));
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + "load complete");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.cancelPairingAction();
        }

        // Bound in onCreate, so the binding is released even if the service never connected or
        // has disconnected.
        this.unbindService(this.mServiceConnection);
        TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + ":onDestroy complete");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The flag stops the receiver from being registered twice; onPause clears it, so replies
        // that arrive while paused are not seen.
        if (!mRegisterBluetoothSrv) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),
                Context.RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Moves and record pages of other devices are not this list's.
            if (!mBluetoothDeviceAddress.equals(intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS"))) {
                return;
            }
            if ("com.mivevex.bluetooth.le.ACTION_DEVICE_MOVE_DETECTED".equals(action)) {
		        // A live move is stamped with the phone's clock and put at the top.
		        String nowText = mRecordTimeFormat.format(System.currentTimeMillis());
		        mMovingRecordList.add(0, nowText);
		        mRecordAdapter.updateView(ViewMovingRecordActivity.this.mMovingRecordList);
            }
            if ("com.mivevex.bluetooth.le.ACTION_DEVICE_READ_MOVE_RECORD".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.mivevex.bluetooth.le.EXTRA_DATA1");
                // A reply is 4 header bytes (first byte 0xA, total pages, page index, record
                // count) followed by 4 bytes per record.
                if (data != null && data.length >= 4 && data[0] == 0xA) {
                    int recordCount = data[3];

                    // Example: 3 records need 4 * (1 + 3) = 16 bytes; a reply of any other length
                    // is dropped.
                    if (data.length != (4 * (1 + recordCount)))
                    {
                        TrackLog.e(LOG_TAG, "Receive invalid moving data");
                        return;
                    }

                    if (mReadPageIndex != data[2]) {
                        TrackLog.e(LOG_TAG, "Request page and response page not equal");
                        return;
                    }

                    mTotalMovingRecordPage = data[1];
                    int index = 4;
                    for (int i = 0; i < recordCount; ++i) {
                        // Each record is a little-endian 32-bit count of seconds, turned into
                        // milliseconds. The last byte is widened to long before its 24-bit shift,
                        // because as an int a top byte of 0x80 or more would make the sum
                        // negative.
                        long record = (long)(data[index++] & 0xFF);
                        record += (long)((data[index++] & 0xFF) << 8);
                        record += (long)((data[index++] & 0xFF) << 16);
                        record += ((long)(data[index++] & 0xFF)) << 24;
                        record *= 1000;

                        // The first record of page 0 becomes the reference point and is not listed
                        // itself.
                        if (mReadPageIndex == 0 && i == 0) {
                            mFirstRecordTime = record;
                            mFirstRecordAppTime = System.currentTimeMillis();
			            } else {
                            // Every other record is placed as far before the reference's phone
                            // time as it lies before the reference on the device clock. Example: a
                            // reference at 5,000 s and a record at 4,940 s give pastTime 60,000
                            // ms, so the record shows one minute before page 0 arrived.
                            long pastTime = mFirstRecordTime - record;
                            long realHappenedTime = mFirstRecordAppTime - pastTime;
                            String recordText = mRecordTimeFormat.format(realHappenedTime);
                            mMovingRecordList.add(recordText);
                        }
                    }

                    // Reading ends when the device reports no pages, this is its last page, or the
                    // page is empty. Otherwise the pages of the batch are requested one by one,
                    // and the batch ends after mReadEndPageIndex with mReadPageIndex already on
                    // the next page to read. Trace for (0, 2): page 0 asks for 1, page 1 asks for
                    // 2, and page 2 sets the index to 3 and completes.
                    if (mTotalMovingRecordPage == 0
                        || (mTotalMovingRecordPage == (mReadPageIndex + 1)) || recordCount == 0) {
                        mReadRecordComplete = true;
			            mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    } else if (mReadPageIndex < mReadEndPageIndex) {
                        ++mReadPageIndex;
			            mBluetoothLeService.startReadMovingHistory(mBluetoothDeviceAddress, mReadPageIndex);
                    } else {
                        ++mReadPageIndex;
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    }
                } else {
                    TrackLog.e(LOG_TAG, "Receive invalid moving data");
                }
            }
        }
    };
    
    private IntentFilter makeBroadcastReceiverIntentFilter() {
        // The filter covers exactly the two actions the receiver handles.
        final IntentFilter intentFilter = new IntentFilter("com.mivevex.bluetooth.le.ACTION_DEVICE_READ_MOVE_RECORD");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_DEVICE_MOVE_DETECTED");
        return intentFilter;
    }
    
    /**
     * True while mGattUpdateReceiver is registered.
     */
    private boolean mRegisterBluetoothSrv = false;
    @Override
    protected void onPause() {
        super.onPause();
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackLog.v(LOG_TAG, this.mBluetoothDeviceAddress + ":on start complete");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackLog.v(LOG_TAG, this.mBluetoothDeviceAddress + ":on Stop complete");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, Back and the volume keys included, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
