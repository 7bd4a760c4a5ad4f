/*
 * Runs the IcodeTools plugin's commands through the host. They cover shell execution with a
 * callback or a direct result, searching a file for lines, app version lookup, list and view
 * adjustments, choosing an account through an activity result, and pinning a shortcut. Commands
 * that finish later report through host.awaitCallback with their values in p1 onward. Synchronous
 * ones return strings, and a failing command leaves its exception text for getError.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

@RunWith(HostTestRunner.class)
public class IcodeToolsTest {
    private HostActivity host;
    private IcodeTools plugin;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        plugin = BehindCheck.begin(new IcodeTools(), host, host.getDir("Plugins", 0) + "/icodetools");
    }

    @Test
    public void shellCommandsRunAndReportTheirOutput() throws Exception {
        // The command's output, including echo's trailing newline, goes to the callback as p1;
        // runInShellResult returns the output directly instead.
        plugin.CallPlugin(cmd("runInShell", "echo hello", "onShell"));
        assertEquals("hello\n", host.awaitCallback("onShell").getString("p1"));
        assertEquals("abc", plugin.CallPlugin(cmd("runInShellResult", "printf abc")));

        File file = new File(host.getCacheDir(), "script.txt");
        // The text is written to the file before the command runs, so cat prints what was just
        // saved.
        plugin.CallPlugin(cmd("saveFileThenShell", "cat " + file.getPath(), "onSaved", file.getPath(), "saved text"));
        assertEquals("saved text", host.awaitCallback("onSaved").getString("p1"));
    }

    @Test
    public void aFailingCommandLeavesItsError() {
        // Without the command argument, the call returns null and the stored error names a
        // NullPointerException.
        assertEquals(null, plugin.CallPlugin(cmd("runInShellResult")));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("NullPointerException"));
    }

    @Test
    public void findInFileListsMatchingLines() throws Exception {
        File file = new File(host.getCacheDir(), "find.txt");
        Files.write(file.toPath(), "one Needle\ntwo\nthree needle\n".getBytes());
        Bundle b = cmd("FindInFile", file.getPath(), "needle");
        b.putFloat("p3", 7);
        b.putString("p4", "m");
        b.putBoolean("p5", true);
        String one = Base64.encodeToString("one Needle".getBytes(), Base64.NO_WRAP);
        String three = Base64.encodeToString("three needle".getBytes(), Base64.NO_WRAP);
        assertEquals("7~1~m~" + one + "*7~3~m~" + three, plugin.CallPlugin(b));

        b.putBoolean("p5", false);
        assertEquals("7~3~m~" + three, plugin.CallPlugin(b));
        b.putString("p2", "absent");
        // With no matching line, the result is the empty string.
        assertEquals("", plugin.CallPlugin(b));
    }

    @Test
    public void appVersion() {
        // The answer is versionName:versionCode; an unknown package gives an empty name and code
        // 0.
        assertEquals("1.0:1", plugin.CallPlugin(cmd("GetAppVersion", host.getPackageName())));
        assertEquals(":0", plugin.CallPlugin(cmd("GetAppVersion", "no.such.app")));
    }

    @Test
    public void listViewFadeOffAndUpdateView() {
        ListView list = new ListView(host);
        // Turns scrollbar fading off while keeping the vertical scrollbar, with a 50000 ms fade
        // duration.
        plugin.CallPlugin(cmd("ListViewSetFadeOff"), list);
        assertFalse(list.isScrollbarFadingEnabled());
        assertTrue(list.isVerticalScrollBarEnabled());
        assertEquals(50000, list.getScrollBarFadeDuration());

        TextView view = new TextView(host);
        // Laying out and then calling requestLayout leaves a layout pending, which UpdateView must
        // clear.
        view.layout(0, 0, 10, 10);
        view.requestLayout();
        assertEquals("true", plugin.CallPlugin(cmd("UpdateView"), view));
        assertFalse(view.isLayoutRequested());
    }

    @Test
    public void chosenAccountComesBackWithTheExtras() throws Exception {
        plugin.CallPlugin(cmd("ChooseAccount", "onAccount", "a", "b", "c", "d"));
        // ChooseAccount starts an activity for result with request code 101. The chosen account
        // name comes back as p1, and the extra arguments follow, so the fourth, "d", lands in p5.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);

        Intent result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.test");
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, result);
        Bundle b = host.awaitCallback("onAccount");
        assertEquals("someone@example.test", b.getString("p1"));
        assertEquals("d", b.getString("p5"));
    }

    @Test
    public void terminalShortcutIsPinnedWithTheIcon() throws Exception {
        File icon = new File(host.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // Writes a 48-pixel PNG so the pinned shortcut's icon width can be compared with it.
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("true", plugin.CallPlugin(cmd("CreateTerminalShortcut", icon.getPath())));
        ShortcutInfo shortcut = host.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("terminal-shortcut", shortcut.getId());
        assertEquals("Icode-Terminal", shortcut.getShortLabel());
        assertEquals("com.evderia.icgterm.OPEN_NEW_WINDOW", shortcut.getIntent().getAction());
        assertEquals(48, shortcut.getIcon().getBitmap().getWidth());
    }
}
