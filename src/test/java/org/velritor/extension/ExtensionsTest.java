/*
 * Exercises the game-facing extension classes on a Robolectric activity. It covers the HTTP get
 * and post threads against a local server that echoes each request, the proxy channel, the SanPay
 * and DangBei pay paths, the analytics wrappers, and a few device and sample calls. Callbacks go
 * to a HaxeObject whose calls list holds one list per call, method name first and then the
 * arguments, so results are compared as lists. host sets the extension's static activity and
 * context before each test, and stop shuts the server and clears the paid flag and the proxy
 * property.
 */
package org.velritor.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.dratavia.PTDeviceUtils;
import com.galrevex.paysdk.TestUnityCall;
import com.galrevex.paysdk.utils.DeviceTypeUtil;
import com.sun.net.httpserver.HttpServer;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.xgr.easypay.EasyPay;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.velritor.lime.HaxeObject;

import stub.pay.PayBackend;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
	private Activity game;
	private HttpServer server;
	private String base;

	@Before
	public void host() throws Exception {
		// The extension classes get this activity and context through the static fields set below.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Extension.mainActivity = game;
		Extension.mainContext = game;
		// /code/N answers N; the body tells what reached the server: method, host, auth, form.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// getHost is null for a plain request, whose URI is only a path, and is set when a
			// proxy request carries the full URL.
			String body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getHost() + " "
					+ exchange.getRequestHeaders().getFirst("authorization") + " " + form;
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			String[] path = exchange.getRequestURI().getPath().split("/");
			// The last path part is the status, so /code/408 answers 408 with the same echo body.
			exchange.sendResponseHeaders(Integer.parseInt(path[path.length - 1]), bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Ends in /code/, so base + "200" asks for status 200.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/code/";
	}

	@After
	public void stop() {
		server.stop(0);
		DangBeiPayActivity.setPaid(false);
		// Cleared so the proxy port does not carry into later tests.
		System.clearProperty("proxysdk.port");
	}

	private List<Object> run(Thread request, HaxeObject handler) throws Exception {
		request.start();
		// Waits up to 10 seconds and then reads the first call the handler received.
		request.join(10000);
		return handler.calls.get(0);
	}

	private List<Object> get(String url) throws Exception {
		HaxeObject handler = new HaxeObject();
		return run(new HttpRequestThread(url, handler), handler);
	}

	private List<Object> post(String url, String data, String token) throws Exception {
		HaxeObject handler = new HaxeObject();
		return run(new HttpPostRequestThread(url, handler, data, token), handler);
	}

	@Test
	public void httpGetReportsBodyOrStatus() throws Exception {
		// GET null null with a trailing space means no host in the URI, no authorization header
		// and an empty body.
		assertEquals(Arrays.asList("resultSuccess", "GET null null ", 200), get(base + "200"));
		// Failure statuses come back with fixed messages instead of the body: 408 gives timeout
		// and 500 gives unkonw.
		assertEquals(Arrays.asList("resultFailure", "timeout", 408), get(base + "408"));
		assertEquals(Arrays.asList("resultFailure", "unkonw", 500), get(base + "500"));
		server.stop(0);
		// With the server stopped, the connection fails and is reported as net error with code 0.
		assertEquals(Arrays.asList("resultFailure", "net error", 0), get(base + "200"));
	}

	@Test
	public void httpPostSendsFormAndToken() throws Exception {
		// The form is URL-encoded as UTF-8, so 张 becomes %E5%BC%A0, and the token is sent as
		// Bearer t0k.
		assertEquals(Arrays.asList("resultSuccess", "POST null Bearer t0k uid=7&name=%E5%BC%A0", 200),
				post(base + "200", "uid=7&name=张", "t0k"));
		// An empty or null token sends no authorization header, and unlike get, a failing post
		// returns the echoed body.
		assertEquals(Arrays.asList("resultFailure", "POST null null lv=3", 408), post(base + "408", "lv=3", ""));
		assertEquals(Arrays.asList("resultFailure", "POST null null lv=3", 503), post(base + "503", "lv=3", null));
		// Only the first = splits key from value, so b=c is encoded as b%3Dc, and flag with no =
		// is sent as flag=.
		assertEquals(Arrays.asList("resultSuccess", "POST null null a=b%3Dc&empty=&flag=", 200),
				post(base + "200", "a=b=c&empty=&flag", ""));
	}

	@Test
	public void unicomproxyChannelGoesThroughTheProxy() throws Exception {
		// Spaces around the channel name are accepted.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
				.applicationInfo.metaData.putString("channel", " UnicomProxy ");
		// Points the proxy at the local server, which then receives requests for game.example with
		// their full URL.
		System.setProperty("proxysdk.port", String.valueOf(server.getAddress().getPort()));
		assertEquals(Arrays.asList("resultSuccess", "GET game.example null ", 200), get("http://game.example/code/200"));
		assertEquals(Arrays.asList("resultSuccess", "POST game.example null a=b", 200),
				post("http://game.example/code/200", "a=b", ""));
	}

	private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 400 passes of 20 ms, about 8 seconds, idling the main looper each time.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private View button(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Gathers matches across all windows, and the first one found is returned.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void sanPayReachesTheGameAndItsRetryPaysAgain() throws Exception {
		String url = PayBackend.start();
		// The next pay reply asks for a retry, which reaches the callback as retry with the order
		// id.
		PayBackend.retryNextWx();
		HaxeObject callback = new HaxeObject();
		SanPayExtension.pay("1", "sig", "ch", "gem60", "x", url + "/notify", "60钻", 600, "g1", "app", "h", "p", "1", url,
				callback, "");
		await(() -> button("微信支付") != null);
		button("微信支付").performClick();
		await(() -> callback.calls.size() == 1);
		EasyPay.answerSuccess();
		// The order id is the second element of the retry call.
		String order = (String) callback.calls.get(0).get(1);
		// Retrying that order ends in success for gem60, and the pay window closes.
		SanPayExtension.retrySuccess(order);
		await(() -> callback.calls.size() == 2);
		assertEquals(Arrays.asList(Arrays.asList("retry", order), Arrays.asList("success", "gem60", order)), callback.calls);
		assertNull(button("微信支付"));
	}

	@Test
	public void dangBeiPayReportsUnpaidThenPaid() {
		DangBeiSDK extension = new DangBeiSDK();
		HaxeObject callback = new HaxeObject();
		for (boolean paid : new boolean[] { false, true }) {
			DangBeiPayActivity.setPaid(paid);
			DangBeiSDK.dangBeiPay("pid-1", "order-" + paid, callback);
			// The intent the extension sent for a result starts the pay activity, which returns
			// the order as extra.
			Intent sent = shadowOf(game).getNextStartedActivityForResult().intent;
			ShadowActivity pay = shadowOf(Robolectric.buildActivity(DangBeiPayActivity.class, sent).setup().get());
			assertEquals("order-" + paid, pay.getResultIntent().getStringExtra("extra"));
			// Passing the result back shows the toast and makes a payResult call with the paid
			// flag.
			extension.onActivityResult(0, pay.getResultCode(), pay.getResultIntent());
			assertEquals(paid ? "付费成功" : "付费失败", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList(Arrays.asList("payResult", false), Arrays.asList("payResult", true)), callback.calls);
	}

	@Test
	public void analyticsRecordWhatTheGameReports() {
		TalkingData.initTalking();
		// initTalking turns on logging and uncaught exception reports and initializes the agent.
		assertTrue(TCAgent.LOG_ON && TCAgent.initialized && TCAgent.reportUncaughtExceptions);

		UMGameAgent.events.clear();
		YouMengSDK youMeng = new YouMengSDK();
		youMeng.onCreate(null);
		youMeng.onResume();
		// Text amounts are parsed as numbers: 2.5 stays 2.5, while 10 and 30 are recorded as 10.0
		// and 30.0.
		YouMengSDK.UMGameAgent_use("potion", 2, "2.5");
		YouMengSDK.UMGameAgent_bonus("gem", 3, "10", 1);
		YouMengSDK.UMGameAgent_buy("sword", 1, 30);
		YouMengSDK.startLevel("1-1");
		youMeng.onPause();
		// onDestroy is recorded as onKillProcess.
		youMeng.onDestroy();
		assertEquals(MobclickAgent.EScenarioType.E_UM_GAME, MobclickAgent.scenarioType);
		assertEquals(Arrays.asList("init[]", "onResume[]", "use[potion, 2, 2.5]", "bonus[gem, 3, 10.0, 1]",
				"buy[sword, 1, 30.0]", "startLevel[1-1]", "onPause[]", "onKillProcess[]"), UMGameAgent.events);
		// An amount that is not a number throws NumberFormatException to the caller.
		assertThrows(NumberFormatException.class, () -> YouMengSDK.UMGameAgent_use("potion", 1, "free"));
	}

	@Test
	public void deviceAndSampleCalls() {
		// The serial is either unknown or an even number of lowercase hex digits.
		assertTrue(PTDeviceUtils.getSerial().matches("unknown|([0-9a-f]{2})+"));
		String model = PTDeviceUtils.getModel();
		// The model is either unknown or ends with @ followed by Build.MODEL.
		assertTrue(model, model.equals("unknown") || model.endsWith("@" + Build.MODEL));

		ShadowBuild.setModel("Sky-Worth 8S");
		// With this model set, the device is taken as a TV.
		assertTrue(DeviceTypeUtil.isAndroidTV(game));

		new TestUnityCall().TestUnityCallMethod(5);
		// The call logs its argument under the Unity tag.
		assertEquals("========TestUnityCallMethod 5", ShadowLog.getLogsForTag("Unity").get(0).msg);

		// With these inputs, the four sample methods add up to 300.
		assertEquals(300, DangBeiSDK.sampleMethod(3) + TalkingData.sampleMethod(0) + YouMengSDK.sampleMethod(0)
				+ SanPayExtension.sampleMethod(0));
	}
}
