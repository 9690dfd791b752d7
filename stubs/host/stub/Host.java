/*
 * The start command's host. The device and the game engine are not part of this project; under
 * Robolectric this class does their part and no more. It launches LoadingActivity against the
 * update stand-in (-Dupdate.package=FILE -Dupdate.version=V, or no update) and prints what the
 * screen shows and where it went: the dialog's text, or the intent it started. Once the game's
 * activity (action dratavia.main) is started, it hosts the engine extensions as the engine does,
 * makes one purchase through SanPayExtension.pay against the pay stand-in (pivot from
 * -Dpay.pivot, default qrc), prints the pay window, closes it as a user would with 关闭, and
 * prints what reached the game's callback. Run it as the README says.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dratavia.PtSanguo.LoadingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.velritor.extension.DangBeiSDK;
import org.velritor.extension.Extension;
import org.velritor.extension.SanPayExtension;
import org.velritor.extension.TalkingData;
import org.velritor.extension.YouMengSDK;
import org.velritor.lime.HaxeObject;

import stub.pay.PayBackend;
import stub.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class Host {

    @Test
    public void run() throws Exception {
        // The device: 4 GiB free on the data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_100_000, 1_000_000);
        UpdateServer.start();
        String pkg = System.getProperty("update.package", "");
        if (pkg.isEmpty()) {
            UpdateServer.serveNothing();
        } else {
            UpdateServer.serve(new File(pkg), System.getProperty("update.version", "9.0"));
        }
        LoadingActivity launcher = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        for (int i = 0; i < 3000 && shadowOf(launcher).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("update server saw: " + UpdateServer.log());
        System.out.println("launcher screen: " + texts(shadowOf(launcher).getContentView()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            return;
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("started: " + started + ", local version " + LoadingActivity.getLocalVersion());
        if (started == null || !"dratavia.main".equals(started.getAction())) {
            return;
        }

        // The engine: its activity, the extensions it creates, the lifecycle it forwards.
        Activity game = Robolectric.buildActivity(Activity.class, started).setup().get();
        Extension.mainActivity = game;
        Extension.mainContext = game;
        List<Extension> extensions = Arrays.asList(new SanPayExtension(), new TalkingData(), new YouMengSDK(), new DangBeiSDK());
        for (Extension extension : extensions) {
            extension.onCreate(null);
            extension.onStart();
            extension.onResume();
        }
        TalkingData.initTalking();

        String baseUrl = PayBackend.start();
        HaxeObject callback = new HaxeObject();
        SanPayExtension.pay("1", "sign", "ptsanguo", "gem60", "role=1", baseUrl + "/notify", "60 钻石", 600, "game-1",
                System.getProperty("pay.pivot", "qrc"), "holder", "player", "1", baseUrl, callback, "");
        View window = null;
        for (int i = 0; i < 500 && callback.calls.isEmpty() && window == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
                if (find(view, "关闭") != null) {
                    window = view;
                }
            }
        }
        if (window != null) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("pay window: " + texts(window));
            find(window, "关闭").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("game callback got: " + callback.calls);
        for (Extension extension : extensions) {
            extension.onPause();
            extension.onStop();
            extension.onDestroy();
        }
    }

    /** The texts of the view tree, a shown image as [image]. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof ViewFlipper) {
            return texts(((ViewFlipper) view).getCurrentView());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.add("[image]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
