package com.quatetro.dispatcher.process;

import com.quatetro.dispatcher.IServerProcess;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

public abstract class AbstractServerProcess implements IServerProcess {

	/**
	 * Set by subclasses; both accessors wrap its streams anew on each call.
	 */
	protected Socket socket;

	/**
	 * Get the socket blocks reader for the current socket.
	 * 
	 * @return the reader to parse socket blocks
	 */
	protected Reader getReader() throws IOException {
		// Without a configured encoding the platform default charset is used; reader and writer
		// must agree with the server's encoding.
		if (OpenHRServer.getConfiguration().isEncodingDefined())
			return new SocketBlockReader(new InputStreamReader(socket.getInputStream(), OpenHRServer.getConfiguration()
			        .getEncoding()));
		else
			return new SocketBlockReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * Get the socket blocks writer for the current socket.
	 * 
	 * @return the socket writer with a 8000 socket block size
	 */
	protected Writer getWriter() throws IOException {
		// Same encoding choice as getReader; output goes through socket blocks of 8000.
		if (OpenHRServer.getConfiguration().isEncodingDefined())
			return new SocketBlockWriter(8000, new OutputStreamWriter(socket.getOutputStream(), OpenHRServer
			        .getConfiguration().getEncoding()));
		else
			return new SocketBlockWriter(8000, new OutputStreamWriter(socket.getOutputStream()));
	}

}
