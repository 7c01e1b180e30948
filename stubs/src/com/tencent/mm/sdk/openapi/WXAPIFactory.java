/*
 * Stand-in for the WeChat SDK's factory (WeChat sign-in is not served).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    /**
     * The SDK also has a signature-check overload.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI(context, appId);
    }
}
