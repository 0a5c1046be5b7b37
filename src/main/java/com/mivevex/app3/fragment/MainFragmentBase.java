/*
 * Base for the main page fragments, whose empty hooks subclasses override to receive the BLE
 * service and tab selection.
 */
package com.mivevex.app3.fragment;

import androidx.fragment.app.Fragment;

import com.mivevex.app3.service.BluetoothLeService;

public class MainFragmentBase extends Fragment {

    public MainFragmentBase() {
        // Required empty public constructor
    }

    public void OnBleSrvConnected(BluetoothLeService srv){
    }

    public void OnPageTabSelected(boolean isSelected){
    }

}
