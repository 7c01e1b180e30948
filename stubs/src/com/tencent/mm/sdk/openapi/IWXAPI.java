/*
 * Stand-in for the WeChat SDK's API object (WeChat sign-in is not served). sendReq answers as WeChat does
 * once the user agrees: it starts the app's <package>.wxapi.WXEntryActivity with a one-time code and the
 * request's state; handleIntent turns that intent into a SendAuth.Resp (errCode from "wx_err", 0 if absent).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * In the WeChat SDK, IWXAPI is an interface; here it is a final class that only WXAPIFactory
 * builds.
 */
public final class IWXAPI {

    private final Context context;
    private final String appId;
    private boolean registered;

    IWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean registerApp(String appId) {
        registered = appId != null && appId.equals(this.appId);
        return registered;
    }

    public boolean sendReq(SendAuth.Req req) {
        if (!registered) {
            return false;
        }
        String pkg = context.getPackageName();
        context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("wx_code", UUID.randomUUID().toString().replace("-", ""))
                .putExtra("wx_state", req.state));
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra("wx_code") && !intent.hasExtra("wx_err")) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra("wx_err", SendAuth.Resp.ERR_OK);
        resp.code = resp.errCode == SendAuth.Resp.ERR_OK ? intent.getStringExtra("wx_code") : null;
        resp.state = intent.getStringExtra("wx_state");
        handler.onResp(resp);
        return true;
    }
}
