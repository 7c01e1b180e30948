/*
 * Covers the update check and the download and install of a newer APK. updateDialog tells the
 * update dialog apart from other dialogs by its desc_tv view. download opens that dialog for
 * version 2, taps update and waits for either an install intent or a toast, then returns the APK
 * file or null, so the success and failure tests share it. The last test checks the older config's
 * rules for turning WeChat on.
 */
package com.dorvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.dorvodex.data.AppConfig;
import com.dorvodex.util.PrefsStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check and the update download. */
public class UpdateTest extends AppTest {

    private Dialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other latest dialog counts as none, so assertNull holds when no update dialog was
        // opened.
        return dialog != null && dialog.findViewById(R.id.desc_tv) != null ? dialog : null;
    }

    @Test
    public void newerVersionOpensUpdateDialogWithDesc() throws Exception {
        startApp(update(2, "口令123"));
        // The update's second value ends up on the clipboard.
        assertEquals("口令123", clipboard());
        assertEquals("修复已知问题", text(updateDialog(), R.id.desc_tv));
    }

    @Test
    public void sameVersionMarksDoneAndReportsInstalledUpdateOnce() throws Exception {
        // Setting isUpdateInstall beforehand marks an update as just installed.
        PrefsStore.put(RuntimeEnvironment.getApplication(), "isUpdateInstall", true, 2);
        startApp(update(1, "first"));
        checkAgain(update(1, "second"));
        assertNull(updateDialog());
        // Two checks of the same version log the finished update only once, because the first
        // check clears isUpdateInstall.
        assertEquals(1, logged("onEvent|版本更新|更新完成"));
        assertFalse((boolean) PrefsStore.get(main, "isUpdateInstall", 2));
    }

    private File download() throws Exception {
        startApp(update(2, "c"));
        updateDialog().findViewById(R.id.update_btn).performClick();
        waitFor("installer", () -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        Intent install = shadowOf(main).getNextStartedActivity();
        if (install == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Handing over to the installer finishes the launcher and sets isUpdateInstall for the
        // next start.
        assertTrue(main.isFinishing());
        assertTrue((boolean) PrefsStore.get(main, "isUpdateInstall", 2));
        return new File(install.getData().getPath());
    }

    @Test
    public void updateDownloadsChannelApkAndInstallsIt() throws Exception {
        write("apk/qhb_3035.apk", new byte[100000]);
        write("apk/qhb_3031.apk", new byte[]{2});
        // With both files present, the 100000-byte length shows that qhb_3035 was fetched, not
        // qhb_3031.
        assertEquals(100000, download().length());
    }

    @Test
    public void missingChannelApkFallsBackTo3031() throws Exception {
        write("apk/qhb_3031.apk", new byte[]{3, 1});
        // Only qhb_3031 exists, and its two bytes come back unchanged.
        assertArrayEquals(new byte[]{3, 1}, Files.readAllBytes(download().toPath()));
    }

    @Test
    public void missingApksShowErrorAndRecordFailedVersion() throws Exception {
        assertNull(download());
        assertEquals("更新版本出错了！！！", ShadowToast.getTextOfLatestToast());
        // The failed version, 2, is recorded, and the launcher keeps running.
        assertEquals(2, (int) PrefsStore.get(main, "updateFailVersion", 0));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void oldConfigTakesWeixinListWithYesAndAppkeyRules() throws Exception {
        // The mcc001 qualifier selects the older config, which is checked before anything runs.
        assertFalse(AppConfig.getInstance(RuntimeEnvironment.getApplication()).useNewConfig());
        startApp(update(1, "a").put("isWX", true).put("weixin", "no|xyz"));
        // In this config, a weixin value starting with no keeps WeChat off, "yes" turns it on, and
        // a no-list that contains qhb also turns it on.
        assertFalse(AppConfig.getInstance(main).isWxEnabled());
        checkAgain(update(1, "b").put("weixin", "yes"));
        assertTrue(AppConfig.getInstance(main).isWxEnabled());
        checkAgain(update(1, "c").put("weixin", "no|xyz|qhb"));
        assertTrue(AppConfig.getInstance(main).isWxEnabled());
    }
}
