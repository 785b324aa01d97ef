package com.quatetro.commons.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * An action run by {@link FtpManager} on a logged-in client. A failed critical action (the default) stops the
 * run and makes it fail; a failed non-critical one is ignored.
 */
public abstract class FtpAction {

    private boolean critical = true;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /** Runs the action; false when the server refused it. */
    abstract boolean run(FTPClient client) throws IOException;
}
