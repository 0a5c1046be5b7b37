/*
 * Reports the logged-in user's password, app version, push channel id, token and last location to
 * the server on a background thread, and turns two server error codes into app-wide broadcasts.
 * checkKeepAliveWithSrv decides whether a report starts and how soon. A pending logout push
 * message forces one at once. Otherwise a report starts only when the saved last-report time is
 * older than MAX_REPORT_SRV_INTERVAL, after a 10-second wait. The report time is saved before the
 * thread starts, so checks within the interval do not start another report, even if this one
 * fails.
 */
package com.mivevex.app3.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.mivevex.app3.network.Command;
import com.mivevex.app3.network.KeepAliveCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.mivevex.app3.service.TrackLocationMgr;

public class KeepAliveWithSrv {
	public static final String ACTION_NEED_UPDATE_APP = "ACTION_NEED_UPDATE_APP";
	public static final String ACTION_NEED_LOGOUT_WITH_OLD = "ACTION_NEED_LOGOUT_WITH_OLD";
	public static final String LOGOUT_PARA						= "LOGOUT_PARA";

	private static final String LOG_TAG = "KeepAliveWithSrv";
	
	private Context mAppContext;
	private PrefsManager mPrefsManager;
	
	public KeepAliveWithSrv(Context context){
		mAppContext = context;
		mPrefsManager = PrefsManager.singleInstance(context);
	}
	
	/**
	 * Synchronized so that two callers cannot both read the old report time and each start a
	 * report; the time is saved inside startUpdateUsrInfo2Srv before this method returns.
	 */
	public synchronized void checkKeepAliveWithSrv(){
		if(!mPrefsManager.validUserLog()){
			return;
		}
		if(FcmPushMsgRcvr.msRcvLogoutPushMsg){
			// The push flag is cleared first, so one logout push yields one immediate report, and
			// this path skips the interval check.
			FcmPushMsgRcvr.msRcvLogoutPushMsg = false;
			startUpdateUsrInfo2Srv(0);
			return;
		}
		long nowTime = System.currentTimeMillis();
    	long lastSetTime = mPrefsManager.getLastSrvReportTime();
    	if(nowTime - lastSetTime > PrefsManager.MAX_REPORT_SRV_INTERVAL){
    		startUpdateUsrInfo2Srv(10*1000);
    	}		
    }

    /**
     * All inputs are read on the calling thread before the worker starts. nMaxDelayTime is in
     * milliseconds; an interrupted sleep just sends early.
     */
    private void startUpdateUsrInfo2Srv(final int nMaxDelayTime){
        final Location location = TrackLocationMgr.shareMgr(mAppContext).getLastLocation();
        final String strVersion = mPrefsManager.getCurrentVersion(mAppContext);
        final String strPasswd = mPrefsManager.getPassword();
        final String strToken = mPrefsManager.getUserTokenID();
        final String strPushId = mPrefsManager.getPushUserChannID();
        mPrefsManager.saveLastSrvReportTime();
     	Thread th = new Thread()    {
     		public void run(){
     			try {
     				Thread.sleep(nMaxDelayTime);
     			} catch (InterruptedException e) {
     				e.printStackTrace();
     			}
    			KeepAliveCommand commObj = new KeepAliveCommand(mAppContext, strPasswd,
    					strVersion, strPushId, strToken, location);
    			commObj.execTask();
    			if(commObj.success()){
    				commObj.getSubError();
    			}else{
    				int nErrCode = commObj.getResponseResult();
    				if(nErrCode == Command.ERR_RSP_VER_TOO_LOW){
    					Intent loginIntent = new Intent(ACTION_NEED_UPDATE_APP);
    					mAppContext.sendBroadcast(loginIntent);
    				}else if(nErrCode == Command.ERR_RSP_ACCOUNT_NEED_RELOGIN){
    					// Login is checked again on the worker because the user may have logged
    					// out during the delay; the broadcast carries LOGOUT_PARA set to false.
    					// Other error codes cause no broadcast.
    					if(mPrefsManager.validUserLog()) {
    						Intent loginIntent = new Intent(ACTION_NEED_LOGOUT_WITH_OLD);
    						loginIntent.putExtra(KeepAliveWithSrv.LOGOUT_PARA, false);
    						mAppContext.sendBroadcast(loginIntent);
    					}
    				}
    			}
    		}
     	};
     	th.start();
    }
	
}
