/*
 * Receives an activity result's request code, result code and data intent.
 */
package com.valnotro.cloudlib.inter;

import android.content.Intent;

/**
 * Description:
 * 响应回调
 */

public interface RequestResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
