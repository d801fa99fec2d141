/*
 * Implements BridgeInter by launching activities for result through the Bridge's activity and
 * registering the caller's RequestResult, which Bridge.onActivityResult later calls.
 */
package com.valnotro.cloudlib.config;

import android.content.Intent;

import com.valnotro.cloudlib.inter.BridgeInter;
import com.valnotro.cloudlib.inter.RequestResult;

/**
 * JS interface 与JS交换实现
 */
public class BridgeInterImpl implements BridgeInter {

    private Bridge bridge;

    public BridgeInterImpl(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void startActivityForResult(RequestResult requestResult, Intent requestIntent, int requestCode) {
        bridge.getActivity().startActivityForResult(requestIntent, requestCode);
        // Only one callback is kept, so a newer request replaces the receiver of an earlier
        // pending result.
        bridge.setCallback(requestResult);
    }

}
