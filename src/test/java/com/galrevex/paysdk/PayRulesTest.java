/*
 * Checks how the pay code reads server replies: YiPayInfo's JSON parsing, the Tools fail and retry
 * tests, and HttpsUtil's form post, which gives an empty string when the server errs or cannot be
 * reached.
 */
package com.galrevex.paysdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrevex.paysdk.utils.HttpsUtil;
import com.galrevex.paysdk.utils.Tools;
import com.galrevex.paysdk.vo.YiPayInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.pay.PayBackend;

/** The reply rules the pay flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void payInfoReadsDetectAndWaypayReplies() {
        YiPayInfo info = new YiPayInfo().getDataFromJson(
                "{\"payments\":[\"pay\",\"qrc\"],\"pivot\":\"app\",\"order\":\"D1\",\"setting\":{\"note\":\"n\"}}");
        // The payments array is read into the payment list.
        assertEquals(asList("pay", "qrc"), info.payment);
        assertEquals("app", info.pivot);
        assertEquals("D1", info.order);
        assertEquals("n", info.setting.get("note"));
        // Without pivot the order and setting after it are not read.
        YiPayInfo partial = new YiPayInfo().getDataFromJson("{\"order\":\"D2\",\"setting\":{\"note\":\"n\"}}");
        assertNull(partial.order);
        assertTrue(partial.setting.isEmpty());
        // game_order comes from app_order_id, and a reply without that field leaves the value from
        // the earlier reply in place.
        assertEquals("A7", info.getWayPayDataFromJson("{\"app_order_id\":\"A7\"}").game_order);
        assertEquals("A7", info.getWayPayDataFromJson("{\"result\":\"ok\"}").game_order);
    }

    @Test
    public void failAndRetryAreReadFromTheReply() {
        // A reply with a reason counts as failed, while a retry result, plain text and null all
        // give false without throwing.
        assertTrue(Tools.checkFail("{\"reason\":\"order_missing\",\"message\":\"m\"}"));
        assertFalse(Tools.checkFail("{\"result\":\"retry\"}"));
        assertFalse(Tools.checkFail("server busy"));
        assertFalse(Tools.checkFail(null));
        // Only a result of retry counts as a retry here; a reason alone does not.
        assertTrue(Tools.checkretry("{\"result\":\"retry\"}"));
        assertFalse(Tools.checkretry("{\"result\":\"ok\"}"));
        assertFalse(Tools.checkretry("{\"reason\":\"x\"}"));
        assertFalse(Tools.checkretry(null));
    }

    @Test
    public void formPostGivesEmptyTextOnFailure() throws Exception {
        String url = PayBackend.start();
        // The next request to this path gets status 500 with the body down, and the post still
        // returns an empty string rather than that body.
        PayBackend.errorNext("/waypay/order/", 500, "down");
        assertEquals("", HttpsUtil.httpsPostDataHttpClient(url + "/waypay/order/", new ArrayList<>()));
        // Port 1 on this machine refuses the connection, which also yields an empty string.
        assertEquals("", HttpsUtil.httpsPostDataHttpClient("http://127.0.0.1:1/waypay/order/", new ArrayList<>()));
    }
}
