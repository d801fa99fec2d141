/*
 * Recording callbacks: a RecodeBean on finish, or an error message.
 */
package com.valnotro.cloudlib.inter;

import com.valnotro.cloudlib.bean.RecodeBean;

public interface RecordInter {
    void onFinishRecord(RecodeBean recordBean);
    void onError(String err);
}
