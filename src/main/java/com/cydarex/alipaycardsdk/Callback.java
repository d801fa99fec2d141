package com.cydarex.alipaycardsdk;

import android.os.Bundle;

public interface Callback {
    public void onResult(int code, String status, Bundle bundle);
}
