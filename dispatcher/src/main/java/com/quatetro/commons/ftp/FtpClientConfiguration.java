package com.quatetro.commons.ftp;

/**
 * Connection settings of an FTP server: credentials, host, port, binary (else ASCII) transfers and passive
 * (else active) mode.
 */
public class FtpClientConfiguration {

    final String user;
    final String password;
    final String host;
    final String port;
    final boolean binary;
    final boolean passive;

    public FtpClientConfiguration(String user, String password, String host, String port, boolean binary, boolean passive) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.binary = binary;
        this.passive = passive;
    }
}
