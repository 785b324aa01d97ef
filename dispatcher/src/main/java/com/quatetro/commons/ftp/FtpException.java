package com.quatetro.commons.ftp;

/**
 * Raised when the FTP server cannot be reached, refuses the login or the connection fails during the actions.
 */
public class FtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
