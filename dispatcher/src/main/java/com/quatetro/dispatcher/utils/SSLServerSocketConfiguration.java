/*
 * Plain settings holder that adds a key-management algorithm name, a server certificate file and
 * that certificate's password to the server socket configuration it extends. Each setter stores
 * its value as given, without checks, and each getter returns null until its setter has been
 * called.
 */
package com.quatetro.dispatcher.utils;

public class SSLServerSocketConfiguration extends ServerSocketConfiguration
{
    private String keyManagementAlgorithm                   ;
    private String serverCertificatePassword                ;
    private String serverCertificateFile                    ;
    
    public String getKeyManagementAlgorithm()
    {
        return keyManagementAlgorithm;
    }

    public void setKeyManagementAlgorithm(String name)
    {
        this.keyManagementAlgorithm = name;
    }
    
    public String getServerCertificatePassword()
    {
        return serverCertificatePassword;
    }
    
    public void setServerCertificatePassword(String serverCertificatePassword)
    {
        this.serverCertificatePassword = serverCertificatePassword;
    }

    public String getServerCertificateFile()
    {
        return serverCertificateFile;
    }

    public void setServerCertificateFile(String serverCertificateFile)
    {
        this.serverCertificateFile = serverCertificateFile;
    }
}
