/*
 * Base class for end-to-end tests. A StubServer serves the files under the stub.www directory, and
 * each test resets the server and the stub Billing. Helpers publish update JSON, pump the main
 * looper until a condition holds, and find dialogs, log lines and started activities. startApp and
 * checkAgain treat the JSON's command appearing on the clipboard as the sign that the update check
 * has finished.
 */
package com.dorvodex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.billing.Billing;
import com.dorvodex.util.UpdateChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Runs the app from its launcher activity against the stand-in server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Root folder that the stub server serves and the helpers write into, taken from the stub.www
     * system property.
     */
    static final File WWW = new File(System.getProperty("stub.www"));
    static StubServer server;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        // The server is started once and reused across tests until the class ends; reset runs
        // before every test so one test's server state does not reach the next.
        if (server == null) {
            server = new StubServer(WWW);
            server.start();
        }
        server.reset();
        // The Billing stub answers "not paid" unless a test says otherwise.
        Billing.answerPaid(false);
        // Removes APKs that an earlier test may have written into the served folder.
        for (String apk : new String[]{"qhb_3035.apk", "qhb_3031.apk"}) {
            new File(WWW, "apk/" + apk).delete();
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** An update JSON with every key that VersionInfo reads. */
    static JSONObject update(int versionCode, String command) throws Exception {
        // Integer and decimal discounts are mixed, and only union is switched off, so tests can
        // tell the pay options apart.
        return new JSONObject().put("versionCode", versionCode).put("versionName", "1." + versionCode)
                .put("desc", "修复已知问题").put("url", "http://update-a.example/apk/")
                .put("shareUrl", "http://update-a.example/share").put("qqkf1", "1001|1002").put("qqkf2", "2001")
                .put("wxkf", "kf").put("group", "3001").put("email", "kf@update-a.example").put("phone", "400")
                .put("isWX", true).put("isAlipay", true).put("isQQ", true).put("isUnion", false)
                .put("wxDiscount", 8).put("alipayDiscount", 10).put("qqDiscount", 9.5).put("unionDiscount", 0)
                .put("command", command);
    }

    static void write(String path, byte[] data) throws Exception {
        File file = new File(WWW, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static void publish(JSONObject json) throws Exception {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        // Both update paths get identical bytes, so the check sees the same JSON whichever path it
        // fetches.
        write("open/qhb.update3.json", data);
        write("gg/qhb/json/qhb.update.json", data);
    }

    /** Runs the UI thread, with its clock, until the condition holds or 10 s have passed. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds. Each round sleeps 10 ms of real time so worker threads can progress,
        // then advances the main looper clock by 100 ms to run posted and delayed tasks. The
        // condition is checked once more afterwards so a failure names what never happened.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** Starts the launcher activity and waits until its update check has read this JSON. */
    void startApp(JSONObject json) throws Exception {
        publish(json);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each JSON must carry a command different from the clipboard's current text, or this wait
        // returns before the check has run.
        waitFor("update check", () -> json.optString("command").equals(clipboard()));
    }

    /** Runs one more update check from the running app with this JSON. */
    void checkAgain(JSONObject json) throws Exception {
        publish(json);
        UpdateChecker.start(main);
        waitFor("update check", () -> json.optString("command").equals(clipboard()));
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first, so the most recently shown dialog of the type wins; the result is
        // null if there is none.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** How often the analytics stand-in logged this entry; "*" stands for an order number. */
    static long logged(String entry) {
        // Pattern.quote wraps the entry in \Q...\E, and each * becomes \E\d+\Q: that ends the
        // literal part, matches one or more digits and resumes the literal. So "pay * ok" matches
        // "pay 42 ok".
        String regex = Pattern.quote(entry).replace("*", "\\E\\d+\\Q");
        return ShadowLog.getLogsForTag("Analytics").stream().filter(item -> item.msg.matches(regex)).count();
    }

    /** The activity that the app asked to start, of this class, running. */
    static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> type) throws Exception {
        // Waits without consuming the intent, then takes it, checks its target class and builds
        // that activity from it.
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
