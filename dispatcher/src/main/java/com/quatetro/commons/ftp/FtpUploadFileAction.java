/*
 * Uploads one local file to a remote path on the session's FTP client; the four paths are set
 * through the setters before FtpManager runs the action.
 */
package com.quatetro.commons.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads the local file <code>localDirectory/localFilename</code> as <code>remoteDirectory/remoteFilename</code>.
 */
public class FtpUploadFileAction extends FtpAction {

    private String localDirectory;
    private String localFilename;
    private String remoteDirectory;
    private String remoteFilename;

    public void setLocalDirectory(String localDirectory) {
        this.localDirectory = localDirectory;
    }

    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public void setRemoteFilename(String remoteFilename) {
        this.remoteFilename = remoteFilename;
    }

    @Override
    boolean run(FTPClient client) throws IOException {
        // The file stream is closed whatever the outcome; a missing local file throws
        // FileNotFoundException, which FtpManager reports as an FtpException rather than as a
        // refused action.
        try (InputStream in = new FileInputStream(new File(localDirectory, localFilename))) {
            // The remote path joins the directory and file name with one slash; false means the
            // server refused the transfer.
            return client.storeFile(remoteDirectory + "/" + remoteFilename, in);
        }
    }
}
