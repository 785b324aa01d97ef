package com.quatetro.dispatcher;

import com.quatetro.commons.io.CompressedBlockInputStream;
import com.quatetro.commons.io.CompressedBlockOutputStream;
import com.quatetro.io.SocketBlockReader;
import com.quatetro.io.SocketBlockWriter;
import com.quatetro.logging.Log;
import com.quatetro.util.HRSystemProperty;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Simple message implementation: this basic implementation works with walker
 * messages on a socket base, treated in one harts : open the connection, send a
 * request and wait for a result
 * 
 */
public class SimpleMessage extends AbstractMessage
{
    /** Flag for compression must be enabled or not */
    private final static boolean ENABLE_COMPRESSION =
            HRSystemProperty.OPENHR_SERVER_DISABLE_COMPRESSION.isFalse();
    /** Socket */
    private Socket socket;
    /** Client socket name */
    private final String clientName; // includes port
    /** Client address name (ip + port) */
    private final String clientAddress;
    /** Ip only */
    private final String clientIpAddress;
    /** Reader to the socket */
    private Reader reader; // created once
    /** Methods that allow one to get character streams from byte streams. */
    private InputStreamReader inputStreamReader;
    /**
     * Methods that bridges from character streams to byte streams. If output
     * compression is enabled, then writes will go to a compressed block output
     * stream and then to the socket, otherwise they will write directly to the
     * socket
     */
    private OutputStreamWriter outputStreamWriter;
    /** Writer for the socket */
    private Writer writer;
    /** Socket encoding id */
    private String encoding;

    private static final Log logger = OPHRSLogger.io;

    /** Flag indicating that this message has been disposed. */
    private boolean disposed = false;

    /**
     * Constructor
     * 
     * @param _encoding
     *            String
     * @param _socket
     *            Socket
     */
    public SimpleMessage(String _encoding, Socket _socket)
    {
        encoding = _encoding;
        socket = _socket;
        clientName = socket.getInetAddress().getHostAddress() + "/" + socket.getPort();
        clientAddress = socket.getRemoteSocketAddress().toString();
        String address = socket.getInetAddress().toString();
        if (address.startsWith("/")) {
            address = address.substring(1);
        }
        clientIpAddress = address;
    }

    @Override
    public String getClientName()
    {
        return clientName;
    }

    /**
     * Returns a Reader as an interface to the Walker. This reader allows
     * one to read the charactere stream sent from the Walker in one time
     * 
     * @return Reader instance
     * @throws IOException
     */
    @Override
    public synchronized Reader getReader()
            throws IOException
    {
        if (this.reader == null) {
            if (ENABLE_COMPRESSION) {
                CompressedBlockInputStream compressedBlockInputStream =
                        new CompressedBlockInputStream(
                                socket.getInputStream());
                if (!StringUtils.isBlank(encoding)) {
                    this.inputStreamReader =
                            new InputStreamReader(compressedBlockInputStream, encoding);
                } else {
                    this.inputStreamReader =
                            new InputStreamReader(compressedBlockInputStream);
                }
            } else {
                if (!StringUtils.isBlank(encoding)) {
                    this.inputStreamReader =
                            new InputStreamReader(socket.getInputStream(),
                                    encoding);
                } else {
                    this.inputStreamReader =
                            new InputStreamReader(socket.getInputStream());
                }
            }
            this.reader = new SocketBlockReader(this.inputStreamReader);
        }
        return this.reader;
    }

    /**
     * Returns a Writer to write to the walker
     * 
     * @return Writer instance
     * @throws IOException
     */
    @Override
    public synchronized Writer getWriter()
            throws IOException
    {
        if (this.writer == null) {
            if (ENABLE_COMPRESSION) {
                CompressedBlockOutputStream compressedBlockOutputStream =
                        new CompressedBlockOutputStream(
                                socket.getOutputStream(),
                                4096);

                if (!StringUtils.isBlank(encoding)) {
                    this.outputStreamWriter =
                            new OutputStreamWriter(compressedBlockOutputStream,
                                    encoding);
                } else {
                    this.outputStreamWriter =
                            new OutputStreamWriter(compressedBlockOutputStream);
                }
            } else {
                if (!StringUtils.isBlank(encoding)) {
                    this.outputStreamWriter =
                            new OutputStreamWriter(socket.getOutputStream(),
                                    encoding);
                } else {
                    this.outputStreamWriter =
                            new OutputStreamWriter(socket.getOutputStream());
                }
            }

            this.writer = new SocketBlockWriter(8000, this.outputStreamWriter);
        }
        return this.writer;
    }

    /**
     * Dispose this message: the reader, the writer, and the socket will be
     * closed
     */
    @Override
    public synchronized void dispose()
    {
        // Do not do anything if disposed() has already been called
        if (!disposed) {
            if (logger.isDebugEnabled()) {
                logger.debug("Disposing client socket ["
                        + getClientName() + "] ...");
            }
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                    inputStreamReader = null;
                }
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                    outputStreamWriter = null;
                }
                if (socket != null) {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    socket = null;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Message successfully disposed");
                }
            } catch (IOException e) {
                logger.error("Error when disposing message", e, new Object[0]);
            } finally {
                // what an error left open is closed all the same
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(inputStreamReader);
                IOUtils.closeQuietly(writer);
                IOUtils.closeQuietly(outputStreamWriter);
                IOUtils.closeQuietly(socket);
                disposed = true;
            }
        }
    }

    /**
     * Dispose message's objects
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        if (!disposed) {
            dispose();
        }
    }

    /**
     * Get the client's address
     * 
     * @return String
     */
    public String getClientAddress()
    {
        return clientAddress;
    }

    @Override
    public String getClientIpAddress()
    {
        return clientIpAddress;
    }

    @Override
    public boolean isServerMessage()
    {
        return false;
    }
}
