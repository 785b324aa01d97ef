package com.quatetro.dispatcher.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * In-memory full-duplex connection between a LocalMessageSender (client side) and a
 * LocalMessageServer listener (server side): what the client writes to its output stream is read
 * from the server input stream, and what the server writes is read from the client input stream.
 * Each direction is a pipe, so each side must use its streams from one thread at a time, and
 * closing an output stream ends the stream read on the other side.
 */
public class Connector {

	/** Size of the buffer of each pipe */
	private static final int PIPE_SIZE = 8192;

	private final PipedInputStream serverInputStream = new PipedInputStream(PIPE_SIZE);
	private final PipedOutputStream clientOutputStream;

	private final PipedInputStream clientInputStream = new PipedInputStream(PIPE_SIZE);
	private final PipedOutputStream serverOutputStream;

	public Connector() throws IOException {
		clientOutputStream = new PipedOutputStream(serverInputStream);
		serverOutputStream = new PipedOutputStream(clientInputStream);
	}

	public InputStream getServerInputStream() {
		return serverInputStream;
	}

	public OutputStream getServerOutputStream() {
		return serverOutputStream;
	}

	public InputStream getClientInputStream() {
		return clientInputStream;
	}

	public OutputStream getClientOutputStream() {
		return clientOutputStream;
	}

	/**
	 * Closes the server side once the server is done with the connection: the client still reads
	 * what the server wrote, then the end of the stream. The client closes its own streams.
	 */
	public void dispose() {
		IOUtils.closeQuietly(serverInputStream);
		IOUtils.closeQuietly(serverOutputStream);
	}
}
