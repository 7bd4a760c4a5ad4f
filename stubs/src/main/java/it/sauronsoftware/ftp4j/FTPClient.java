/*
 * Stand-in for ftp4j's FTPClient (ftp4j is served by no registry), with the members FtpClient
 * calls. The protocol is handed on to commons-net: plain FTP, explicit TLS (FTPES, AUTH TLS after
 * connecting) and implicit TLS (FTPS), passive data connections, binary and text transfers.
 * Failures throw, as ftp4j does. TLS trusts what the JVM's default trust store trusts.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClient {
    public static final int SECURITY_FTP = 0;
    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;

    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private FTPConnector connector = new FTPConnector();
    private int security = SECURITY_FTP;
    private boolean passive = true;
    /**
     * Defaults to binary and treats any value but TYPE_TEXTUAL as binary, unlike ftp4j, whose
     * default TYPE_AUTO (0) chooses text or binary by file extension.
     */
    private int type = TYPE_BINARY;
    private org.apache.commons.net.ftp.FTPClient ftp;
    private Timer noopTimer;

    public FTPConnector getConnector() {
        return connector;
    }

    public void setConnector(FTPConnector connector) {
        this.connector = connector;
    }

    public void setSecurity(int security) {
        // Stores any value without checks, unlike ftp4j, which refuses a change while connected
        // and rejects an unknown level; here any value other than SECURITY_FTP means TLS, implicit
        // only for SECURITY_FTPS.
        this.security = security;
    }

    public synchronized boolean isConnected() {
        return ftp != null && ftp.isConnected();
    }

    public synchronized String[] connect(String host, int port) throws IOException {
        if (isConnected()) {
            throw new IllegalStateException("Client already connected to " + host + " on port " + port);
        }
        if (security == SECURITY_FTP) {
            ftp = new org.apache.commons.net.ftp.FTPClient();
        } else {
            FTPSClient ftps = new FTPSClient(security == SECURITY_FTPS);
            // The JVM's default trust store decides, as for ftp4j's default socket factory
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init((KeyStore) null);
                ftps.setTrustManager(trust.getTrustManagers()[0]);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ftp = ftps;
        }
        ftp.setDefaultTimeout(connector.readTimeout * 1000);
        // covers the wait for the server's greeting too
        ftp.setConnectTimeout(connector.readTimeout * 1000);
        ftp.setDataTimeout(Duration.ofSeconds(connector.readTimeout));
        // When false, this keeps the commons-net default, which replaces only a private suggested
        // address with the server's, whereas ftp4j then always uses the control connection's host.
        if (connector.useSuggestedAddressForDataConnections) {
            ftp.setPassiveNatWorkaroundStrategy(null);
        }
        ftp.connect(host, port);
        check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        return ftp.getReplyStrings();
    }

    public synchronized void login(String user, String password) throws IOException {
        connected();
        check(ftp.login(user, password));
        if (ftp instanceof FTPSClient) {
            // protect the data connections as well
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
        applyMode();
    }

    public synchronized void setPassive(boolean passive) {
        this.passive = passive;
        if (ftp != null) {
            applyMode();
        }
    }

    public boolean isPassive() {
        return passive;
    }

    private void applyMode() {
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    /** Sends NOOP every autoNoopTimeout milliseconds; 0 stops it. */
    public synchronized void setAutoNoopTimeout(long autoNoopTimeout) {
        if (noopTimer != null) {
            noopTimer.cancel();
            noopTimer = null;
        }
        if (autoNoopTimeout > 0) {
            // Sends NOOP at a fixed rate even while other commands run, unlike ftp4j, whose timer
            // restarts after each command so NOOP goes only after that much idle time.
            noopTimer = new Timer("ftp-noop", true);
            noopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (FTPClient.this) {
                        try {
                            if (isConnected()) {
                                ftp.sendNoOp();
                            }
                        } catch (IOException e) {
                            cancel();
                        }
                    }
                }
            }, autoNoopTimeout, autoNoopTimeout);
        }
    }

    public synchronized void logout() throws IOException {
        connected();
        check(ftp.logout());
    }

    public synchronized void disconnect(boolean sendQuitCommand) throws IOException {
        connected();
        try {
            if (sendQuitCommand) {
                ftp.setSoTimeout(connector.closeTimeout * 1000);
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    public synchronized FTPReply sendCustomCommand(String command) throws IOException {
        connected();
        int code = ftp.sendCommand(command);
        return new FTPReply(code, ftp.getReplyStrings());
    }

    public synchronized String currentDirectory() throws IOException {
        connected();
        String dir = ftp.printWorkingDirectory();
        check(dir != null);
        return dir;
    }

    public synchronized void changeDirectory(String path) throws IOException {
        connected();
        check(ftp.changeWorkingDirectory(path));
    }

    public synchronized Date modifiedDate(String path) throws IOException {
        connected();
        String time = ftp.getModificationTime(path);
        check(time != null);
        // MDTM answers YYYYMMDDhhmmss[.sss] in UTC, alone or after the reply code
        time = time.substring(time.lastIndexOf(' ') + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time.substring(0, 14));
        } catch (ParseException e) {
            throw new IOException("Bad MDTM reply: " + time);
        }
    }

    public synchronized FTPFile[] list(String fileSpec) throws IOException {
        connected();
        setFileType(TYPE_TEXTUAL);
        org.apache.commons.net.ftp.FTPFile[] entries = ftp.listFiles(fileSpec);
        check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        setFileType(type);
        FTPFile[] files = new FTPFile[entries.length];
        for (int i = 0; i < entries.length; i++) {
            org.apache.commons.net.ftp.FTPFile e = entries[i];
            int kind = e.isDirectory() ? FTPFile.TYPE_DIRECTORY : e.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
            Date date = e.getTimestamp() == null ? null : e.getTimestamp().getTime();
            files[i] = new FTPFile(e.getName(), kind, e.getSize(), date);
        }
        return files;
    }

    public synchronized void setType(int type) throws IOException {
        this.type = type;
        if (isConnected()) {
            setFileType(type);
        }
    }

    private void setFileType(int type) throws IOException {
        check(ftp.setFileType(type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
    }

    /** Uploads the file into the current directory under its own name. */
    public synchronized void upload(File file) throws IOException {
        connected();
        try (InputStream in = new FileInputStream(file)) {
            check(ftp.storeFile(file.getName(), in));
        }
    }

    public synchronized void download(String remoteFileName, File localFile) throws IOException {
        connected();
        try (OutputStream out = new FileOutputStream(localFile)) {
            check(ftp.retrieveFile(remoteFileName, out));
        }
    }

    public synchronized void rename(String oldName, String newName) throws IOException {
        connected();
        check(ftp.rename(oldName, newName));
    }

    public synchronized void deleteFile(String path) throws IOException {
        connected();
        check(ftp.deleteFile(path));
    }

    public synchronized void deleteDirectory(String path) throws IOException {
        connected();
        check(ftp.removeDirectory(path));
    }

    public synchronized void createDirectory(String path) throws IOException {
        connected();
        check(ftp.makeDirectory(path));
    }

    private void connected() {
        if (!isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    // A refused command throws with the server's reply, as ftp4j's FTPException does
    private void check(boolean ok) throws IOException {
        if (!ok) {
            // Throws a plain IOException, unlike ftp4j, whose FTPException is a separate checked
            // exception that carries the reply code.
            throw new IOException("FTP error: " + ftp.getReplyString().trim());
        }
    }
}
