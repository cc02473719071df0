/*
 * Drives the main screen the way a user meets it, through Host: launches, link taps, privacy
 * answers, menu items, dialog buttons pressed by label, and the back key. Each test then checks
 * what Host records (opened activities and apps, toasts, screen text) along with shared
 * preferences and Robolectric shadows of the activity. Tests that relaunch call host.quit between
 * launches and rely on preferences lasting across those launches within the test. The @After
 * method quits whatever launch is left.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Privacy, menu, multi-thread switch, brand dialogs, back key and error log, as the user meets them on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @After
    public void quit() {
        host.quit();
    }

    @Test
    public void privacyRefusalFinishesAndANewVersionAsksAgain() {
        host.launch(false);
        // Links 0 and 1 open the terms page and then the privacy page. host.back returns from the
        // page before the user refuses.
        host.link(0);
        host.link(1);
        assertEquals(Arrays.asList("opened TermsActivity showing file:///android_asset/terms.html",
                "opened PrivacyPolicyActivity showing file:///android_asset/privacy_policy.html"), host.opened());
        host.back();
        host.privacy(false);
        assertTrue(host.activity.isFinishing());
        // The default passed here is true, so reading false proves that the refusal was stored.
        assertEquals(false, Prefs.getValue(host.app, "sp_privacy", true));
        host.quit();

        host.launch(false);
        host.privacy(true);
        host.quit();
        // Resetting the stored version code makes the next launch see a changed version, and the
        // dialog comes back even though consent was given.
        Prefs.putValue(host.app, "sp_version_code", 0L);
        host.launch(false);
        assertTrue("asked again after a version change", host.showingDialog() instanceof PrivacyTipsDialog);
    }

    @Test
    public void menuShowsAboutAndThePrivacyPolicy() {
        host.launch(false);
        host.privacy(true);
        host.menu(R.id.about);
        assertTrue(host.screen().contains("alertTitle: \"About\""));
        host.back();
        host.menu(R.id.privacy);
        assertTrue(host.screen().contains("web page: file:///android_asset/privacy_policy.html"));
    }

    @Test
    public void multiThreadChoiceIsStoredExplainedAndCapsHuawei() {
        host.phone("HUAWEI", "ELS-AN00", "HUAWEI");
        // The multi-thread preference is written before the session starts so the app reads "open"
        // when it starts.
        host.app.getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE).edit().putString("switch", "open").commit();
        Adapter adapter = new Adapter(1896);
        host.startSession(adapter);
        host.click(R.id.show_multi);
        assertTrue(host.screen().contains("alertTitle: \"Multi-thread\""));
        host.back();
        host.capture(true);
        adapter.plug(4);
        host.settle(5000);
        // With multi-thread on and this brand, status 4 gets 1280x720. HotPlugTest shows the same
        // brand at 1920x1080 without it.
        assertArrayEquals(new int[] {1280, 720, 60, 32}, adapter.modeSet.get(4));
        // Toggling the switch stores "close" and asks for a re-plug instead of changing the
        // running session.
        host.click(R.id.multi_switch);
        assertEquals("close", host.app.getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE).getString("switch", null));
        assertTrue(host.newToasts().contains("Plug the adapter in again to apply the change"));
    }

    @Test
    public void huaweiBackgroundDialogIsRememberedAndOpensStartupSettings() {
        host.phone("HUAWEI", "ELS-AN00", "HUAWEI");
        host.startSession(new Adapter(1896));
        host.capture(true);
        // "Don't show again" stores "no" under background_pop, and BrandUtils.isPopupDisabled
        // accepts exactly that value.
        host.press("Don't show again");
        host.press("Settings");
        assertTrue(host.opened().contains(
                "opened another app: com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"));
        assertEquals("no", host.app.getSharedPreferences("background_pop", Context.MODE_PRIVATE).getString("pop", null));
        assertTrue(BrandUtils.isPopupDisabled(host.app));
    }

    @Test
    public void huaweiWithoutStartupSettingsOpensNothing() {
        host.phone("HUAWEI", "ELS-AN00", "HUAWEI");
        host.startSession(new Adapter(1896));
        host.capture(true);
        // With checkActivities on, Robolectric throws when no activity matches an intent. Pressing
        // Settings must survive the missing startup-manager screen: nothing opens and the app does
        // not exit.
        shadowOf(host.app).checkActivities(true);
        host.press("Settings");
        assertTrue(host.opened().stream().noneMatch(line -> line.startsWith("opened another app")));
        assertFalse(host.exited());
    }

    @Test
    public void oppoAsksForOtgAndTwoBackPresses() {
        host.phone("OPPO", "PCAM00", "OPPO");
        host.launch(false);
        host.privacy(true);
        // For this brand the details view is visible, and its Settings button opens the system
        // settings.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.details).getVisibility());
        host.click(R.id.details);
        host.press("Settings");
        assertTrue(host.opened().contains("opened another app: com.android.settings/.Settings"));
        // On this brand the first back press only toasts, and the second moves the task to the
        // back.
        host.back();
        assertTrue(host.newToasts().contains("Press another time to exit"));
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        host.back();
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void backKeyMovesTheTaskToTheBack() {
        host.launch(false);
        host.privacy(true);
        // On a default phone a single back press moves the task to the back without finishing the
        // activity.
        host.back();
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void errorLinesOfTheAppReachItsLogFile() throws Exception {
        host.launch(false);
        // The settle gives the log writer time to write the file before it is listed.
        host.settle(1500);
        File[] logs = host.errorLogs();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("SMI-\\d{8}-\\d{6}\\.log"));
        String pid = String.valueOf(android.os.Process.myPid());
        // The line must carry the process id between spaces and end with the MainActivity error
        // tag and message.
        assertTrue(Files.readAllLines(logs[0].toPath()).stream()
                .anyMatch(line -> line.contains(" " + pid + " ") && line.endsWith("E MainActivity: onCreate!")));
    }
}
