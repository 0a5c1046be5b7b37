package com.mivevex.app3.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.network.Command;
import com.mivevex.app3.network.FetchAllTrackRCommand;
import com.mivevex.app3.network.FetchTrackImageCommand;
import com.mivevex.app3.network.UnbindCommand;
import com.mivevex.app3.network.UpdateTrackImageCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NetworkSyncService extends Service {

    private static final String LOG_TAG = "NetworkSyncService";
    public static final String ACTION_SYNC_AFTER_LOGIN = "server_intent_action_sync_after_login";
    public static final String ACTION_TRACKS_FETCH_ALL_PARA = "user_tracks_fetch_all_track";
    public static final String ACTION_TRACKS_FETCH_DONE = "user_tracks_fetched_done";
    public static final String ACTION_TRACKS_FETCH_RMV_TRACKID = "user_tracks_fetched_rmv_trackid";
    public static final String ACTION_TRACKS_FETCH_MDF_INFO_TRACKID = "user_tracks_fetched_mdf__info_trackid";
    public static final String ACTION_TRACKS_FETCH_ADD_TRACKID = "user_tracks_fetched_mdf_pic_trackid";


    private ConnectivityManager mConnectivityManager;

    private PrefsManager mPrefs;

    private boolean mSyncFeatchAll = false;

    public NetworkSyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = PrefsManager.singleInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            TrackLog.i(LOG_TAG, "onStartCommand get sync but network is not avaiable");
            // When offline, the intent is not read at all and no sync runs; START_NOT_STICKY means
            // it is not redelivered.
            return START_NOT_STICKY;
        }

        // The thread takes the flag when it is made, so a later start command does not change it.
        mSyncFeatchAll = intent.getBooleanExtra(ACTION_TRACKS_FETCH_ALL_PARA, false);
        if (ACTION_SYNC_AFTER_LOGIN.equals(intent.getAction())) {
            TrackLog.i(LOG_TAG, "onStartCommand get sync after login intent");
            new TrackListSyncThread().start();
        }

        return START_NOT_STICKY;
    }


    private class TrackListSyncThread extends Thread {
        private final boolean mFetchAll = mSyncFeatchAll;

        @Override
        public void run() {
            // Sync runs only while a valid user login exists.
            if (mPrefs.validUserLog()) {

                mPrefs.getUid();

                //delete track locally added which marked delete at this time.
                //update track name if locally name updated already
                //update track pic if locally pic updated already
                ArrayList<TrackR> listRmvTrakcs = new ArrayList(5);
                ArrayList<TrackR> listMdfTrakcs = new ArrayList(5);
                // Local changes are pushed up first, so the download that follows compares against
                // data already synced.
                mPrefs.getUnsyncedTrackIds(listRmvTrakcs, listMdfTrakcs);

                //remove tracks sync to srv which need deleted to srv
                for (TrackR track : listRmvTrakcs) {
                    rmvTrackSyncToSrv(track);
                }

                //update tracks name or pic to srv
                for (TrackR track : listMdfTrakcs) {
                    mdyTrackSyncToSrv(track);
                }

                if ( mFetchAll){
                    //here we begin to get all tracks a user binded
                    Set<String> rmvList = new HashSet<>(5);
                    Set<String> mdfList = new HashSet<>(5);
                    Set<String> addList = new HashSet<>(5);
                    downloadTrackFromSrv(rmvList, mdfList, addList);

                    ArrayList<String> rmvListPara = getArrayFromMacSet(rmvList);
                    ArrayList<String> mdfListPara = getArrayFromMacSet(mdfList);
                    ArrayList<String> addListPara = getArrayFromMacSet(addList);

                    //notify the views that sync to srv complate
                    Intent broadcastIntent = new Intent(ACTION_TRACKS_FETCH_DONE);
                    broadcastIntent.putStringArrayListExtra(ACTION_TRACKS_FETCH_RMV_TRACKID, rmvListPara);
                    broadcastIntent.putStringArrayListExtra(ACTION_TRACKS_FETCH_MDF_INFO_TRACKID, mdfListPara);
                    broadcastIntent.putStringArrayListExtra(ACTION_TRACKS_FETCH_ADD_TRACKID, addListPara);
                    sendBroadcast(broadcastIntent);
                }

            } else {
                TrackLog.e(LOG_TAG, "will not sync data while user is not login.");
            }
        }
    }

    //such method spent much time, should run in sub thread
    private void downloadTrackFromSrv(Set<String> rmvList, Set<String> mdfList, Set<String> addList) {
        //get all tracks a user binded from srv
        FetchAllTrackRCommand fetchalltcmd = new FetchAllTrackRCommand(getApplicationContext());
        fetchalltcmd.execTask();
        HashMap<String, TrackR> tracks = fetchalltcmd.getBoundTrackRs();
        // If the fetch fails, local data is left unchanged and all three sets stay empty.
        if (fetchalltcmd.success() && tracks != null) {
            //remove trakcs which have locally but not available in server
            //update tracks info to local whose info is changed
            //update pic to local which is changed
            TrackR track = null;
            TrackR trackRsrv = null;
            for (String cMac : mPrefs.getTrackIds()) {
                track = mPrefs.getTrack(cMac);
                // Only tracks whose local changes are already synced are compared, so unsynced
                // local edits are not overwritten by server values.
                if (track.isTrackSyncCmp()) {

                    trackRsrv = tracks.get(track.getMacAddress()); //fetch track info binded to server

                    // A synced local track that is missing from the server list is deleted
                    // locally.
                    if (trackRsrv == null) {  // track available in local but not available in server, so delete locally.
                        mPrefs.removeUserTrackLocal(cMac);
                        rmvList.add(cMac); // add for notify remove
                        continue;
                    }
                    // A null local track name throws here.
                    if (!track.getTrackName().equals(trackRsrv.getTrackName())) { //changed track name tp local
                        track.setTrackName(trackRsrv.getTrackName());
                        track.setInfoSyncCmp(true);
                        mPrefs.saveTrackName(track.getMacAddress(), trackRsrv.getTrackName());
                        mdfList.add(track.getMacAddress()); //add for notify track name modified
                    }
                    if (track.isTrackDeclare() != trackRsrv.isTrackDeclare()) { //changed declare status to local
                        track.setDeclareStatus(trackRsrv.isTrackDeclare());
                        mPrefs.saveDeclareLost(track.getMacAddress(), trackRsrv.isTrackDeclare());
                        mdfList.add(track.getMacAddress()); // add for notify lost status modified
                    }
                    // A changed track type is saved with the local picture ID.
                    if (track.getTrackType() != trackRsrv.getTrackType()) { //changed track type to local
                        mPrefs.saveTrackPicChg(track.getMacAddress(), track.getPicID(), trackRsrv.getTrackType());
                        mdfList.add(track.getMacAddress()); // add for notify track type modified
                    }
                    // Server picture IDs only increase, so a newer picture is fetched only when
                    // the local ID is lower.
                    if (track.getPicID() < trackRsrv.getPicID()) { //changed pic to local ; get from server
                        fetchPictureFromSrv(track.getMacAddress(), track.getPicID(), trackRsrv.getPicID());
                        mdfList.add(track.getMacAddress()); // add for notify track pic modified
                    }
                    //fetch lost time and location
                    if ((trackRsrv.getLostTime() != -1) && (track.getLostTime() < trackRsrv.getLostTime())) {   //lost time changed
                        TrackR.TrackLocation lostLocation = trackRsrv.getLostLocation();
                        if (Utils.isLocationValid(lostLocation.getLongtitude(), lostLocation.getLatitude())) {
                            mPrefs.saveLastLostTime(track.getMacAddress(), trackRsrv.getLostTime());
                            mPrefs.saveLastLostLocation(track.getMacAddress(), lostLocation.getLongtitude(),
                                    lostLocation.getLatitude(), "");
                            mdfList.add(track.getMacAddress());
                        }
                    }
                }
            }
            //add new track to local database
            for (Map.Entry<String, TrackR> entry : tracks.entrySet()) {
                track = entry.getValue();
                String macString = entry.getKey();
                if (mPrefs.getTrack(macString) == null) {
                    // The check uses the count before saving, so up to six tracks can be stored,
                    // for example 5 existing plus 1 new.
                    if (mPrefs.getTrackIds().size() <= PrefsManager.MAX_TRACK_SUPPORT_COUNT) {
                        track.setInfoSyncCmp(true);
                        if (true == mPrefs.saveNewTrack(track)) {
                            // The old picture ID of 0 means no picture has been downloaded yet.
                            fetchPictureFromSrv(track.getMacAddress(), 0, track.getPicID());  // when not download pic, picLocalID save as 0
                            addList.add(macString); //add for notify addition
                        }
                    }
                }
            }//for add new track from server
            // The map is cleared after use; it is the command's own result map.
            tracks.clear();
        }

    }

    /**
     * Turns a set into a list because Intent extras take an ArrayList of strings.
     */
    private ArrayList<String> getArrayFromMacSet(Set<String> macSet) {
        ArrayList<String> listMacs = new ArrayList(5);
        for (String mac : macSet) {
            listMacs.add(mac);
        }
        return listMacs;
    }


    /**
     * The middle argument is not used; only the server's picture ID is saved, after a successful
     * fetch whose picture was written.
     */
    private void fetchPictureFromSrv(String trackID, int localPicId, int srvPicId) {
        FetchTrackImageCommand fetchImagecmd = new FetchTrackImageCommand(getApplicationContext(), trackID);
        fetchImagecmd.execTask();
        if (fetchImagecmd.success()) {
            TrackR track = mPrefs.getTrack(trackID);
            if (track == null) {
                TrackLog.e(LOG_TAG, trackID + ":get picture from srv failed");
                return;
            }

            track.setPicID(srvPicId);
            String picFileName = mPrefs.getPicFileName(trackID);
            byte[] rawImageData = fetchImagecmd.getRawImageData();
            if (rawImageData != null) {

                TrackLog.v(LOG_TAG, "get rawImageData length is " + rawImageData.length);
                if (!saveDataToFile(rawImageData, picFileName)) {
                    return;
                }

            } else {
                // A successful fetch with no image data means the server has no picture, so the
                // local photo is removed.
                CsstSHImageData.shareInstance().removePhoto(picFileName);
            }

            track.setPicSyncSrvCmp(true);
            mPrefs.saveTrackPicChg(trackID, srvPicId);
        }

    }


    private void rmvTrackSyncToSrv(TrackR track) {
        //unbind a single track whose removal is not yet synced
        UnbindCommand unbindcmd = new UnbindCommand(getApplicationContext(), track.getMacAddress());
        unbindcmd.execTask();
        // Done when the server removed it or never had it.
        if (unbindcmd.success() || unbindcmd.getResponseResult() == Command.ERR_RSP_DEV_NOT_EXIST) {
            TrackLog.i(LOG_TAG, track.getMacAddress() + ":delete track on server success, now start remove local");
            // Marking the track as synced is what lets it drop out of the unsynced list next time.
            mPrefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
        } else {
            TrackLog.e(LOG_TAG, track.getMacAddress() + ":delete track on server no response..");
        }
    }

    public void mdyTrackSyncToSrv(TrackR track) {
        boolean infoSyncSucsess = true;
        // Track info is uploaded again with a bind command. The picture is uploaded only after the
        // info sync succeeds or was already done.
        if (!track.getInfoSyncCmp()) {  //not sync to server now , we sync now
            BindCommand bindcmd = new BindCommand(getApplicationContext(), track.getTrackName(),
                    track.getMacAddress(), String.valueOf(track.getTrackType()), track.getCapability());
            bindcmd.execTask();
            infoSyncSucsess = bindcmd.success();
            if (!infoSyncSucsess) {
                TrackLog.e(LOG_TAG, "new added or modify track info sync to server failed.");
            } else {
                mPrefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
                TrackLog.d(LOG_TAG, "new added or modifyed track info sync to server success.");
            }
        }
        //upload photo to server while data is success upload
        if (infoSyncSucsess && (!track.getPicSyncSrvCmp())) {
            //upload pic after info upload success.
            String picFileName = mPrefs.getPicFileName(track.getMacAddress());
            UpdateTrackImageCommand updatetpic = new UpdateTrackImageCommand(getApplicationContext(), track.getMacAddress(), track.getPicID(), picFileName);
            updatetpic.execTask();
            if (updatetpic.success()) {
                mPrefs.saveTrackPicSync2SrvCmp(track.getMacAddress(), true);
                TrackLog.d(LOG_TAG, "upload mTrack photo to server success.");
            } else {
                TrackLog.e(LOG_TAG, "upload mTrack photo to server failed.");
            }
        }
    }

    private boolean saveDataToFile(byte[] rawData, String fileName) {
        File imgDir = CsstSHImageData.shareInstance().getImgFileDir();
        File file = new File(imgDir, fileName);
        try (FileOutputStream fileOutStream = new FileOutputStream(file)) {
            fileOutStream.write(rawData);
            TrackLog.i(LOG_TAG, "saveDataToFile finish successfull .");
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
