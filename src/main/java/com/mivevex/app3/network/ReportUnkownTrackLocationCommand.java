/*
 * Builds the reportunknown request: a list of MACs, one position and the time they were found,
 * converted to a literal by Utils.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.location.Location;

import com.mivevex.app3.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reports other people's devices seen nearby, with where and when they were seen.
 */
public class ReportUnkownTrackLocationCommand extends Command {

    private final ArrayList<String> mMacs;
    private final Location mLocation;
    private final long mFoundTick;

    public ReportUnkownTrackLocationCommand(Context ctx, ArrayList<String> macs, Location loc, long foundTickMs) {
        super(ctx);
        mMacs = macs;
        mLocation = loc;
        mFoundTick = foundTickMs;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "reportunknown");
            appendAuthHeadWithUid(jrequest);
            // The list is copied into a JSONArray when the request is built, so later changes to
            // it are not sent.
            jrequest.put("macs", new JSONArray(mMacs));
            // A location must be supplied here, because its coordinates are read without a null
            // check.
            jrequest.put("lon", mLocation.getLongitude());
            jrequest.put("lat", mLocation.getLatitude());
            jrequest.put("time", Utils.convertTimeStampToLiteral(mFoundTick));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
