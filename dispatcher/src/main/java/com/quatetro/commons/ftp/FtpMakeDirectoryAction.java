/*
 * Creates one remote directory through the FTP client and, when recursive, first creates each
 * ancestor along its slash-separated path.
 */
package com.quatetro.commons.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Makes a remote directory; when recursive, its missing parent directories too.
 */
public class FtpMakeDirectoryAction extends FtpAction {

    private final boolean recursive;

    private String remoteDirectory;

    public FtpMakeDirectoryAction(boolean recursive) {
        this.recursive = recursive;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    @Override
    boolean run(FTPClient client) throws IOException {
        if (recursive) {
            // Starting at index 1 skips a leading slash, so "/a/b/c" makes "/a", then "/a/b"; the
            // parents' results are ignored, so an existing parent does not fail the action.
            for (int i = remoteDirectory.indexOf('/', 1); i > 0; i = remoteDirectory.indexOf('/', i + 1)) {
                client.makeDirectory(remoteDirectory.substring(0, i));
            }
        }
        return client.makeDirectory(remoteDirectory);
    }
}
