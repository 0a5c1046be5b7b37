package com.mivevex.app3.fragment;

import com.mivevex.app3.R;

/**
 * First page of the tracker screen: the lock screen's first page with the tracker's layout.
 */
public class TrackRFirstFragment extends LockFirstFragment {

    public TrackRFirstFragment() {
        super(R.layout.fragment_track_1, R.id.trackbutton1, R.id.trackbutton2);
    }

    public static TrackRFirstFragment newInstance() {
        return new TrackRFirstFragment();
    }
}
