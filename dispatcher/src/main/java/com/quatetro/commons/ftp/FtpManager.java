package com.quatetro.commons.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Runs queued FTP actions in one session (commons-net client): {@link #execute()} connects, logs in, sets the
 * transfer type and mode, runs the actions in queue order, then logs out and disconnects.
 */
public class FtpManager {

    private final FtpClientConfiguration configuration;

    private final List<FtpAction> actions = new ArrayList<FtpAction>();

    public FtpManager(FtpClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addAction(FtpAction action) {
        actions.add(action);
    }

    /**
     * @return false if a critical action failed (the following actions are not run)
     * @throws FtpException if the connection or the login fails, or the connection breaks
     */
    public boolean execute() throws FtpException {
        FTPClient client = new FTPClient();
        try {
            client.connect(configuration.host, Integer.parseInt(configuration.port));
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new FtpException("Connection refused by " + configuration.host + ": " + client.getReplyString());
            }
            if (!client.login(configuration.user, configuration.password)) {
                throw new FtpException("Login refused by " + configuration.host + ": " + client.getReplyString());
            }
            client.setFileType(configuration.binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
            if (configuration.passive) {
                client.enterLocalPassiveMode();
            }
            for (FtpAction action : actions) {
                if (!action.run(client) && action.isCritical()) {
                    return false;
                }
            }
            client.logout();
            return true;
        } catch (IOException e) {
            throw new FtpException("FTP error with " + configuration.host + ": " + e.getMessage(), e);
        } finally {
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    // the session is over anyway
                }
            }
        }
    }
}
