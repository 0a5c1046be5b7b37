/*
 * Sends the fetchall request and, after a successful reply, turns each element of the "tracks"
 * array into a TrackR stamped with this user's uid. Each TrackR is stored in a map keyed by MAC.
 * Missing fields fall back to defaults through TrackJasonObject, and the map stays empty until
 * postAction has run.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.text.TextUtils;

import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Lists the devices bound to the account, keyed by MAC address.
 */
public class FetchAllTrackRCommand extends Command {

    /**
     * Filled by postAction; getBoundTrackRs returns this same map, not a copy.
     */
    private final HashMap<String, TrackR> mBoundTrackRs = new HashMap<String, TrackR>();

    public FetchAllTrackRCommand(Context ctx) {
        super(ctx);
    }

    public HashMap<String, TrackR> getBoundTrackRs() {
        return mBoundTrackRs;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "fetchall");
            appendAuthHeadWithUid(jrequest);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }

    @Override
    protected void postAction() {
        // A failed reply or one with no body leaves the map empty.
        if (!success() || mResultJason == null) {
            return;
        }
        JSONArray jtracks = mResultJason.optJSONArray("tracks");
        // A missing array makes the loop run zero times; an element that is not an object comes
        // back null and yields a TrackR built from defaults.
        for (int i = 0; jtracks != null && i < jtracks.length(); i++) {
            JSONObject jt = jtracks.optJSONObject(i);
            TrackR track = new TrackR(null);
            track.setUserID(mUid);
            track.setMacAddress(TrackJasonObject.getString(jt, "mac", ""));
            track.setTrackName(TrackJasonObject.getString(jt, "name", ""));
            track.setTrackType(TrackJasonObject.getInt(jt, "type", TrackR.DEF_TRACK_TYPE_INDEX));
            track.setPicID(TrackJasonObject.getInt(jt, "picid", 0));
            track.setCapibility(TrackJasonObject.getInt(jt, "capability", 0));
            // Only the value 1 counts as declared lost; 0, 2 or a missing key give false.
            track.setDeclareStatus(TrackJasonObject.getInt(jt, "declare", 0) == 1);
            String lostTime = TrackJasonObject.getString(jt, "losttime", "");
            // Lost time and place are set only when losttime is non-empty; a missing lon or lat
            // then defaults to 0.
            if (!TextUtils.isEmpty(lostTime)) {
                track.setLostTime(Utils.convertTimeStrToLongTime(lostTime));
                track.setLostLocation(TrackJasonObject.getDouble(jt, "lon", 0),
                        TrackJasonObject.getDouble(jt, "lat", 0), null);
            }
            // A duplicate MAC overwrites the earlier entry, and all tracks without a mac share the
            // empty-string key.
            mBoundTrackRs.put(track.getMacAddress(), track);
        }
    }
}
