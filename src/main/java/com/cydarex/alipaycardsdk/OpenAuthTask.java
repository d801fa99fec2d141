package com.cydarex.alipaycardsdk;

import java.util.Map;

public class OpenAuthTask {
    public void execute( String merInfo,  com.alipay.sdk.app.OpenAuthTask.BizType bizType,
                         Map<String, String> bizParams,  Callback callback) {
    }
}
