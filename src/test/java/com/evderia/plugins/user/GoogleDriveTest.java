/*
 * Runs the GoogleDrive plugin end to end against the local service that DriveStandIn starts over a
 * temporary folder. setUp points the plugin's API and accounts URLs at that service through system
 * properties before the plugin is begun. Most tests sign in first with signIn, then issue commands
 * such as MakeFolder, UploadFile or GetFileList. They read results from the return value, from
 * getResponse or getError, or from host callbacks whose arguments arrive as p1, p2 and so on.
 * Asynchronous commands report through named callbacks that host.awaitCallback waits for, so tests
 * await each name before checking files or responses.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import host.standin.BehindCheck;
import host.standin.DriveStandIn;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class GoogleDriveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DriveStandIn drive;
    private String base;
    private HostActivity host;
    private GoogleDrive plugin;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStandIn(temp.newFolder("drive"));
        base = drive.start();
        // The same base URL serves both the API and the accounts endpoints, so the OAuth URI test
        // can check the base prefix.
        System.setProperty("googledrive.api.url", base);
        System.setProperty("googledrive.accounts.url", base);
        host = BehindCheck.host();
        // The third argument is the plugin's data path; the second plugin built in a later test
        // passes null instead.
        plugin = BehindCheck.begin(new GoogleDrive(), host, "/data/data/host.standin/app_Plugins/googledrive");
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    /**
     * Registers the callback name first, so the plugin knows whom to call. It then requests the
     * OAuth URI so the plugin holds the client id and secret. Finally it hands over callback JSON
     * carrying a fresh code from drive. The returned bundle holds the access token in p1 and the
     * refresh token in p2.
     */
    private Bundle signIn() throws Exception {
        plugin.CallPlugin(cmd("SetOnAuthorized", "onAuthorized"));
        plugin.CallPlugin(cmd("GoogleOauthUri", "client-1", "secret-1"));
        assertEquals("true", plugin.CallPlugin(cmd("HandleOnAuthCallback", "{\"code\":\"" + drive.newCode() + "\"}")));
        return host.awaitCallback("onAuthorized");
    }

    /**
     * Reads the "id" field of a JSON object response, as returned through getResponse after a
     * folder is made or a file uploaded.
     */
    private String idOf(String json) {
        return (String) ((JSONObject) JSONValue.parse(json)).get("id");
    }

    @Test
    public void oauthUriNamesTheClientAndTheRedirect() {
        String uri = plugin.CallPlugin(cmd("GoogleOauthUri", "client-1", "secret-1"));
        assertTrue(uri.startsWith(base + "/o/oauth2/auth?client_id=client-1&response_type=code"));
        // The redirect URI is a fixed localhost callback, independent of the base URL set in
        // setUp.
        assertTrue(uri.contains("redirect_uri=http://localhost:8089/google_callback"));
    }

    @Test
    public void authCodeGivesTokensToTheCallbackAndAnErrorDoesNot() throws Exception {
        Bundle authorized = signIn();
        assertTrue(authorized.getString("p1").startsWith("access-"));
        assertEquals(authorized.getString("p1"), plugin.CallPlugin(cmd("GetAccessToken")));
        assertEquals(authorized.getString("p2"), plugin.CallPlugin(cmd("GetRefreshToken")));

        host.callbacks.clear();
        // An "error" field makes the call return "false" and store the error value unchanged for
        // getError. No authorized callback fires, which is why the callback list was cleared
        // first.
        assertEquals("false", plugin.CallPlugin(cmd("HandleOnAuthCallback", "{\"error\":\"access_denied\"}")));
        assertEquals("access_denied", plugin.CallPlugin(cmd("getError")));
        assertTrue(host.callbacks.isEmpty());
    }

    @Test
    public void refreshTokenGetsANewAccessTokenAndCallsBack() throws Exception {
        String first = signIn().getString("p1");
        plugin.CallPlugin(cmd("SetOnRefreshed", "onRefreshed"));
        assertEquals("true", plugin.CallPlugin(cmd("RefreshToken")));
        // A successful refresh replaces the stored access token and fires the callback registered
        // with SetOnRefreshed.
        assertNotEquals(first, plugin.CallPlugin(cmd("GetAccessToken")));
        assertTrue(host.awaitCallback("onRefreshed") != null);
    }

    @Test
    public void refreshWithoutARefreshTokenFails() {
        // With no refresh token held, RefreshToken fails before any request and stores a fixed
        // message.
        assertEquals("false", plugin.CallPlugin(cmd("RefreshToken")));
        assertEquals("No Refresh Token Set", plugin.CallPlugin(cmd("getError")));
    }

    @Test
    public void setTokensAreUsedAndATokenOfUnknownAgeIsRefreshedFirst() throws Exception {
        String refresh = signIn().getString("p2");
        // A second plugin, begun with no data path, starts without the first one's tokens;
        // everything it knows comes from the Set commands below.
        GoogleDrive fresh = BehindCheck.begin(new GoogleDrive(), host, null);
        assertEquals("true", fresh.CallPlugin(cmd("SetAccessToken", "stale-token")));
        // SetRefreshToken answers null, while SetAccessToken answers "true".
        assertNull(fresh.CallPlugin(cmd("SetRefreshToken", refresh)));
        assertEquals("stale-token", fresh.CallPlugin(cmd("GetAccessToken")));
        assertEquals(refresh, fresh.CallPlugin(cmd("GetRefreshToken")));

        // The client id and secret are needed for the refresh that GetFileList triggers. An access
        // token set by hand has no known age, so after the listing GetAccessToken holds a token
        // from the service rather than "stale-token".
        fresh.CallPlugin(cmd("SetClientID", "client-1"));
        fresh.CallPlugin(cmd("SetAppSecret", "secret-1"));
        assertTrue(fresh.CallPlugin(cmd("GetFileList", "/")).contains("\"files\""));
        assertTrue(fresh.CallPlugin(cmd("GetAccessToken")).startsWith("access-"));
    }

    @Test
    public void userAndTokenInfo() throws Exception {
        signIn();
        assertTrue(plugin.CallPlugin(cmd("GetUser")).contains(DriveStandIn.USER));
        assertTrue(plugin.CallPlugin(cmd("GetTokenInfo")).contains(DriveStandIn.USER));
    }

    @Test
    public void foldersFilesAndListings() throws Exception {
        signIn();
        assertEquals("true", plugin.CallPlugin(cmd("MakeFolder", "root", "Reports")));
        // MakeFolder answers only "true"; the new folder's JSON, with its id, is read back through
        // getResponse.
        String folder = idOf(plugin.CallPlugin(cmd("getResponse")));

        File local = temp.newFile("report.txt");
        Files.write(local.toPath(), "first version".getBytes());
        // Arguments after the callback name come back as the callback's p1 and p2, so "b" arrives
        // as p2.
        plugin.CallPlugin(cmd("UploadFile", folder, "report.txt", local.getPath(), "uploaded", "a", "b"));
        assertEquals("b", host.awaitCallback("uploaded").getString("p2"));
        String file = idOf(plugin.CallPlugin(cmd("getResponse")));

        assertTrue(plugin.CallPlugin(cmd("GetFileList", "/")).contains("\"name\":\"Reports\""));
        assertTrue(plugin.CallPlugin(cmd("GetFileList", folder)).contains("\"name\":\"report.txt\""));
        // The async listing returns at once; its JSON is collected with BehindCheck.awaitResponse.
        plugin.CallPlugin(cmd("GetFileListAsync", folder));
        assertTrue(BehindCheck.awaitResponse(plugin).contains("report.txt"));
        // The mimeType clause excludes folders, so the query matches the uploaded file but never
        // the Reports folder.
        String query = "name contains 'rep' and mimeType != '" + DriveStandIn.FOLDER + "'";
        assertTrue(plugin.CallPlugin(cmd("GetFileListQuery", query)).contains(file));
        assertFalse(plugin.CallPlugin(cmd("GetFileListQuery", query)).contains(folder));
        plugin.CallPlugin(cmd("GetFileListQueryAsync", "name = 'Reports'"));
        assertTrue(BehindCheck.awaitResponse(plugin).contains(folder));
        // JSONValue output escapes each "/" as "\/", so the base URL is escaped the same way to
        // match the downloadUrl value.
        assertTrue(plugin.CallPlugin(cmd("GetMetaData", file)).contains("\"downloadUrl\":\"" + base.replace("/", "\\/")));
    }

    @Test
    public void downloadUpdateRenameAndDelete() throws Exception {
        signIn();
        File local = temp.newFile("data.bin");
        byte[] data = new byte[5000];
        // Fills 5000 bytes with i * 13 truncated to a byte, for example 20 gives 260, stored as 4.
        // A varied pattern like this lets the byte-for-byte comparison catch a shortened or
        // altered download.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        Files.write(local.toPath(), data);
        plugin.CallPlugin(cmd("UploadFile", "root", "data.bin", local.getPath(), "uploaded"));
        host.awaitCallback("uploaded");
        String file = idOf(plugin.CallPlugin(cmd("getResponse")));

        File back = new File(temp.getRoot(), "back.bin");
        plugin.CallPlugin(cmd("DownloadFile", file, back.getPath(), "downloaded", "x", "y"));
        assertEquals("x", host.awaitCallback("downloaded").getString("p1"));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));

        Files.write(local.toPath(), "changed".getBytes());
        plugin.CallPlugin(cmd("UpdateFile", file, local.getPath(), "updated"));
        host.awaitCallback("updated");
        // Clears the callbacks so the next awaitCallback("downloaded") waits for the new download
        // instead of matching the first one.
        host.callbacks.clear();
        plugin.CallPlugin(cmd("DownloadFile", file, back.getPath(), "downloaded"));
        host.awaitCallback("downloaded");
        assertEquals("changed", new String(Files.readAllBytes(back.toPath())));

        assertEquals("true", plugin.CallPlugin(cmd("Rename", file, "renamed.bin")));
        assertTrue(plugin.CallPlugin(cmd("GetFileList", "/")).contains("renamed.bin"));
        assertEquals("true", plugin.CallPlugin(cmd("Delete", file)));
        assertFalse(plugin.CallPlugin(cmd("GetFileList", "/")).contains(file));
        // After the delete, a metadata lookup returns null and the error text carries the 404
        // status.
        assertNull(plugin.CallPlugin(cmd("GetMetaData", file)));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("404"));
    }

    @Test
    public void twoUploadsAtOnceEachAnswerTheirOwnCallback() throws Exception {
        signIn();
        File local = temp.newFile("one.txt");
        Files.write(local.toPath(), "one".getBytes());
        // Both uploads start before either is awaited, so each callback must carry its own extra
        // argument rather than the later call's.
        plugin.CallPlugin(cmd("UploadFile", "root", "one.txt", local.getPath(), "first", "1"));
        plugin.CallPlugin(cmd("UploadFile", "root", "two.txt", local.getPath(), "second", "2"));
        assertEquals("1", host.awaitCallback("first").getString("p1"));
        assertEquals("2", host.awaitCallback("second").getString("p1"));
    }

    @Test
    public void aFailedUploadKeepsItsErrorAfterTheResponseIsRead() throws Exception {
        signIn();
        // The local path does not exist, so the upload fails while reading the file.
        plugin.CallPlugin(cmd("UploadFile", "root", "none.txt", new File(temp.getRoot(), "none.txt").getPath(), "uploaded"));
        host.awaitCallback("uploaded");
        // The response reports the failure with a "Failed:" prefix, and reading it does not clear
        // the error that getError returns.
        assertTrue(plugin.CallPlugin(cmd("getResponse")).startsWith("Failed:"));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("FileNotFoundException"));
    }

    @Test
    public void changesWithoutSignInFail() {
        // Without a sign-in, MakeFolder answers "false" while Rename and Delete answer null; in
        // each case an error is stored.
        assertEquals("false", plugin.CallPlugin(cmd("MakeFolder", "root", "Reports")));
        assertNull(plugin.CallPlugin(cmd("Rename", "some-id", "renamed.bin")));
        assertNull(plugin.CallPlugin(cmd("Delete", "some-id")));
        assertNotEquals("false", plugin.CallPlugin(cmd("getError")));
    }
}
