package com.quatetro.rmi;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates RMI client sockets to 127.0.0.1, whatever host the remote object reference names (the server side
 * listens there only, see {@link LocalhostRMIServerSocketFactory}).
 */
public class LocalhostRMIClientSocketFactory extends DefaultRMIClientSocketFactory {

    private static final long serialVersionUID = 1L;

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new Socket("127.0.0.1", port);
    }
}
