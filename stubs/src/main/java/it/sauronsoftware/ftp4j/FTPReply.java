/*
 * Stand-in for ftp4j's FTPReply (ftp4j is served by no registry): a server reply's code and
 * message lines.
 */
package it.sauronsoftware.ftp4j;

public class FTPReply {
    private final int code;
    private final String[] messages;

    FTPReply(int code, String[] messages) {
        this.code = code;
        this.messages = messages;
    }

    /** A 2xx reply. */
    public boolean isSuccessCode() {
        return code >= 200 && code < 300;
    }

    public String[] getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return code + " " + String.join(" ", messages);
    }
}
