/*
 * Runs the login step of the group feature: a WeChat OAuth login or a replay of saved login JSON
 * fills the UserModel singleton, then the user is registered with the backend. Every network
 * callback only posts a "what" code to the shared handler, and the handler does all dialog, toast
 * and navigation work. On a first-time registration the handler plays an opening animation,
 * credits a small random balance and reports it to the server. The login button then reads
 * "进入红包群", and a second tap opens GroupActivity. The broadcast receiver is registered only in the
 * interactive path, and dismissSafely is where it is unregistered.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.data.AppConfig;
import com.dorvodex.util.CommonUtils;
import com.dorvodex.util.HttpClient;
import com.dorvodex.util.HttpClient.HttpCallback;
import com.dorvodex.util.PrefsStore;
import com.dorvodex.util.RequestParams;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.activity.GroupActivity;
import com.dorvodex.group.model.UserModel;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private Activity           activity;
    private Button             loginButton;
    private ProgressDialog     progressDialog;
    private ImageView          openImage;
    private AnimationDrawable  openAnimation;
    private IWXAPI             wxApi;
    private BroadcastReceiver  loginReceiver;
    /**
     * True only on the interactive WeChat path, set at the end of the constructor. It makes code 0
     * show a success toast, and it keeps the dialog open on a network timeout so the user can
     * retry; onClick clears it before entering the group.
     */
    private boolean            showSuccessToast;

    /**
     * Handler(Callback) binds to the looper of the thread that builds the dialog, so HTTP
     * callbacks on any thread can post codes 0–4 and the UI work still runs on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            // Code 0 means entry granted: open GroupActivity and close this dialog, which also
            // unregisters the login receiver if one exists.
            case 0:
                if (showSuccessToast) {
                    Toast.makeText(activity, "登录成功！", Toast.LENGTH_SHORT).show();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                activity.startActivity(new Intent(activity, GroupActivity.class));
                dismissSafely();
                break;

            // Code 1 means login or parse failure; the content hidden during the saved-login
            // replay is shown again so the user can log in manually.
            case 1:
                Toast.makeText(activity, "登录失败！", Toast.LENGTH_SHORT).show();
                if (getContentView().getVisibility() == View.GONE) {
                    getContentView().setVisibility(View.VISIBLE);
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;

            // Code 2 has two phases. With a null obj it starts the reward animation and schedules
            // itself again with the new balance as obj; with a non-null obj it shows that balance.
            case 2:
                if (msg.obj == null) {
                    Toast.makeText(activity, "登录成功！", Toast.LENGTH_SHORT).show();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (getContentView().getVisibility() == View.GONE) {
                        getContentView().setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.hint_lin).setVisibility(View.GONE);
                    findViewById(R.id.agreement_lin).setVisibility(View.GONE);
                    loginButton.setVisibility(View.GONE);
                    openImage = (ImageView) findViewById(R.id.open_iv);
                    openImage.setVisibility(View.VISIBLE);
                    openAnimation = (AnimationDrawable) openImage.getBackground();
                    openAnimation.start();

                    // nextInt(15) gives 0–14, so the reward is 0.05 to 0.19; for example, 7 gives
                    // (7 + 5) / 100 = 0.12.
                    UserModel.getInstance().addBalance((new Random().nextInt(15) + 5) / 100f);
                    // The 500 ms delay lets the animation play before the non-null branch replaces
                    // it with the amount.
                    handler.sendMessageDelayed(
                        handler.obtainMessage(2, UserModel.getInstance().getBalance()), 500L);

                    updateBalance();
                } else {
                    // openAnimation and openImage were set in the null branch, which always posts
                    // this message first.
                    openAnimation.stop();
                    openImage.setVisibility(View.GONE);
                    findViewById(R.id.hb_lin).setVisibility(View.VISIBLE);
                    TextView moneyView = (TextView) findViewById(R.id.money_tv);
                    moneyView.setText("" + msg.obj);
                    // This text is the state flag that onClick checks to choose between entering
                    // the group and starting a login.
                    loginButton.setText("进入红包群");
                    loginButton.setVisibility(View.VISIBLE);
                }
                break;

            // Code 3 comes from registerMember when the response fails to parse and its code was
            // not 1; the dialog is closed instead of offering a retry.
            case 3:
                Toast.makeText(activity, "进入房间失败，请稍后重试！", Toast.LENGTH_SHORT).show();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                dismissSafely();
                break;

            case 4:
                Toast.makeText(activity, "网络连接超时，请稍后重试！", Toast.LENGTH_SHORT).show();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A timeout on the saved-login path (or after entering the group) closes the
                // dialog, because its content is hidden; on the interactive path it stays open for
                // another attempt.
                if (!showSuccessToast) {
                    dismissSafely();
                }
                break;
            }

            return true;
        }
    });

    /**
     * Receives the permission-protected login-result broadcasts registered in registerWxLogin. A
     * success broadcast carries the auth "code" extra, which starts the token exchange.
     */
    class WxLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            case "com.qhb.LoginReceiver.WX_LOGIN_SUCCEED":
                requestAccessToken(intent.getStringExtra("code"));
                break;

            case "com.qhb.LoginReceiver.WX_LOGIN_FAILED":
                // A failed login only clears the spinner; the dialog content was never hidden on
                // this path, so the user can tap again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            }
        }

        /**
         * Exchanges the one-time auth code for an access token and openid, then fetches the
         * profile from within the success callback.
         */
        private void requestAccessToken(String code) {
            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + AppConfig.getInstance(activity).getAppId() + "&secret="
                + AppConfig.getInstance(activity).getAppSecret() + "&code=" + code
                + "&grant_type=authorization_code";

            HttpClient.get(url, new HttpCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        fetchWxUserInfo(json.getString("access_token"), json.getString("openid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    handler.sendEmptyMessage(1);
                }
            });
        }

        private void fetchWxUserInfo(String accessToken, String openId) throws JSONException {
            // This is the synchronous HttpClient.get overload, so it blocks whichever thread runs
            // the token callback.
            String result = HttpClient.get("https://api.weixin.qq.com/sns/userinfo?access_token="
                + accessToken + "&openid=" + openId);

            if (CommonUtils.isEmpty(result)) {
                handler.sendEmptyMessage(1);
            } else {
                // logintype is read from the profile first, then overwritten, so the saved JSON
                // always records "微信" for this path.
                saveUserInfo(result);
                UserModel.getInstance().setLoginType("微信");
                saveLoginInfo();
                registerMember();
            }
        }
    }

    /**
     * A non-empty loginInfo replays a saved login without user interaction: it uses a transparent
     * style, hides the content and shows a non-cancelable spinner until the handler reports a
     * result.
     */
    public LoginDialog(Activity activity, String loginInfo) {
        super(activity, R.layout.dialog_login,
            CommonUtils.isEmpty(loginInfo) ? R.style.AppTheme_Dialog : R.style.AppTheme_Transparent);
        this.activity = activity;

        setSize(CommonUtils.dp(activity, 260.0F), CommonUtils.dp(activity, 315.0F));
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        if (!CommonUtils.isEmpty(loginInfo)) {
            progressDialog = ProgressDialog.show(activity, null, "正在进入房间中...");
            progressDialog.setCancelable(false);
            getContentView().setVisibility(View.GONE);

            try {
                saveUserInfo(loginInfo);
                registerMember();
                // Returning here skips registerWxLogin, so the saved-login path has no receiver,
                // and dismissSafely skips the unregister.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                // If the saved JSON fails to parse, the dialog falls back to the interactive flow
                // below with its content visible.
                getContentView().setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                Toast.makeText(activity, "登录失败！", Toast.LENGTH_SHORT).show();
            }
        }

        showSuccessToast = true;
        registerWxLogin();
    }

    /**
     * nickname and openid are required, since getString throws on a missing key and aborts the
     * caller's path. uid, headimgurl and logintype fall back to 0 or an empty string.
     */
    private void saveUserInfo(String loginInfo) throws JSONException {
        JSONObject json = new JSONObject(loginInfo);
        UserModel.getInstance().setUid(json.optInt("uid"));
        UserModel.getInstance().setFace(json.optString("headimgurl"));
        UserModel.getInstance().setNickname(json.getString("nickname"));
        UserModel.getInstance().setOpenId(json.getString("openid"));
        UserModel.getInstance().setLoginType(json.optString("logintype"));
    }

    private void registerWxLogin() {
        wxApi = WXAPIFactory.createWXAPI(activity, AppConfig.getInstance(activity).getAppId());
        wxApi.registerApp(AppConfig.getInstance(activity).getAppId());

        loginReceiver = new WxLoginReceiver();
        IntentFilter intentFilter = new IntentFilter("com.qhb.LoginReceiver.WX_LOGIN_SUCCEED");
        intentFilter.addAction("com.qhb.LoginReceiver.WX_LOGIN_FAILED");
        // The permission argument means only senders that hold it can deliver these actions to
        // this receiver.
        activity.registerReceiver(loginReceiver, intentFilter, "com.dorvodex.permission.WX_LOGIN", null);
    }

    /**
     * The spinner stays up until a broadcast or a handler code dismisses it; it cannot be
     * cancelled by back-press.
     */
    private void startLogin() {
        progressDialog = ProgressDialog.show(activity, null, "正在登录中...");
        progressDialog.setCancelable(false);
        sendWxAuthRequest();
    }

    private void sendWxAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login_wxgroup";
        wxApi.sendReq(req);
    }

    /**
     * Writes the same five keys that saveUserInfo reads, so the stored string can be replayed as
     * the constructor's loginInfo. A JSON failure is only logged, and login continues.
     */
    private void saveLoginInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", UserModel.getInstance().getUid());
            json.put("headimgurl", UserModel.getInstance().getFace());
            json.put("nickname", UserModel.getInstance().getNickname());
            json.put("openid", UserModel.getInstance().getOpenId());
            json.put("logintype", UserModel.getInstance().getLoginType());
            PrefsStore.put(activity, "loginInfo", json.toString(), 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerMember() {
        RequestParams params = new RequestParams();
        params.put("face", UserModel.getInstance().getFace())
            .put("nickname", UserModel.getInstance().getNickname())
            .put("openid", UserModel.getInstance().getOpenId())
            .put("logintype", UserModel.getInstance().getLoginType());

        String url = "http://api.example/cgi/api.ashx/member/register?" + params.appendSign("sign", params.toQuery());
            HttpClient.get(url, new HttpCallback<String>() {
                // A field rather than a local, so the catch block can see whether code == 1 was
                // read before a later parse step threw.
                boolean success;

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        success = json.getInt("code") == 1;
                        UserModel.getInstance().parseContent(json.getJSONObject("content"));

                        String time = json.optString("time");
                        Random random = new Random();
                        // The default delay is 3–12. The server's "time" value "min,max" overrides
                        // it with a value in [min, max); for example, "5,15" gives max = 10 and a
                        // delay of 5–14, and "8,8" gives exactly 8. Malformed numbers keep the
                        // default.
                        long delay = random.nextInt(10) + 3;
                        if (!CommonUtils.isEmpty(time)) {
                            String[] ss = time.split(",");
                            if (ss.length == 2) {
                                try {
                                    int min = Integer.parseInt(ss[0]);
                                    int max = Integer.parseInt(ss[1]) - min;
                                    delay = max > 0 ? random.nextInt(max) + min : min;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        UserModel.getInstance().setDelay(delay);

                        // Code 1 leads into the reward animation (handler code 2). Any other code
                        // goes straight into the group (code 0).
                        if (success) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // true here means the response said code 1 but its content or later fields
                        // failed to parse.
                        if (success) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    handler.sendEmptyMessage(4);
                }
            });
    }

    /**
     * Reports the random login reward to the balance endpoint with a fresh order number. The reply
     * and any failure are ignored, so the local balance is not rolled back.
     */
    private void updateBalance() {
        RequestParams params = new RequestParams();
        params.put("uid", UserModel.getInstance().getUid())
            .put("face", UserModel.getInstance().getFace())
            .put("nickname", UserModel.getInstance().getNickname()).put("name", "新用户登录奖励")
            .put("money", "" + UserModel.getInstance().getBalance())
            .put("orderno", CommonUtils.createOrderNo(activity));

        String url = "http://api.example/cgi/api.ashx/update_memberBalance?"
            + params.appendSign("sign", params.toQuery());
        HttpClient.get(url, new HttpCallback<String>() {

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    @Override
    public void dismissSafely() {
        super.dismissSafely();

        // loginReceiver is non-null only on the interactive path. Unregistering here keeps the
        // receiver from outliving the dialog.
        if (loginReceiver != null) {
            activity.unregisterReceiver(loginReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            // After the reward is shown, the button text switches the tap from "start login" to
            // "enter group" through handler code 0, without a success toast.
            if (loginButton.getText().equals("进入红包群")) {
                showSuccessToast = false;
                handler.sendEmptyMessage(0);
            } else {
                startLogin();
            }
        }
    }

}
