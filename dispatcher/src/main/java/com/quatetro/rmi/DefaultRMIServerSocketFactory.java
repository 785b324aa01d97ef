package com.quatetro.rmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Creates RMI server sockets bound to the given address (all addresses when null) and remembers the port
 * actually bound by the last one, so that a port asked as 0 ("any free port") can be known.
 */
public class DefaultRMIServerSocketFactory implements RMIServerSocketFactory {

    private final String bindAddress;

    private volatile int port;

    public DefaultRMIServerSocketFactory(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 0, bindAddress == null ? null : InetAddress.getByName(bindAddress));
        this.port = socket.getLocalPort();
        return socket;
    }

    /** The port bound by the last server socket created, 0 before any. */
    public int getPort() {
        return port;
    }
}
