package com.mivevex.app3.fragment;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class LockFirstFragment extends androidx.fragment.app.Fragment {
    public android.widget.Button mLockButton1;
    public android.widget.Button mLockButton2;
    public static LockFirstFragment newInstance() { return new LockFirstFragment(); }
    public interface OnFragmentInteractionListener {
        void onSeg1FragementInited();
        void onSeg1ButtonClick(android.widget.Button button);
    }
}
