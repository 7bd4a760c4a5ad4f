package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostTestRunner.class)
public class SFTPclientTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SshServer sshd;
    private File home;
    private String port;
    private HostActivity host;
    private SFTPclient plugin;

    @Before
    public void setUp() throws Exception {
        home = temp.newFolder("home");
        new File(home, "docs").mkdir();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(temp.getRoot(), "host.key").toPath());
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // JSch 0.1.55 signs host keys with ssh-rsa only
        List<NamedFactory<Signature>> signatures = new ArrayList<>(sshd.getSignatureFactories());
        signatures.add(BuiltinSignatures.rsa);
        sshd.setSignatureFactories(signatures);
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("pass"));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
        sshd.start();
        port = "" + sshd.getPort();

        host = BehindCheck.host();
        plugin = BehindCheck.begin(new SFTPclient(), host, host.getDir("Plugins", 0) + "/sftpclient");
    }

    @After
    public void tearDown() throws Exception {
        sshd.stop(true);
    }

    // The dialog is posted to the main thread just after the response is set
    private AlertDialog trustDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no trust dialog");
    }

    // The dialog's buttons answer through the main thread
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The first connect meets an unknown host; trusting its key gives the key to connect with
    private String connect() throws Exception {
        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", port, "Password"));
        assertEquals("unknownhost", BehindCheck.awaitResponse(plugin));
        click(trustDialog(), DialogInterface.BUTTON_POSITIVE);
        String key = plugin.CallPlugin(cmd("getResponse")).replace("[-key-]", "");
        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", port, "Password", "", key));
        assertEquals("connected", BehindCheck.awaitResponse(plugin));
        return key;
    }

    @Test
    public void unknownHostIsTrustedThenConnectsWithTheThemedDialog() throws Exception {
        plugin.CallPlugin(cmd("SetTheme", "Light", "#FF112233", "#FF445566"));
        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", port, "Password"));
        assertEquals("unknownhost", BehindCheck.awaitResponse(plugin));
        AlertDialog dialog = trustDialog();
        assertEquals(0xFF112233, ((ColorDrawable) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getBackground()).getColor());
        assertEquals(0xFF445566, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        String key = plugin.CallPlugin(cmd("getResponse"));
        assertTrue(key.startsWith("[-key-]AAAAB3NzaC1yc2E"));

        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", port, "Password", "", key.substring(7)));
        assertEquals("connected", BehindCheck.awaitResponse(plugin));
        assertEquals("true", plugin.CallPlugin(cmd("IsConnected")));
        assertEquals("true", plugin.CallPlugin(cmd("Disconnect")));
        assertEquals("false", plugin.CallPlugin(cmd("IsConnected")));
    }

    @Test
    public void cancellingTheTrustDialogAborts() throws Exception {
        host.setTheme(android.R.style.Theme_Material); // an alert layout without title divider
        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", port, "Password"));
        assertEquals("unknownhost", BehindCheck.awaitResponse(plugin));
        click(trustDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("aborted", plugin.CallPlugin(cmd("getResponse")));
    }

    @Test
    public void aWrongPortDoesNotConnect() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        plugin.CallPlugin(cmd("ConnectAsync", "user", "pass", "127.0.0.1", "" + closed, "Password"));
        assertNotEquals("connected", BehindCheck.awaitResponse(plugin));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("ConnectException"));
    }

    @Test
    public void aRefusedLoginIsAnErrorNotAnUnknownHost() throws Exception {
        String hostKey = connect();
        plugin.CallPlugin(cmd("Disconnect"));
        plugin.CallPlugin(cmd("ConnectAsync", "user", "wrong", "127.0.0.1", port, "Password", "", hostKey));
        assertEquals("nothing", BehindCheck.awaitResponse(plugin));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("Auth fail"));
    }

    @Test
    public void commandsExistsAndSettings() throws Exception {
        plugin.CallPlugin(cmd("SetServerTimeout", "10"));
        plugin.CallPlugin(cmd("SetServerKeepAlive", "2"));
        connect();
        assertEquals("hello\n", plugin.CallPlugin(cmd("DoCommand", "echo hello")));
        assertEquals("true", plugin.CallPlugin(cmd("Exists", "/docs")));
        assertEquals("false", plugin.CallPlugin(cmd("Exists", "/nowhere")));
        assertEquals("1.0", plugin.CallPlugin(cmd("GetVersion")));
    }

    private void transferBothWays(String name) throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File local = temp.newFile(name);
        Files.write(local.toPath(), data);
        plugin.CallPlugin(cmd("UploadFile", "/docs", name, local.getPath(), "up-" + name, "a", "b"));
        Bundle up = host.awaitCallback("up-" + name);
        assertEquals("b", up.getString("p2"));
        assertArrayEquals(data, Files.readAllBytes(new File(home, "docs/" + name).toPath()));

        File back = new File(temp.getRoot(), "back-" + name);
        plugin.CallPlugin(cmd("DownloadFile", "/docs", name, back.getPath(), "down-" + name, "c"));
        assertEquals("c", host.awaitCallback("down-" + name).getString("p1"));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void twoTransfersAtOnceEachAnswerTheirOwnCallback() throws Exception {
        connect();
        File local = temp.newFile("one.txt");
        Files.write(local.toPath(), "one".getBytes());
        plugin.CallPlugin(cmd("UploadFile", "/docs", "one.txt", local.getPath(), "first", "1"));
        plugin.CallPlugin(cmd("UploadFile", "/docs", "two.txt", local.getPath(), "second", "2"));
        assertEquals("1", host.awaitCallback("first").getString("p1"));
        assertEquals("2", host.awaitCallback("second").getString("p1"));
    }

    @Test
    public void transfersBySftpAndByScp() throws Exception {
        connect();
        transferBothWays("sftp.bin");
        Bundle alt = cmd("UseAltTransfer");
        alt.putBoolean("p1", true);
        plugin.CallPlugin(alt);
        transferBothWays("scp.bin");
    }

    @Test
    public void logLinesReachTheLogFile() throws Exception {
        File log = new File(temp.getRoot(), "ssh.log");
        plugin.CallPlugin(cmd("SetLogFile", log.getPath()));
        connect();
        plugin.CallPlugin(cmd("DoCommand", "true"));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("INFO: Connecting to 127.0.0.1 port " + port));
        assertTrue(text.contains("CMD: true"));
    }
}
