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
 * First page of the lock screen, and through TrackRFirstFragment of the tracker screen: two
 * action buttons whose label and tag the host sets. A click passes the button itself to the host,
 * which picks the action from its tag.
 */
public class LockFirstFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Null until the view is created; the host checks them before setting labels.
     */
    public Button mLockButton1;
    public Button mLockButton2;

    private final int mLayoutId;
    private final int mButton1Id;
    private final int mButton2Id;

    public LockFirstFragment() {
        this(R.layout.fragment_lock_1, R.id.lock_button1, R.id.lock_button2);
    }

    protected LockFirstFragment(int layoutId, int button1Id, int button2Id) {
        mLayoutId = layoutId;
        mButton1Id = button1Id;
        mButton2Id = button2Id;
    }

    public static LockFirstFragment newInstance() {
        return new LockFirstFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutId, container, false);
        mLockButton1 = (Button) view.findViewById(mButton1Id);
        mLockButton2 = (Button) view.findViewById(mButton2Id);
        mLockButton1.setOnClickListener(this);
        mLockButton2.setOnClickListener(this);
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
