/*
 * Stand-in for the WeChat SDK's answer handler (WeChat sign-in is not served).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPIEventHandler {
    /**
     * The SDK's handler also has onReq.
     */
    void onResp(SendAuth.Resp resp);
}
