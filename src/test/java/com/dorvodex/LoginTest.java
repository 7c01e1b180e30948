/*
 * Drives the WeChat login of the red packet group through Robolectric and ends with checks against
 * the server's member records. weChatAnswer starts the app, opens LoginDialog and captures the
 * intent that the login click starts, without running it; that intent must target WXEntryActivity.
 * Building WXEntryActivity from the intent hands WeChat's answer to the app. newMemberEntersGroup
 * then ties together the reward shown, the balance in UserModel and the balance credited on the
 * server for the saved openid. The other tests reuse either that path or the captured intent.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;

import com.dorvodex.group.activity.GroupActivity;
import com.dorvodex.group.dialog.LoginDialog;
import com.dorvodex.group.model.UserModel;
import com.dorvodex.util.HttpClient;
import com.dorvodex.util.PrefsStore;
import com.dorvodex.util.RequestParams;
import com.dorvodex.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat login into the red packet group, and the return with the saved login. */
public class LoginTest extends AppTest {

    /** From the launcher: the group button, then the login button; returns WeChat's answer to the app. */
    private Intent weChatAnswer() throws Exception {
        startApp(update(1, "c"));
        main.findViewById(R.id.group_btn).performClick();
        dialog(LoginDialog.class).findViewById(R.id.login_btn).performClick();
        // getNextStartedActivity takes the intent off the launcher's queue, so the caller decides
        // when WeChat answers and can add wx_err first.
        Intent answer = shadowOf(main).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    /** A new member: the WeChat answer, the red packet and its reward, then the group. */
    void newMemberEntersGroup() throws Exception {
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer()).setup();
        Button login = (Button) dialog(LoginDialog.class).findViewById(R.id.login_btn);
        // The login button's label changing is the sign that the red packet step is over.
        waitFor("red packet", () -> "进入红包群".equals(login.getText().toString()));
        // The openid saved in loginInfo is the key under which the server keeps this member.
        JSONObject info = new JSONObject((String) PrefsStore.get(main, "loginInfo", 1));
        float reward = UserModel.getInstance().getBalance();
        // The red packet must lie between 0.05 and 0.19 inclusive.
        assertTrue(reward >= 0.05f && reward <= 0.19f);
        // The money text must equal the float's own string form; for example, 0.12f shows as
        // "0.12".
        assertEquals("" + reward, text(dialog(LoginDialog.class), R.id.money_tv));
        // The local reward can show before the server has been credited, so the test waits for a
        // positive server balance before comparing.
        waitFor("reward on the server", () -> server.member(info.optString("openid")).balance.signum() > 0);
        // The server keeps a BigDecimal, so it is compared as a float within 0.0001.
        assertEquals(reward, server.member(info.getString("openid")).balance.floatValue(), 0.0001f);
        login.performClick();
        assertNotNull(started(main, GroupActivity.class));
    }

    @Test
    public void newWeChatUserGetsRedPacketThenEntersGroup() throws Exception {
        newMemberEntersGroup();
    }

    @Test
    public void equalDelayBoundsStillLogIn() throws Exception {
        // With the server's delay range set to "5,5", the register answer carries a range whose
        // two bounds are equal, and the login must still finish.
        server.time = "5,5";
        newMemberEntersGroup();
    }

    @Test
    public void savedLoginOfKnownMemberGoesStraightToGroup() throws Exception {
        // The first run leaves a saved login, so the second group click meets a known member.
        newMemberEntersGroup();
        main.findViewById(R.id.group_btn).performClick();
        LoginDialog returning = dialog(LoginDialog.class);
        // With a saved login, the dialog opens without a login button, goes straight on to
        // GroupActivity and then closes.
        assertFalse(returning.findViewById(R.id.login_btn).isShown());
        assertNotNull(started(main, GroupActivity.class));
        assertFalse(returning.isShowing());
    }

    @Test
    public void weChatRefusalClosesProgress() throws Exception {
        Intent answer = weChatAnswer();
        assertTrue(dialog(ProgressDialog.class).isShowing());
        // A nonzero wx_err turns the answer into a refusal with no code; the progress dialog must
        // close and LoginDialog must stay open for another try.
        Robolectric.buildActivity(WXEntryActivity.class, answer.putExtra("wx_err", -4)).setup();
        waitFor("progress closed", () -> !dialog(ProgressDialog.class).isShowing());
        assertTrue(dialog(LoginDialog.class).isShowing());
    }

    @Test
    public void serverRefusesWrongSign() throws Exception {
        RequestParams params = new RequestParams().put("face", "").put("nickname", "张三 &1").put("openid", "o9")
                .put("logintype", "微信");
        // The sign covers the whole query, including the space, the & and the Chinese nickname, so
        // it must be computed over the query exactly as sent.
        String signed = params.appendSign("sign", params.toQuery());
        String url = "http://api.example/cgi/api.ashx/member/register?";
        // Changing o9 to o8 after signing breaks the md5 check, which gives code -1 and registers
        // no one.
        assertEquals(-1, new JSONObject(HttpClient.get(url + signed.replace("o9", "o8"))).getInt("code"));
        // The first valid register of o9 creates the member (code 1); the identical second request
        // finds it already known (code 0).
        assertEquals(1, new JSONObject(HttpClient.get(url + signed)).getInt("code"));
        assertEquals(0, new JSONObject(HttpClient.get(url + signed)).getInt("code"));
    }
}
