package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ZipperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HostActivity host;
    private Zipper plugin;
    private File src;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        host.install("zipper", "libun7zip.so");
        plugin = BehindCheck.begin(new Zipper(), host, host.getDir("Plugins", 0) + "/zipper");
        src = temp.newFolder("src");
        new File(src, "sub").mkdir();
        Files.write(new File(src, "top.txt").toPath(), "top".getBytes());
        Files.write(new File(src, "sub/a.txt").toPath(), "a".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes());
    }

    private Bundle callbacksThen(String cmd, String... params) {
        plugin.CallPlugin(cmd("OnProgress", "progress"));
        plugin.CallPlugin(cmd("OnDone", "done"));
        plugin.CallPlugin(cmd(cmd, params));
        try {
            return host.awaitCallback("done");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private File zipFolder(String options) {
        File zip = new File(temp.getRoot(), "folder" + options + ".zip");
        assertTrue(callbacksThen("FolderZip", zip.getPath(), src.getPath(), null, options) != null);
        host.callbacks.clear();
        return zip;
    }

    private File encryptedZip(String password) throws Exception {
        File zip = new File(temp.getRoot(), "secret.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(password);
        new ZipFile(zip).addFolder(src, parameters);
        return zip;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void zipsAFolderWithOrWithoutItsBaseAndListsIt() throws Exception {
        File zip = zipFolder("");
        String list = plugin.CallPlugin(cmd("ListFilesInZip", zip.getPath()));
        assertTrue(list.contains("src/sub/a.txt,"));
        assertTrue(list.contains("src/top.txt,"));
        assertEquals("true", plugin.CallPlugin(cmd("FolderExist", zip.getPath(), "src/sub")));
        assertEquals("false", plugin.CallPlugin(cmd("FolderExist", zip.getPath(), "src/none")));

        String flat = plugin.CallPlugin(cmd("ListFilesInZip", zipFolder("NoBaseDir").getPath()));
        assertTrue(flat.contains("sub/a.txt,"));
        assertFalse(flat.contains("src/"));
        // without options the base folder stays
        assertTrue(plugin.CallPlugin(cmd("ListFilesInZip", zipFolder(null).getPath())).contains("src/top.txt,"));
    }

    @Test
    public void extractsAllWithProgressAndDone() throws Exception {
        byte[] big = new byte[8 << 20];
        new Random(1).nextBytes(big);
        Files.write(new File(src, "big.bin").toPath(), big);
        File zip = zipFolder("");
        File dst = temp.newFolder("out");
        callbacksThen("Extract", zip.getPath(), dst.getPath(), "");
        assertEquals("a", read(new File(dst, "src/sub/a.txt")));
        assertEquals(big.length, new File(dst, "src/big.bin").length());
        Bundle progress = host.awaitCallback("progress");
        assertEquals(zip.getPath(), progress.getString("p2"));
        assertTrue(Integer.parseInt(progress.getString("p1")) > 0);
    }

    @Test
    public void extractsAPasswordProtectedZipAndReportsAWrongPassword() throws Exception {
        File zip = encryptedZip("open sesame");
        File dst = temp.newFolder("out");
        callbacksThen("Extract", zip.getPath(), dst.getPath(), "open sesame");
        assertEquals("top", read(new File(dst, "src/top.txt")));
        assertEquals("false", plugin.CallPlugin(cmd("getError")));

        host.callbacks.clear();
        callbacksThen("Extract", zip.getPath(), temp.newFolder("wrong").getPath(), "guess");
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("Wrong Password"));
    }

    @Test
    public void unzipsOneFoldersFiles() throws Exception {
        File zip = encryptedZip("pw");
        File dst = temp.newFolder("out");
        callbacksThen("UnzipFolder", zip.getPath(), dst.getPath(), "pw", "src/sub");
        assertEquals("a", read(new File(dst, "src/sub/a.txt")));
        assertEquals("b", read(new File(dst, "src/sub/b.txt")));
        assertFalse(new File(dst, "src/top.txt").exists());

        host.callbacks.clear();
        assertTrue(callbacksThen("UnzipFolder", zip.getPath(), dst.getPath(), "pw", "none") != null);
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("No folder none"));
    }

    @Test
    public void validity() throws Exception {
        assertEquals("true", plugin.CallPlugin(cmd("IsValid", zipFolder("").getPath())));
        File text = temp.newFile("plain.txt");
        Files.write(text.toPath(), "not a zip at all".getBytes());
        assertEquals("false", plugin.CallPlugin(cmd("IsValid", text.getPath())));
    }

    @Test
    public void extracts7zWithProgressAndDone() throws Exception {
        File archive = new File(temp.getRoot(), "test.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String name : new String[] {"dir/x.txt", "y.txt"}) {
                SevenZArchiveEntry entry = out.createArchiveEntry(new File(src, "top.txt"), name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes());
                out.closeArchiveEntry();
            }
        }
        File dst = temp.newFolder("seven");
        callbacksThen("Extract7Zip", archive.getPath(), dst.getPath());
        assertEquals("dir/x.txt", read(new File(dst, "dir/x.txt")));
        assertEquals("y.txt", read(new File(dst, "y.txt")));
        assertEquals("50", host.callbacks.get(0).getString("p1"));
        assertEquals("100", host.callbacks.get(1).getString("p1"));
    }
}
