/*
 * Robolectric tests of MainActivity with no stub server running. They check which dialog each
 * launcher button opens, and how a saved login behaves when the server cannot be reached.
 */
package com.dorvodex;

import static com.dorvodex.AppTest.dialog;
import static com.dorvodex.AppTest.text;
import static com.dorvodex.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.group.dialog.LoginDialog;
import com.dorvodex.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher activity, with no server running. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensGroupLoginAndSvipOffer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.group_btn).performClick();
        // No loginInfo is saved, so the click opens LoginDialog with its login button visible;
        // dialog() returns the newest one shown.
        LoginDialog login = dialog(LoginDialog.class);
        assertTrue(login.isShowing());
        assertTrue(login.findViewById(R.id.login_btn).isShown());

        main.findViewById(R.id.svip_btn).performClick();
        DiscountDialog offer = dialog(DiscountDialog.class);
        assertTrue(offer.isShowing());
        assertEquals("开通SVIP优惠礼包", text(offer, R.id.title_tv));
        // The expected text depends on products.json and on the dialog's own formatting, so
        // changing either breaks this assertion.
        assertEquals("( ¥30.0 )", text(offer, R.id.pre_price_tv));
    }

    @Test
    public void savedLoginWithoutServerShowsTimeout() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A saved login makes the click go to the network; with no server, the request ends in the
        // timeout toast awaited below.
        PrefsStore.put(main, "loginInfo", "{\"nickname\":\"n\",\"openid\":\"o1\"}", 1);
        main.findViewById(R.id.group_btn).performClick();
        waitFor("timeout toast", () -> "网络连接超时，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // dialog() must find a LoginDialog here or the call fails, so one was shown and has since
        // been closed.
        assertFalse(dialog(LoginDialog.class).isShowing());
    }
}
