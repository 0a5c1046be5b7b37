package com.mivevex.app3.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.mivevex.app3.R;

/**
 * First page of the tracker screen: two action buttons whose label and tag the host sets. A click
 * passes the button itself to the host, which picks the action from its tag.
 */
public class TrackRFirstFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Null until the view is created; the host checks them before setting labels.
     */
    public Button mTrackButton1;
    public Button mTrackButton2;

    public TrackRFirstFragment() {
        // Required empty public constructor
    }

    public static TrackRFirstFragment newInstance() {
        return new TrackRFirstFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_1, container, false);
        mTrackButton1 = (Button) view.findViewById(R.id.trackbutton1);
        mTrackButton2 = (Button) view.findViewById(R.id.trackbutton2);
        mTrackButton1.setOnClickListener(this);
        mTrackButton2.setOnClickListener(this);
        if (mListener != null) {
            mListener.onSeg1FragementInited();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onSeg1ButtonClick((Button) v);
        }
    }

    /**
     * Implemented by the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onSeg1FragementInited();
        void onSeg1ButtonClick(Button button);
    }
}
