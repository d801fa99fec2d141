// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves:
// called when an engine has been created, with 0 on success.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
