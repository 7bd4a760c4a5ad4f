/*
 * Tests the IcodeTerminal plugin's WebView terminal. setUp creates a TerminalView for session "t1"
 * with a home directory, init command and page HTML. It then takes the view's "ICGinternal"
 * JavaScript interface and sets the service id. Calls the page makes on that interface reach the
 * host's sessions map. Output the host broadcasts returns to the page as OnTermAppend script,
 * through the receiver registered in setUp. web idles the main looper so posted WebView work has
 * run before it is checked.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostTestRunner.class)
public class IcodeTerminalTest {
    private HostActivity host;
    private IcodeTerminal plugin;
    private TerminalView view;
    private TerminalView.TerminalInternal internal;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        plugin = BehindCheck.begin(new IcodeTerminal(), host, host.getDir("Plugins", 0) + "/icodeterminal");
        // Init's last step after its check: the receiver of the service's output
        Field receiver = IcodeTerminal.class.getDeclaredField("m_appReceiver");
        // The field cannot be read directly, so access checks are turned off before it is read.
        receiver.setAccessible(true);
        host.registerReceiver((BroadcastReceiver) receiver.get(plugin), new IntentFilter("Icode-Go_TERMINAL"));

        // The null slots are the command name, p1 and p2. type then names the object to create,
        // and p1 and p2 are replaced by the float width and height, 300 by 200. p3 to p6 carry the
        // home directory, init command, session id and page HTML.
        Bundle b = cmd(null, null, null, "/home/user", "ls", "t1", "<html><body>term</body></html>");
        b.putString("type", "CreateTerminalView");
        b.putFloat("p1", 300);
        b.putFloat("p2", 200);
        view = (TerminalView) plugin.CreateObject(b);
        internal = (TerminalView.TerminalInternal) shadowOf(view).getJavascriptInterface("ICGinternal");
        plugin.CallPlugin(cmd("SetServiceID", "terminal-service"));
    }

    private ShadowWebView web() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view);
    }

    @Test
    public void pageLoadsAndItsInitStartsAndSizesTheSession() {
        assertEquals(300, view.getLayoutParams().width);
        assertEquals("<html><body>term</body></html>", web().getLastLoadDataWithBaseURL().data);
        assertNotNull(internal);

        // Reporting 80 columns by 24 rows makes the host open session "t1" with the service id
        // from setUp and the home and init values from the create bundle.
        internal.termInitialized(80, 24);
        HostActivity.TerminalSession session = host.sessions.get("t1");
        assertEquals("terminal-service", session.service);
        assertEquals("/home/user", session.home);
        assertEquals("ls", session.init);
        assertEquals(80, session.cols);
        assertEquals(24, session.rows);
    }

    @Test
    public void typingReachesTheServiceAndItsOutputComesBackToThePage() {
        internal.writeToTermSession("pwd\n");
        assertEquals("pwd\n", host.sessions.get("t1").input.toString());
        // The typed text becomes the session's input. The echoed output comes back as a JavaScript
        // string literal, with the newline escaped as \n.
        assertEquals("OnTermAppend(\"pwd\\n\");", web().getLastEvaluatedJavascript());
    }

    @Test
    public void writeToSessionSendsTheTextAsBytes() {
        // The non-ASCII character must survive the conversion to bytes, so the session input
        // decodes to the same string.
        plugin.CallPlugin(cmd("WriteToSession", "t1", "héllo"));
        assertEquals("héllo", host.sessions.get("t1").input.toString());
    }

    @Test
    public void executeRunsScriptInTheView() {
        plugin.CallPlugin(cmd("Execute", "term.clear();"), view);
        assertEquals("term.clear();", web().getLastEvaluatedJavascript());
    }

    @Test
    public void promptWithHashIsAnsweredByTheHost() throws Exception {
        File file = new File(host.getCacheDir(), "prompt.txt");
        Files.write(file.toPath(), "from the host".getBytes());
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        // A prompt whose message is "#" is handled as a host command rather than shown. The
        // default value carries the command, with form feeds separating its arguments, and the
        // file's contents come back as the prompt's answer. The true return value tells the
        // WebView the prompt was handled.
        assertTrue(client.onJsPrompt(view, null, "#", "App.ReadFile(\f" + file.getPath() + "\fnull", result));
        assertEquals("from the host", answer[0]);
    }

    @Test
    public void utilityPromptDismissedWithBackCancelsTheResult() {
        JsPromptResult result = new JsPromptResult(r -> { });
        // Any other message opens a dialog; cancelling it, as the Back key does, must cancel the
        // JsPromptResult too.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, null, "cols", "80", result);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void utilityPromptShowsOnAnAlertLayoutWithoutTitleDivider() {
        // Sets a Material theme so the dialog is built with that theme's alert layout; the test
        // requires only that it shows.
        host.setTheme(android.R.style.Theme_Material);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, null, "cols", "80", result);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void destroyTerminalRemovesAndDestroysTheView() {
        // Destroying a terminal both destroys its WebView and removes it from mTermViews.
        plugin.CallPlugin(cmd("DestroyTerminal", "t1"));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(plugin.mTermViews.isEmpty());
    }
}
