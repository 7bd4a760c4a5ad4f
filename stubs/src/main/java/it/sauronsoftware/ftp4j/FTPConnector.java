/*
 * Stand-in for ftp4j's FTPConnector (ftp4j is served by no registry): the connection settings
 * that FTPClient applies to its commons-net connection.
 */
package it.sauronsoftware.ftp4j;

public class FTPConnector {
    int readTimeout = 10;
    int closeTimeout = 10;
    boolean useSuggestedAddressForDataConnections;

    /** Seconds a read on the connection may wait. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** Seconds to wait for the server's answer to QUIT when closing. */
    public void setCloseTimeout(int closeTimeout) {
        this.closeTimeout = closeTimeout;
    }

    /** Whether passive data connections go to the address the server suggests. */
    public void setUseSuggestedAddressForDataConnections(boolean value) {
        this.useSuggestedAddressForDataConnections = value;
    }
}
