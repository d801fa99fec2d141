/*
 * WeChat launches this activity, which builds an IWXAPI and hands the launching intent to it; the
 * SDK then calls back onReq or onResp on this same object. Both callbacks close the activity. A
 * card-package response is posted over LiveBus to the event key stored in shared preferences under
 * EVENT_KEY_QA.
 */
package com.valnotro.cloudlib.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valnotro.cloudlib.base.ConfigConstant.EventType;
import com.valnotro.cloudlib.event.LiveBus;
import com.valnotro.cloudlib.utils.CheckEmptyUtil;
import com.valnotro.cloudlib.utils.Logger;
import com.valnotro.cloudlib.utils.SharePreUtil;

public  class   WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String        TAG=   "---WXEntryActivity---";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //微信初始化
        api= WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        try{
            Intent intent=getIntent();
            boolean result=api.handleIntent(intent, this);
            Logger.info(TAG,"WXEntryActivity===onCreate===="+result);
            // A false result means the SDK did not handle the intent, so no callback will close
            // the activity and it is closed here instead.
            if (!result){finish();}
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this launch rather than the
        // one from onCreate.
        setIntent(intent);
        Logger.info(TAG,"WXEntryActivity===onNewIntent====");
        // The handled flag is ignored here; the activity closes either way.
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.info(TAG,"WXEntryActivity===onReq==="+baseReq.toString());
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.info(TAG,"WXEntryActivity===onResp==="+baseResp.toString());
        // Only card-package responses are relayed; all other types just close the activity.
        if(baseResp.getType()==ConstantsAPI.COMMAND_CHOOSE_CARD_FROM_EX_CARD_PACKAGE){
            //发送权益卡
            String eventKey= SharePreUtil.getString(getApplicationContext(),"EVENT_KEY_QA","");
            // With no stored key there is no destination to post to, so the response is dropped.
            if (!CheckEmptyUtil.isEmpty(eventKey)){
                LiveBus.getDefault().postEvent(eventKey,EventType.SEND_EX_CARD_RESULT,baseResp);
            }
        }
        finish();
    }
}
