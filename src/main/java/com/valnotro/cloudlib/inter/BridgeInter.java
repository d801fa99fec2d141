/*
 * Launches an activity for a result alongside a RequestResult listener.
 */
package com.valnotro.cloudlib.inter;

import android.content.Intent;

/**
 * Description:
 * 桥接
 */

public interface BridgeInter {
    void startActivityForResult(RequestResult requestResult,Intent intent,int requestCode);
}
