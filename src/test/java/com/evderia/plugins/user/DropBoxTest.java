/*
 * Runs the DropBox plugin against a local DropboxStandIn server that serves a temporary folder and
 * accepts one token. setUp builds a Docs folder holding the 5-byte a.txt, starts the server,
 * points the dropbox API and content URL properties at it, then begins the plugin and sets the
 * token; tearDown stops the server after each test. Tests read synchronous returns, asynchronous
 * answers through awaitResponse, named host callbacks for transfers, and getError text after
 * failures.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import host.standin.BehindCheck;
import host.standin.DropboxStandIn;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class DropBoxTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DropboxStandIn dropbox;
    private File root;
    private HostActivity host;
    private DropBox plugin;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("dropbox");
        new File(root, "Docs").mkdir();
        Files.write(new File(root, "Docs/a.txt").toPath(), "hello".getBytes());
        // The server gets the same token that setUp then hands to the plugin.
        dropbox = new DropboxStandIn(root, "secret-token");
        String url = dropbox.start();
        // Both URL properties are set before the plugin begins.
        System.setProperty("dropbox.api.url", url);
        System.setProperty("dropbox.content.url", url);
        host = BehindCheck.host();
        plugin = BehindCheck.begin(new DropBox(), host, "/data/data/host.standin/app_Plugins/dropbox");
        plugin.CallPlugin(cmd("SetAccessToken", "secret-token"));
    }

    @After
    public void tearDown() {
        dropbox.stop();
    }

    @Test
    public void listsFoldersSyncAndAsyncAndGivesMetadata() throws Exception {
        // JSON escapes the slash, so the expected text holds "\/Docs".
        assertTrue(plugin.CallPlugin(cmd("GetFileList", "/")).contains("\"path_display\":\"\\/Docs\""));
        assertTrue(plugin.CallPlugin(cmd("GetFileList", "/Docs")).contains("\"name\":\"a.txt\""));

        // The async call returns null at once and its answer arrives through awaitResponse;
        // "/docs" in lower case must still list a.txt.
        assertNull(plugin.CallPlugin(cmd("GetFileListAsync", "/docs")));
        assertTrue(BehindCheck.awaitResponse(plugin).contains("\"name\":\"a.txt\""));

        String meta = plugin.CallPlugin(cmd("GetMetaData", "/Docs/a.txt"));
        assertTrue(meta.contains("\"size\":5"));
        assertTrue(meta.contains("\".tag\":\"file\""));
    }

    @Test
    public void listingAMissingFolderGivesNullAndTellsWhy() throws Exception {
        assertNull(plugin.CallPlugin(cmd("GetFileList", "/nowhere")));
        // A missing folder returns null and leaves the HTTP 409 status in the error.
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("409"));

        plugin.CallPlugin(cmd("GetFileListAsync", "/nowhere"));
        // An async failure answers with text starting "Failed:" and leaves the same error behind.
        assertTrue(BehindCheck.awaitResponse(plugin).startsWith("Failed:"));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("409"));
    }

    @Test
    public void makesMovesAndDeletesFolders() {
        assertEquals("true", plugin.CallPlugin(cmd("MakeFolder", "/New")));
        assertTrue(new File(root, "New").isDirectory());
        // Making a folder that already exists returns null, as does deleting one already gone.
        assertNull(plugin.CallPlugin(cmd("MakeFolder", "/New")));

        assertEquals("true", plugin.CallPlugin(cmd("Move", "/New", "/Docs/Moved")));
        assertTrue(new File(root, "Docs/Moved").isDirectory());
        assertFalse(new File(root, "New").exists());

        assertEquals("true", plugin.CallPlugin(cmd("Delete", "/Docs/Moved")));
        assertFalse(new File(root, "Docs/Moved").exists());
        assertNull(plugin.CallPlugin(cmd("Delete", "/Docs/Moved")));
    }

    @Test
    public void changesThatCannotBeSentFail() {
        // a token pasted with its line break cannot go into a header
        plugin.CallPlugin(cmd("SetAccessToken", "secret-token\n"));
        // Every change fails with null, and the Docs folder is still in place afterwards.
        assertNull(plugin.CallPlugin(cmd("MakeFolder", "/New")));
        assertNull(plugin.CallPlugin(cmd("Move", "/Docs", "/Moved")));
        assertNull(plugin.CallPlugin(cmd("Delete", "/Docs")));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("IllegalArgumentException"));
        assertTrue(new File(root, "Docs").isDirectory());
    }

    @Test
    public void twoTransfersAtOnceEachAnswerTheirOwnCallback() throws Exception {
        File back = new File(temp.getRoot(), "back.txt");
        // Both downloads write the same file but name different callbacks, and each callback must
        // receive its own p1.
        plugin.CallPlugin(cmd("DownloadFile", "/Docs/a.txt", back.getPath(), "first", "1"));
        plugin.CallPlugin(cmd("DownloadFile", "/Docs/a.txt", back.getPath(), "second", "2"));
        assertEquals("1", host.awaitCallback("first").getString("p1"));
        assertEquals("2", host.awaitCallback("second").getString("p1"));
    }

    @Test
    public void uploadsAndDownloadsWithCallbacks() throws Exception {
        byte[] data = new byte[10000];
        // The cast wraps, so the 10000 bytes run through every byte value many times.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File local = temp.newFile("up.bin");
        Files.write(local.toPath(), data);

        // Arguments after the callback name come back as its p1 and p2.
        plugin.CallPlugin(cmd("UploadFile", "/Docs/Up.bin", local.getPath(), "uploaded", "x", "y"));
        Bundle done = host.awaitCallback("uploaded");
        assertEquals("x", done.getString("p1"));
        assertEquals("y", done.getString("p2"));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "Docs/Up.bin").toPath()));

        File back = new File(temp.getRoot(), "back.bin");
        plugin.CallPlugin(cmd("DownloadFile", "/Docs/Up.bin", back.getPath(), "downloaded", "1", "2"));
        assertEquals("2", host.awaitCallback("downloaded").getString("p2"));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void clearedTokenIsNoLongerSent() {
        plugin.CallPlugin(cmd("ClearAccessToken"));
        assertNull(plugin.CallPlugin(cmd("GetFileList", "/")));
        // Once the token is cleared the listing fails with null and a 401 status.
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("401"));
    }

    @Test
    public void webViewInterfaceCallsBackWithTheTokenAndTellsItsPages() throws Exception {
        WebView web = new WebView(host);
        plugin.CallPlugin(cmd("SetAuthCallback", "onToken"));
        plugin.CallPlugin(cmd("SetJSinterface"), web);
        // The plugin registers its object as "ICGinterface"; its method is reached by reflection,
        // and the token passed to it must reach the callback named by SetAuthCallback as p1.
        Object js = shadowOf(web).getJavascriptInterface("ICGinterface");
        Method setToken = js.getClass().getMethod("setDropBoxToken", String.class);
        setToken.invoke(js, "new-token");
        assertEquals("new-token", host.awaitCallback("onToken").getString("p1"));

        // the page history that browsing would leave
        shadowOf(web).pushEntryToHistory("https://www.example.test/first");
        shadowOf(web).pushEntryToHistory("https://www.example.test/second");
        web.loadUrl("https://www.example.test/second");
        assertEquals("https://www.example.test/second", plugin.CallPlugin(cmd("GetUrl"), web));
        // GetPreviousUrl answers with the history entry before the current one.
        assertEquals("https://www.example.test/first", plugin.CallPlugin(cmd("GetPreviousUrl"), web));
    }

    @Test
    public void versionAndPluginFolder() {
        assertEquals("1.5", plugin.CallPlugin(cmd("GetVersion")));
        assertEquals("/data/data/host.standin/app_Plugins/dropbox", plugin.CallPlugin(cmd("getPlgDir")));
    }
}
