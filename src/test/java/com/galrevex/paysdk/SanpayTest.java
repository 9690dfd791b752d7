/*
 * Drives Sanpay.purchase end to end on a Robolectric activity against the local pay backend.
 * Detect fills Sanpay.payinfo, and the addon (ext, qrc or app) then decides what follows: the game
 * is told detect is complete, a QR window opens, or a mobile window with pay buttons opens.
 * Windows are found through the shadow window manager, and await idles the main looper so posted
 * UI work runs while background requests finish. Every outcome reaches the test as a string in
 * events, so tests assert the exact sequence. Sanpay keeps its windows and payinfo in static
 * fields, which setUp and tearDown reset or close.
 */
package com.galrevex.paysdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevex.paysdk.controller.GalrevexTVpayment;
import com.galrevex.paysdk.controller.IRetryCallBack;
import com.galrevex.paysdk.listener.IPayListener;
import com.galrevex.paysdk.view.DialogViewLoading;
import com.xgr.easypay.demo.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.pay.PayBackend;

/** Sanpay.purchase through detect, waypay and the pay windows, against the pay backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SanpayTest {
    private String url;
    private Activity activity;
    private Bundle metaData;
    /**
     * Synchronized because listener calls can come from background threads, such as the QR poll,
     * while the test thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile for the same reason: it is set by whichever thread reports the retry and read by
     * the test thread.
     */
    private volatile IRetryCallBack retryCallBack;

    private final IPayListener listener = new IPayListener() {
        public void success(String type, String txnId) { events.add("success " + type + " " + txnId); }
        public void failed(int code, String message) { events.add("failed " + code); }
        public void cancel() { events.add("cancel"); }
        public void retry(IRetryCallBack cb) { retryCallBack = cb; events.add("retry"); }
        public void detectComplete() { events.add("detect"); }
    };

    @Before
    public void setUp() throws Exception {
        url = PayBackend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mutable package metadata, so a test can set accepts before purchase reads it.
        metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Cleared so a window reference left by an earlier test is not taken for this one's.
        Sanpay.tvWindow = null;
        Sanpay.mobileWindow = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (Sanpay.mobileWindow != null) Sanpay.mobileWindow.closeWindow();
        if (Sanpay.tvWindow != null) Sanpay.tvWindow.closeWindow();
        Sanpay.dismissLoading();
        Sanpay.removeBalck();
        // A QR poll reads the current Sanpay.payinfo: let it see the closed pay and end.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(GalrevexTVpayment.class.getName())));
    }

    private void purchase(String addon) {
        // The price 600 is shown divided by 100, as 6.0元, and the addon argument picks the flow.
        Sanpay.purchase(activity, "p1", "sig", "main", "gold60", "xp", url + "/game/notify?role=7", "60金", 600,
                "", addon, "h1", "player1", "s1", url, listener);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Allows 9 seconds and checks every 20 ms, and idling the main looper on each pass lets
        // work posted from background threads run.
        long end = System.currentTimeMillis() + 9000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<View> windows() {
        // A copy of the views added through the activity's window manager; the pay windows, the
        // loading dialog and the cover are all such views.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
    }

    private long count(Class<?> type) {
        return windows().stream().filter(type::isInstance).count();
    }

    private View find(String text) {
        for (View root : windows()) {
            ArrayList<View> found = new ArrayList<>();
            // Collects the matching views in this window, so the first match across windows is
            // returned, or null if there is none.
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    private View tv() {
        // The window holding qrcImage, or null once it is closed.
        return windows().stream().filter(v -> v.findViewById(R.id.qrcImage) != null).findFirst().orElse(null);
    }

    private boolean qrShown() {
        // True only once a drawable is set, that is, once the code has been drawn and not just the
        // window opened.
        return tv() != null && ((ImageView) tv().findViewById(R.id.qrcImage)).getDrawable() != null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() throws InterruptedException {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call waits for the next
        // launch.
        await(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** A URL on this machine where nothing listens. */
    private static String closedUrl() throws Exception {
        // Port 0 gets a free port, and the socket closes when the try ends, leaving that port with
        // no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private String paidEvent() {
        // Reads game_order when called, so it must run after detect has filled payinfo.
        return "success gold60 " + Sanpay.payinfo.game_order;
    }

    @Test
    public void extShowsCoverAndLoadingThenHandsOverToTheGame() throws Exception {
        metaData.putString("accepts", "pay,qrc");
        purchase("ext");
        // Unlike await, this wait leaves the main looper alone, and the loading dialog and the
        // cover must both be up at once.
        long end = System.currentTimeMillis() + 5000;
        while (count(DialogViewLoading.class) == 0 && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(1, count(DialogViewLoading.class));
        assertEquals(1, count(RelativeLayout.class));
        await(() -> events.contains("detect"));
        // The payment list comes from the accepts metadata, split at the comma.
        assertEquals(asList("pay", "qrc"), Sanpay.payinfo.payment);
        assertEquals(0, count(DialogViewLoading.class) + count(RelativeLayout.class));
    }

    @Test
    public void qrcWindowShowsTheOrderAndReportsItPaid() throws Exception {
        purchase("qrc");
        await(this::qrShown);
        assertEquals("60金", text(tv(), R.id.pay_des));
        assertEquals("6.0元", text(tv(), R.id.pay_price));
        // The help text is the note from detect's setting map.
        assertEquals(Sanpay.payinfo.setting.get("note"), text(tv(), R.id.helptext));
        // payinfo.notifyUrl is the backend's /waypay/notify/ address, not the /game/notify address
        // passed to purchase.
        assertEquals(url + "/waypay/notify/", Sanpay.payinfo.notifyUrl);
        // Once the order is marked paid, the window's status poll sees it and reports success.
        PayBackend.markPaid(Sanpay.payinfo.game_order);
        await(() -> !events.isEmpty());
        assertEquals(asList(paidEvent()), events);
        // Success closes the QR window and removes the cover.
        assertNull(tv());
        assertEquals(0, count(RelativeLayout.class));
    }

    @Test
    public void qrcPollOutlivesAnUnreadableReplyAndNotifyUrlNeedsNoPath() throws Exception {
        // The first status poll gets an unreadable 200 reply, and the poll keeps going until it
        // sees the later payment.
        PayBackend.errorNext("/trade/status", 200, "busy");
        // The bare base URL is passed as the notify URL, and payinfo.notifyUrl comes out the same
        // as when a path is given.
        Sanpay.purchase(activity, "p1", "sig", "main", "gold60", "xp", url, "60金", 600,
                "", "qrc", "h1", "player1", "s1", url, listener);
        await(this::qrShown);
        assertEquals(url + "/waypay/notify/", Sanpay.payinfo.notifyUrl);
        PayBackend.markPaid(Sanpay.payinfo.game_order);
        await(() -> !events.isEmpty());
        assertEquals(asList(paidEvent()), events);
    }

    @Test
    public void qrcCloseReportsCancel() throws Exception {
        purchase("qrc");
        await(() -> tv() != null);
        // Close reports cancel at once, so no await is needed.
        tv().findViewById(R.id.btnClose).performClick();
        assertEquals(asList("cancel"), events);
        assertNull(tv());
        assertEquals(0, count(RelativeLayout.class));
    }

    @Test
    public void appWindowPaysByAlipayAndWechatAndChecksStatus() throws Exception {
        purchase("app");
        await(() -> find("微信支付") != null);
        assertTrue(find("60金") != null && find("6.0元") != null);
        find("支付宝支付").performClick();
        assertEquals(url + "/h5/alipay?order=" + Sanpay.payinfo.game_order, started().getDataString());
        // The toast is checked right after the launch.
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        find("微信支付").performClick();
        Intent wechat = started();
        assertEquals(url + "/h5/wxpay?order=" + Sanpay.payinfo.game_order, wechat.getDataString());
        // The second button's launch carries the base URL as Referer in the browser headers.
        assertEquals(url, wechat.getBundleExtra(Browser.EXTRA_HEADERS).getString("Referer"));
        // An unreadable status reply makes the completed-payment button report cancel.
        PayBackend.errorNext("/trade/status", 200, "busy");
        find("我已完成支付").performClick();
        await(() -> !events.isEmpty());
        PayBackend.markPaid(Sanpay.payinfo.game_order);
        // Once the order is paid, the same button reports success and closes the window.
        find("我已完成支付").performClick();
        await(() -> events.size() == 2);
        assertEquals(asList("cancel", paidEvent()), events);
        assertNull(find("微信支付"));
    }

    @Test
    public void appWindowSwitchesToQrcAndBackClosesBoth() throws Exception {
        purchase("app");
        await(() -> find("扫码支付") != null);
        View mobile = find("扫码支付").getRootView();
        // The mobile window stays open under the QR window, so its root is kept for the back key.
        find("扫码支付").performClick();
        await(this::qrShown);
        // Back on the mobile window closes both windows and reports a single cancel.
        mobile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(asList("cancel"), events);
        assertNull(tv());
        assertNull(find("微信支付"));
    }

    @Test
    public void wechatRetryReplyGoesToTheGameAndItsRetryPaysAgain() throws Exception {
        PayBackend.retryNextWx();
        purchase("app");
        await(() -> find("微信支付") != null);
        find("微信支付").performClick();
        await(() -> events.contains("retry"));
        // A retry reply opens no page, and the game gets the retry callback instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Retrying with the saved callback and the same order opens the pay page.
        Sanpay.retryOrder(retryCallBack, Sanpay.payinfo.game_order);
        assertEquals(url + "/h5/wxpay?order=" + Sanpay.payinfo.game_order, started().getDataString());
        // With baseUrl pointing where nothing listens, the retry request fails and retryFail is
        // called.
        Sanpay.baseUrl = closedUrl();
        Sanpay.retryOrder(new IRetryCallBack() {
            public void retrySuccess() { events.add("retrySuccess"); }
            public void retryFail() { events.add("retryFail"); }
        }, Sanpay.payinfo.game_order);
        await(() -> events.contains("retryFail"));
    }

    @Test
    public void failedDetectsToastAndRemoveTheCover() throws Exception {
        // failNext sends a failed reply whose message becomes the toast.
        PayBackend.failNext("/trade/detect", "商品已下架");
        assertToastAndNoCover("商品已下架");
        // A non-200 reply shows its body as the toast.
        PayBackend.errorNext("/trade/detect", 503, "server busy");
        assertToastAndNoCover("server busy");
        // An unreadable 200 reply and an empty accepts list both show the same fixed notice.
        PayBackend.errorNext("/trade/detect", 200, "busy");
        assertToastAndNoCover("充值暂时关闭，请留意官方提示");
        metaData.putString("accepts", "");
        assertToastAndNoCover("充值暂时关闭，请留意官方提示");
        // With no server to reach, the cover still goes away and no listener event fires.
        url = closedUrl();
        purchase("qrc");
        await(() -> count(RelativeLayout.class) == 0);
        assertTrue(events.isEmpty());
    }

    private void assertToastAndNoCover(String toast) throws InterruptedException {
        // Reset so that a toast from the previous run cannot satisfy the wait.
        ShadowToast.reset();
        purchase("qrc");
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(RelativeLayout.class));
        // Dismissed so the next purchase starts without a loading dialog.
        Sanpay.dismissLoading();
    }
}
