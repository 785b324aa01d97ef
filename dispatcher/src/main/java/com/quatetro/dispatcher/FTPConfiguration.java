/*
 * Plain mutable holder of FTP connection settings, with public fields and no behavior.
 */
package com.quatetro.dispatcher;

final public class FTPConfiguration {
    public boolean local;
    public String hostName;
    public int port;
    public String communicationMode;
    public String user;
    public String password;
    public String path;
}
