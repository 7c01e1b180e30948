/*
 * Covers the SVIP discount offer on the launcher and the recharge inside the red packet group.
 * Payment answers come from Billing, which answers unpaid unless answerPaid(true) was called, so a
 * paid run and an unpaid run differ only by that call. recharge gets a member into the group
 * through a saved login and opens PayDialog by way of PayHintDialog. paysAndCredits clicks pay,
 * then checks that the server balance rises by exactly the paid amount and that exactly one
 * matching payEvent line was logged.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.billing.Billing;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.group.activity.GroupActivity;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.PayHintDialog;
import com.dorvodex.group.dialog.RuleDialog;
import com.dorvodex.group.model.UserModel;
import com.dorvodex.util.PrefsStore;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The SVIP offer, the group recharge and the group rules. */
public class PayTest extends AppTest {

    /** The offer after an update check that enabled WeChat (8折), Alipay (10: no discount) and QQ (9.5折). */
    private DiscountDialog svipOffer() throws Exception {
        startApp(update(1, "c"));
        main.findViewById(R.id.svip_btn).performClick();
        DiscountDialog offer = dialog(DiscountDialog.class);
        // The offer shows the 9.8 price with the pre-discount 30.0 beside it; the per-channel
        // discounts then apply to 9.8.
        assertEquals("¥9.8", text(offer, R.id.price_dis_tv));
        assertEquals("( ¥30.0 )", text(offer, R.id.pre_price_tv));
        assertEquals("微信支付（限时8.0折）", text(offer, R.id.wx_btn));
        assertEquals("QQ支付（限时9.5折）", text(offer, R.id.qq_btn));
        assertEquals("支付宝支付", text(offer, R.id.alipay_btn));
        assertEquals(View.GONE, offer.findViewById(R.id.union_btn).getVisibility());
        return offer;
    }

    @Test
    public void paidSvipOfferMarksProductPurchased() throws Exception {
        DiscountDialog offer = svipOffer();
        Billing.answerPaid(true);
        offer.findViewById(R.id.wx_btn).performClick();
        waitFor("payment", () -> !offer.isShowing());
        assertTrue((boolean) PrefsStore.get(main, "purchased_svip", 2));
        // The logged onPay line carries weixin, success and the WeChat-discounted amount 7.8; "*"
        // takes the place of the order number.
        assertEquals(1, logged("onPay|*|weixin|true|svip|SVIP会员|7.8"));
    }

    @Test
    public void unpaidSvipOfferGoesToPayDispatcherAtFullPrice() throws Exception {
        DiscountDialog offer = svipOffer();
        offer.findViewById(R.id.alipay_btn).performClick();
        // When unpaid, the purchase is reported to payEvent with success false at Alipay's
        // undiscounted 9.8, and the offer stays open so another channel can be tried.
        waitFor("dispatcher", () -> logged("payEvent|svip|*|false|9.8|alipay|SVIP会员") == 1);
        assertFalse((boolean) PrefsStore.get(main, "purchased_svip", 2));
        assertTrue(offer.isShowing());
    }

    /** A new member in the group (saved login), its recharge dialog open: Alipay 9折, QQ 9.5折, WeChat hidden. */
    private PayDialog recharge() throws Exception {
        // An alipayDiscount of 9 with isWX false gives a recharge dialog whose first channel is
        // Alipay at 9折, with the WeChat row gone.
        startApp(update(1, "c").put("alipayDiscount", 9).put("isWX", false));
        // Saving loginInfo by hand skips the WeChat round trip; openid o1 is the member the server
        // then registers.
        PrefsStore.put(main, "loginInfo", "{\"nickname\":\"n\",\"openid\":\"o1\"}", 1);
        main.findViewById(R.id.group_btn).performClick();
        // The red packet is in place only once the server holds o1 with a positive balance, so the
        // group is opened after that.
        waitFor("red packet", () -> server.member("o1") != null && server.member("o1").balance.signum() > 0);
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class).setup().get();
        group.findViewById(R.id.recharge_btn).performClick();
        PayHintDialog hint = dialog(PayHintDialog.class);
        // The hint shows, after a line break, the same balance that UserModel holds.
        assertEquals("当前账户余额\n" + UserModel.getInstance().getBalance(), text(hint, R.id.money_tv));
        hint.findViewById(R.id.pay_btn).performClick();
        PayDialog pay = dialog(PayDialog.class);
        assertEquals(View.GONE, pay.findViewById(R.id.wx_rel).getVisibility());
        assertEquals("（限时9.5折）", text(pay, R.id.qq_event_tv));
        // Set before returning so that every pay click the caller makes is answered paid.
        Billing.answerPaid(true);
        return pay;
    }

    private void paysAndCredits(PayDialog pay, String amount, String channel) throws Exception {
        // The balance before paying is kept so that the credit can be checked as a difference.
        BigDecimal before = server.member("o1").balance;
        pay.findViewById(R.id.pay_btn).performClick();
        // The check uses compareTo, not equals, because BigDecimal equals also compares scale: 9.0
        // and 9.00 are unequal under equals.
        waitFor("credit", () -> server.member("o1").balance.compareTo(before.add(new BigDecimal(amount))) == 0);
        waitFor("dialog closed", () -> !pay.isShowing());
        assertEquals(1, logged("payEvent|hbgroup|*|true|" + amount + "|" + channel + "|红包群"));
    }

    @Test
    public void groupRechargeAtOncePaysTenThroughFirstChannel() throws Exception {
        // Without any selection, the dialog pays its default 10 through Alipay at 9折: 10 × 0.9 =
        // 9.0.
        paysAndCredits(recharge(), "9.0", "alipay");
    }

    @Test
    public void groupRechargeOfFiftyThroughQq() throws Exception {
        PayDialog pay = recharge();
        // Picking 50 and then QQ at 9.5折 gives 50 × 0.95 = 47.5, and the selection moves from
        // Alipay to QQ.
        pay.findViewById(R.id.price50_tv).performClick();
        pay.findViewById(R.id.qq_rel).performClick();
        assertTrue(pay.findViewById(R.id.qq_rel).isSelected());
        assertFalse(pay.findViewById(R.id.alipay_rel).isSelected());
        paysAndCredits(pay, "47.5", "QQpay");
    }

    @Test
    public void groupRulesOpenAndCloseAndCloseIconClosesDialogs() {
        // There is no startApp here: GroupActivity is built on its own, so the rule and hint
        // dialogs need no login.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class).setup().get();
        group.findViewById(R.id.rule_btn).performClick();
        RuleDialog rules = dialog(RuleDialog.class);
        assertTrue(rules.isShowing());
        rules.findViewById(R.id.ok_btn).performClick();
        assertFalse(rules.isShowing());
        group.findViewById(R.id.recharge_btn).performClick();
        dialog(PayHintDialog.class).findViewById(R.id.close_iv).performClick();
        assertFalse(dialog(PayHintDialog.class).isShowing());
    }
}
