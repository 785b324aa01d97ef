package com.quatetro.dispatcher.utils;

/**
 * Base of the server socket settings. A plain server socket needs no setting beyond those of its
 * message server, so this class holds none; SSLServerSocketConfiguration adds the SSL key material.
 */
public class ServerSocketConfiguration
{
}
