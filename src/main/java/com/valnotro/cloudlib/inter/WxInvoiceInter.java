/*
 * Callback that receives an invoice result as a JSObject.
 */
package com.valnotro.cloudlib.inter;

import com.valnotro.cloudlib.bean.JSObject;

/**
 * Description:
 * 微信发票接口
 */

public interface WxInvoiceInter {
    void getWxInvoiceResult(JSObject jsObject);
}
