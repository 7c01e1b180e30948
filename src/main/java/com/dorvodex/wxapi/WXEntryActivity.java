/*
 * Receives WeChat's auth response. onCreate passes the launching intent to the SDK with the app id
 * from AppConfig, and the SDK calls onResp. The result goes out as a broadcast carrying the auth
 * code, while the Activity finishes at once and shows nothing.
 */
package com.dorvodex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvodex.data.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信授权结果回调页，以广播转交给LoginDialog
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, AppConfig.getInstance(this).getAppId()).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(SendAuth.Resp resp) {
        Intent intent = new Intent(resp.errCode == SendAuth.Resp.ERR_OK ? "com.qhb.LoginReceiver.WX_LOGIN_SUCCEED"
                : "com.qhb.LoginReceiver.WX_LOGIN_FAILED");
        intent.putExtra("code", resp.code);
        // Only receivers holding this permission get the broadcast; the code extra is sent on both
        // outcomes, even when it is null.
        sendBroadcast(intent, "com.dorvodex.permission.WX_LOGIN");
    }
}
