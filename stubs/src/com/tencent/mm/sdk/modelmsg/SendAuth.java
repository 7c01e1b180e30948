/*
 * Stand-in for the WeChat SDK's SendAuth (WeChat sign-in is not served): the auth request and its answer.
 */
package com.tencent.mm.sdk.modelmsg;

public final class SendAuth {

    public static class Req {
        public String scope;
        public String state;
    }

    /**
     * WeChat's Resp also has url, lang and country.
     */
    public static class Resp {
        public static final int ERR_OK = 0;
        public int errCode;
        public String code;
        public String state;
    }
}
