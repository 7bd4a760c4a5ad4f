/*
 * Runs the FtpClient plugin against an Apache FtpServer started for each test on 127.0.0.1. The
 * server has two listeners sharing one TLS setup, one for plain and explicit TLS and one for
 * implicit TLS, plus a single user with write permission whose home is a temp folder holding
 * docs/a.txt. A PKCS12 key is made by keytool only once and also set as the JVM trust store, so
 * the client accepts the server's certificate. Tests connect, then check returned strings, files
 * on disk, host callbacks and getError; tearDown releases the plugin before stopping the server.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class FtpClientTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Static and made only when null, so keytool runs at most once while this class stays loaded.
     */
    private static File keystore;
    private FtpServer server;
    private File home;
    private String port, implicitPort;
    private HostActivity host;
    private FtpClient plugin;

    @Before
    public void setUp() throws Exception {
        // A key for TLS, made once, and the client trusting its certificate
        if (keystore == null) {
            // The temp file is deleted straight away to keep just a unique name, so keytool
            // creates the store itself and does not find an empty file there; deleteOnExit removes
            // it when the JVM exits.
            keystore = File.createTempFile("ftp", ".p12");
            keystore.delete();
            keystore.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
            // A keytool exit code other than 0 fails setup before any server starts.
            assertEquals(0, keytool.waitFor());
        }
        // These are JVM-wide properties, set on every run so they always name the current store.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        home = temp.newFolder("home");
        new File(home, "docs").mkdir();
        Files.write(new File(home, "docs/a.txt").toPath(), "hello".getBytes());

        FtpServerFactory factory = new FtpServerFactory();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        // The two listeners differ only in implicit TLS; port 0 lets each take a free port, read
        // after start.
        for (String name : new String[] {"default", "implicit"}) {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(0);
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(name.equals("implicit"));
            factory.addListener(name, listener.createListener());
        }
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(temp.newFile("users.properties"));
        // Passwords are stored and compared as plain text, so "pass" logs in and "wrong" does not.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getPath());
        // Write permission is needed for the upload, rename, delete and folder tests.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        // Ports are only known after start, and the listeners are reached through the
        // DefaultFtpServer cast.
        port = "" + ((DefaultFtpServer) server).getListener("default").getPort();
        implicitPort = "" + ((DefaultFtpServer) server).getListener("implicit").getPort();

        host = BehindCheck.host();
        plugin = BehindCheck.begin(new FtpClient(), host, "/data/data/host.standin/app_Plugins/ftpclient");
    }

    @After
    public void tearDown() {
        // The plugin is released before the server stops.
        plugin.Release();
        server.stop();
    }

    private void connect() {
        // Connect takes user, password, host and port, and answers "true" or "false".
        assertEquals("true", plugin.CallPlugin(cmd("Connect", "user", "pass", "127.0.0.1", port)));
    }

    @Test
    public void connectsAndDisconnectsWithTheSetTimeout() throws Exception {
        // The timeout is in seconds: 7 becomes a socket timeout of 7000 ms, read from the private
        // ftp field of the plugin's ftp object.
        plugin.CallPlugin(cmd("SetServerTimeout", "7"));
        plugin.CallPlugin(cmd("SetServerKeepAlive", "1"));
        connect();
        assertEquals("true", plugin.CallPlugin(cmd("isConnected")));
        Field commons = plugin.ftp.getClass().getDeclaredField("ftp");
        commons.setAccessible(true);
        assertEquals(7000, ((org.apache.commons.net.ftp.FTPClient) commons.get(plugin.ftp)).getSoTimeout());

        assertEquals("true", plugin.CallPlugin(cmd("Disconnect")));
        assertEquals("false", plugin.CallPlugin(cmd("isConnected")));

        // A server that takes the connection but never greets
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket accepts with a backlog of 1 but never writes, so with a 1 second timeout
            // Connect must answer "false" well under 10 seconds, 10_000_000_000 ns.
            plugin.CallPlugin(cmd("SetServerTimeout", "1"));
            long start = System.nanoTime();
            assertEquals("false", plugin.CallPlugin(cmd("Connect", "user", "pass", "127.0.0.1", "" + silent.getLocalPort())));
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
        }
    }

    @Test
    public void connectsAsyncPlainExplicitAndImplicitTls() throws Exception {
        // Each row is a mode and port: "" is plain, "ftpes" is explicit TLS on the default port,
        // and "ftps" needs the implicit listener; the mode is also the failure message.
        for (String[] mode : new String[][] {{"", port}, {"ftpes", port}, {"ftps", implicitPort}}) {
            plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", mode[1], mode[0]));
            assertEquals(mode[0], "connected", BehindCheck.awaitResponse(plugin));
            // The listing uses unquoted keys, so it is matched as name:"docs".
            assertTrue(plugin.CallPlugin(cmd("GetDirList", "/")).contains("name:\"docs\""));
            plugin.CallPlugin(cmd("Disconnect"));
        }
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        plugin.CallPlugin(cmd("ConnectAsync", "user", "wrong", "127.0.0.1", port, ""));
        assertTrue(BehindCheck.awaitResponse(plugin).startsWith("Error: "));
        // A rejected login answers starting "Error: " and leaves the server's 530 reply in the
        // error.
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("530"));
    }

    @Test
    public void listsAndDetails() {
        connect();
        String list = plugin.CallPlugin(cmd("GetDirList", "/"));
        // docs is the only entry in the home folder, so it must come first.
        assertTrue(list.startsWith("[{name:\"docs\",type:\"Directory\""));
        assertTrue(plugin.CallPlugin(cmd("GetDetails", "/docs/a.txt")).startsWith("[{name:\"a.txt\",type:\"File\",size:5,"));
        assertTrue(plugin.CallPlugin(cmd("GetDirDetails", "/docs", "a.txt")).startsWith("[{name:\"a.txt\",type:\"File\",size:5,timestamp:"));
        // Asking for a name not in the folder answers "false".
        assertEquals("false", plugin.CallPlugin(cmd("GetDirDetails", "/docs", "b.txt")));

        assertEquals("true", plugin.CallPlugin(cmd("directoryExists", "/docs")));
        assertEquals("false", plugin.CallPlugin(cmd("directoryExists", "/nowhere")));
        assertEquals("true", plugin.CallPlugin(cmd("fileExists", "/docs/a.txt")));
        assertEquals("false", plugin.CallPlugin(cmd("fileExists", "/docs/b.txt")));
    }

    @Test
    public void transfersInBinaryAndText() throws Exception {
        connect();
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File local = temp.newFile("bin.dat");
        Files.write(local.toPath(), data);
        // The uploaded file keeps its local name inside the remote folder, so it lands at
        // docs/bin.dat.
        assertEquals("true", plugin.CallPlugin(cmd("UploadFile", local.getPath(), "/docs", "Binary")));
        assertArrayEquals(data, Files.readAllBytes(new File(home, "docs/bin.dat").toPath()));
        // The down folder does not exist yet, so DownloadFile must create it for "true" to hold.
        File back = new File(temp.getRoot(), "down/bin.dat");
        assertEquals("true", plugin.CallPlugin(cmd("DownloadFile", "/docs/bin.dat", back.getPath(), "Binary")));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));

        File text = temp.newFile("notes.txt");
        Files.write(text.toPath(), "line one\nline two\n".getBytes());
        assertEquals("true", plugin.CallPlugin(cmd("UploadFile", text.getPath(), "/docs", "ASCII")));
        File textBack = new File(temp.getRoot(), "down/notes.txt");
        assertEquals("true", plugin.CallPlugin(cmd("DownloadFile", "/docs/notes.txt", textBack.getPath(), "ASCII")));
        // An ASCII round trip must give back the same "\n" line endings.
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(textBack.toPath())));
    }

    @Test
    public void asyncTransfersCallBack() throws Exception {
        connect();
        File local = temp.newFile("up.txt");
        Files.write(local.toPath(), "async data".getBytes());
        // After the callback name come extra values returned as p1 and p2.
        plugin.CallPlugin(cmd("UploadFileAsync", local.getPath(), "/docs", "Binary", "uploaded", "a", "b"));
        assertEquals("b", host.awaitCallback("uploaded").getString("p2"));
        assertEquals("async data", new String(Files.readAllBytes(new File(home, "docs/up.txt").toPath())));

        File back = new File(temp.getRoot(), "back.txt");
        // DownloadFileAsync takes the local path first and the remote one second, the reverse of
        // DownloadFile.
        plugin.CallPlugin(cmd("DownloadFileAsync", back.getPath(), "/docs/up.txt", "Binary", "downloaded", "c"));
        assertEquals("c", host.awaitCallback("downloaded").getString("p1"));
        assertEquals("async data", new String(Files.readAllBytes(back.toPath())));

        // two transfers at once each answer their own callback
        plugin.CallPlugin(cmd("DownloadFileAsync", back.getPath(), "/docs/up.txt", "Binary", "first", "1"));
        // Both downloads read and write the same files but name different callbacks.
        plugin.CallPlugin(cmd("DownloadFileAsync", back.getPath(), "/docs/up.txt", "Binary", "second", "2"));
        assertEquals("1", host.awaitCallback("first").getString("p1"));
        assertEquals("2", host.awaitCallback("second").getString("p1"));
    }

    @Test
    public void serverActions() throws Exception {
        connect();
        assertEquals("true", plugin.CallPlugin(cmd("RenameFile", "/docs/a.txt", "/docs/b.txt")));
        assertTrue(new File(home, "docs/b.txt").exists());
        assertEquals("true", plugin.CallPlugin(cmd("DeleteFile", "/docs/b.txt")));
        assertFalse(new File(home, "docs/b.txt").exists());
        assertEquals("true", plugin.CallPlugin(cmd("CreateDir", "/made")));
        assertEquals("true", plugin.CallPlugin(cmd("ChangeDir", "/made")));
        assertEquals("false", plugin.CallPlugin(cmd("ChangeDir", "/nowhere")));
        assertEquals("true", plugin.CallPlugin(cmd("ChangeDir", "/")));
        assertEquals("true", plugin.CallPlugin(cmd("RemoveDir", "/made")));
        assertFalse(new File(home, "made").exists());
        // Removing a folder that is already gone answers "false".
        assertEquals("false", plugin.CallPlugin(cmd("RemoveDir", "/made")));

        new File(home, "tree/sub/deeper").mkdirs();
        Files.write(new File(home, "tree/sub/f.txt").toPath(), "x".getBytes());
        Files.write(new File(home, "tree/sub/deeper/g.txt").toPath(), "y".getBytes());
        // forceRemoveDir deletes the whole tree, nested files and subfolders included.
        assertEquals("true", plugin.CallPlugin(cmd("forceRemoveDir", "/tree")));
        assertFalse(new File(home, "tree").exists());
    }

    @Test
    public void commandsWhileNotConnectedFail() {
        assertEquals("false", plugin.CallPlugin(cmd("GetDirList", "/")));
        // Without a connection commands answer "false" and the error reads exactly "Error: Not
        // Connected".
        assertEquals("Error: Not Connected", plugin.CallPlugin(cmd("getError")));
    }

    @Test
    public void versionAndSignature() {
        assertEquals("1.0", plugin.CallPlugin(cmd("GetVersion")));
        PackageInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        // As in CfTest, Signature must answer with the decimal hashCode of the first signature set
        // here.
        info.signatures = new Signature[] {new Signature("30820122")};
        assertEquals(Integer.toString(info.signatures[0].hashCode()), plugin.CallPlugin(cmd("Signature")));
    }
}
