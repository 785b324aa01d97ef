/*
 * Runs one HR Design Server session over a socket. The constructor builds the command line and
 * opens the connection. Then either start or startWithSecurityEnabled performs the handshake,
 * which sends a transaction code, checks a one-byte reply and finally writes the first 46 bytes of
 * the command line. After that, process streams each request over the same socket and always
 * returns the one response handler bound to it. validate checks whether the server is idle again
 * by probing with a short read, and stop closes the socket.
 */
package com.quatetro.dispatcher.process;

import com.quatetro.dispatcher.IServiceLocator;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServerProcessManager;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.InitializationException;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.response.ResponseHandler;
import com.quatetro.dispatcher.response.ServerProcessResponseHandler;
import com.quatetro.dispatcher.utils.Configuration;
import com.quatetro.dispatcher.utils.DispatcherUtils;
import com.quatetro.logging.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Server Open HR (CICS version).
 * 
 */
public class CicsServerProcess extends AbstractServerProcess {
	private final static Log	logger	= OPHRSLogger.transaction;

	private ServerProcessManager		processManager;

	/**
	 * The dispatcher command line that will be sent to design server once the transaction is started.
	 */
	private String						commandLine;
	/**
	 * Used by start; startWithSecurityEnabled takes its own code as an argument instead.
	 */
	private String						transactionCode	= null;
	private ServerProcessResponseHandler responseHandler   	= null;
	/**
	 * Creating an instance already connects, so a host or port failure surfaces here as
	 * InitializationException, before any start method is called.
	 */
	public CicsServerProcess(ServerProcessManager processManager, Configuration configuration,
	        IServiceLocator serviceLocator) throws InitializationException {
		//
		// Build the command line sent to the design server.
		//
		String[] com = new String[3];
		com[0] = processManager.getHeader();
		// leftPad only lengthens: a 9-character value gets six leading zeros, and a port of 80
		// becomes "0080". Longer values pass through unchanged.
		com[1] = StringUtils.leftPad(configuration.getDesignServerCallbackAddress(), 15, '0');
		com[2] = StringUtils.leftPad(Integer.toString(configuration.getPort()), 4, '0');
		// The result is the header, the padded callback address and the padded port, each followed
		// by a single space.
		commandLine = StringUtils.join(com, ' ') + ' ';

		if (logger.isDebugEnabled())
			logger.debug(String.format("CICS Transaction CmdLine V7=%s", commandLine));

		//
		// Initialisation de la connexion au serveur design.
		//
		this.processManager = processManager;
		transactionCode = configuration.getTransactionCode();
		try {
			//
			// Allocate process
			//
			socket = new Socket(configuration.getDesignServerAddress(), configuration.getPort());
		} catch (UnknownHostException uhe) {
			throw new InitializationException(String.format("Unknown host for HR Design Server: %s", configuration
			        .getDesignServerAddress()));
		} catch (IOException e) {
			throw new InitializationException(String.format("Host=%s; Port=%s; Transaction=%s: %s", configuration
			        .getDesignServerAddress(), configuration.getPort(), transactionCode, e.getMessage()));
		}

		//
		// Keep the socket alive.
		//
		try {
			// The JVM version is compared as a string, and any failure to enable keep-alive is
			// ignored.
			if (DispatcherUtils.getJavaVirtualMachineVersion().compareTo("1.3.0") >= 0) socket.setKeepAlive(true);
		} catch (Exception ignore) {
		}

		// The handler is built once on this socket and shared by every later call to process.
		responseHandler = new ServerProcessResponseHandler(socket, serviceLocator);
	}

	/**
	 * Sends the transaction code and credentials, expects a positive reply byte for the security
	 * check, then a second reply byte for the transaction, and only then writes the command line.
	 */
	@Override
	public void startWithSecurityEnabled(String transactionCode, String userCode, String password,
			String newPassword) throws InitializationException{
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			InputStream is = socket.getInputStream();

			// Padding and then cutting with substring makes each part exactly its width: "AB"
			// becomes "AB  " and "ABCDE" becomes "ABCD". A null argument stays null after padding,
			// so substring throws, and the catch below reports that.
			String _transactionCode = org.apache.commons.lang.StringUtils.rightPad(transactionCode, 4,' '); 
			String _userCode = org.apache.commons.lang.StringUtils.rightPad(userCode, 8,' '); 
			String _password = org.apache.commons.lang.StringUtils.rightPad(password, 8,' '); 
			String _newPassword = org.apache.commons.lang.StringUtils.rightPad(newPassword, 8,' '); 
			
			// The body is 30 characters: a 4-character code, a comma, and three 8-character values
			// separated by colons.
			StringBuilder sb = new StringBuilder();
			sb.append(_transactionCode.substring(0, 4)).append(",") ;
			sb.append(_userCode.substring(0, 8)).append(":");;
			sb.append(_password.substring(0, 8)).append(":");;;
			sb.append(_newPassword.substring(0, 8));
			String messageBody = sb.toString();

			// Only the transaction and user codes are logged, not the password fields.
			if (logger.isDebugEnabled())
				logger.debug(_transactionCode.substring(0, 4) + "," + _userCode.substring(0, 8));

			dos.write(messageBody.getBytes(OpenHRServer.getConfiguration().getEncoding()), 0, messageBody.length());
			byte[] reply = new byte[1];
			is.read(reply);

			// On a rejected check, up to 160 bytes that are already available are read for detail,
			// the streams and socket are closed, and an exception is raised.
			if(!isTransactionReplyOk(reply)){
				//try get more info
				byte[] data = null;
				int offset = 0;
				int dataLength = is.available();
				if (dataLength > 0) {
					if (dataLength > 160) {
						dataLength = 160;
					}
					data = new byte[dataLength];
					is.read(data);
					
					dos.close();
					is.close();
					stop();
					// A 52-byte reply carries a six-character status at offset 44; the code maps
					// 000004 to 000020 onto the messages below, and any other status reports the
					// whole reply.
					if(dataLength == 52){
						String s = new String(data,44,6,OpenHRServer.getConfiguration().getEncoding()); 
						if(s.equalsIgnoreCase("000004"))
							throw new InitializationException("RACF Checked with User Id invalid !");
						else if(s.equalsIgnoreCase("000008"))
							throw new InitializationException("RACF Checked with Password invalid !");
						else if(s.equalsIgnoreCase("000012"))
							throw new InitializationException("RACF Checked with Password expired !");
						else if(s.equalsIgnoreCase("000016"))
							throw new InitializationException("RACF Checked with Password revoked !");
						else if(s.equalsIgnoreCase("000020"))
							throw new InitializationException("RACF Checked with New Password recently used !");
						else
							throw new InitializationException(String.format("RACF Checked with %s", (new String(data, offset, dataLength, OpenHRServer.getConfiguration().getEncoding()))));
					}
					throw new InitializationException(String.format("RACF Checked failed with error messgae %s", new String(data, offset, dataLength, OpenHRServer.getConfiguration().getEncoding())));
				}
				// Reached when nothing further was available, so only the single reply byte is
				// reported.
				throw new InitializationException(String.format("RACF Checked failed with unknown response:%s!", new String(reply, OpenHRServer.getConfiguration().getEncoding())));
			}
			// RACF check passed, now read the transaction reply
			is.read(reply);
			
			// The second reply byte must pass the same test that start applies to its first reply.
			if(!isTransactionOk(reply)){
				byte[] data = null;
				int offset = 0;
				int dataLength = is.available();
				if (dataLength > 0) {
					if (dataLength > 160) {
						dataLength = 160;
					}
					data = new byte[dataLength];
					offset = 0;
					is.read(data);
				}
				dos.close();
				is.close();
				stop();
				if (dataLength > 0) {
					throw new InitializationException(String.format("CICS TRANSACTION Failed (%s)!", new String(data, OpenHRServer.getConfiguration().getEncoding())));
				}
				throw new InitializationException(String.format("CICS TRANSACTION Failed (%s)!", new String(reply, OpenHRServer.getConfiguration().getEncoding())));
			}
			// The command line is sent only after both replies have passed.
			dos.write(commandLine.getBytes(OpenHRServer.getConfiguration().getEncoding()), 0, 46);
			dos.flush();
	        return;
		} catch (Exception e) {
			// Every exception raised in the try block, the InitializationExceptions above
			// included, is wrapped again here with this prefix.
			throw new InitializationException(String.format("CICS TRANSACTION Failed %s", e.getMessage()));
		}
	}
	
	private  boolean isTransactionReplyOk(byte[] reply){
		return (reply[0] == '9' || reply[0] == 249 || reply[0] == (byte)0xf9);
	}

	//Character C
	//EBCDIC 	195 (0xc3).
	private  boolean isTransactionOk(byte[] reply){
		// True when the byte matches the value given in the comment above.
		return reply[0] == 0xc3  || reply[0] == (byte)0xc3 ;
	}
	/**
	 * The same handshake as startWithSecurityEnabled, but with a single reply check.
	 */
	@Override
	public void start() throws InitializationException {
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			InputStream is = socket.getInputStream();

			// First, send the transaction code to HR Design Server
			dos.write(transactionCode.getBytes(OpenHRServer.getConfiguration().getEncoding()), 0, transactionCode
			        .length());

			byte[] reply = new byte[1];
			is.read(reply);

			// On failure, up to 160 available bytes are read for the message and the socket is
			// closed before the exception is thrown.
			if(!isTransactionOk(reply)){
				byte[] data = null;
				int offset = 0;
				int dataLength = is.available();
				if (dataLength > 0) {
					if (dataLength > 160) {
						dataLength = 160;
					}
					data = new byte[dataLength];
					offset = 0;
					is.read(data);
				}
				dos.close();
				is.close();
				stop();
				if (dataLength > 0) {
					throw new InitializationException(String.format("CICS TRANSACTION Code Error :(%s%s)!", dataLength, new String(data, OpenHRServer.getConfiguration().getEncoding())));
				}
				
				throw new InitializationException(String.format("CICS TRANSACTION Failed with unknown response (%s)!", new String(reply, OpenHRServer.getConfiguration().getEncoding())));
			}
		
			dos.write(commandLine.getBytes(OpenHRServer.getConfiguration().getEncoding()), 0, 46);
			dos.flush();
		} catch (IOException e) {
			// Any I/O error, including an unsupported configured encoding, is reported as
			// InitializationException.
			throw new InitializationException(String.format("CICS TRANSACTION start Failed:%s",e.getMessage()));
		}
	}

	/**
	 * Also called from the handshake error paths, so any instance that failed to start has already
	 * released its socket.
	 */
	@Override
	public void stop() {
		if (socket != null) {
			try {
				if (logger.isDebugEnabled()) logger.debug("Disposing CICS server process ...");
				socket.close();
				if (logger.isDebugEnabled()) logger.debug("CICS server process successfully disposed");
			} catch (IOException ioe) {
				logger.error("Error when closing socket", ioe);
			}
		}
	}

	@Override
	public boolean isImmediatelyUsable() {
		return true;
	}

	/**
	 * Maps a read failure to false, so a broken connection is reported as unusable rather than
	 * thrown.
	 */
	@Override
	public boolean validate() {
		try {
			return isAlive();
		} catch (ReadWriteException e) {
			return false;
		}
	}

	/**
	 * Test if the socket is still usable by reading from it with a short timeout. A read timeout means the server
	 * is waiting and can be used again.
	 * 
	 * @return true if server is alive
	 */
	private boolean isAlive() throws ReadWriteException {
		InputStream is = null;
		try {
			// A 9 ms read timeout turns the blocking read into a probe. A timeout means no pending
			// data, and the process can be reused. Receiving a byte or end of stream falls through
			// to false.
			socket.setSoTimeout(9);
			is = socket.getInputStream();

			byte[] array = new byte[1];
			is.read(array);
		} catch (InterruptedIOException iie) {
			// Ce qui signifie que le serveur liberant l'echange permet a ce qu'on l'utilise de nouveau
			return true;
		} catch (Exception e) {
			throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, e.getMessage(), processManager);
		} finally {
			try {
				// Restores blocking reads with no timeout, so later response reads on this socket
				// do not time out.
				socket.setSoTimeout(0);
			} catch (SocketException sockete) {
			}
		}

		//
		// Can't use reply ...
		//
		return false;
	}

	/**
	 * Copies the whole request from the message reader into a block writer on the socket, then
	 * closes both quietly even when the copy fails.
	 */
	@Override
	public ResponseHandler process(ServiceMessage msg) throws ReadWriteException {
		Reader reader = null;
		Writer writer = null;
		try {
			//
			// Send a message to design server
			//
			reader = msg.getReader();
			writer = getWriter();
			IOUtils.copy(reader, writer);
		} catch (IOException e) {
			// A copy failure is reported as a write-to-process error tied to this process manager.
			throw new ReadWriteException(ReadWriteException.TYPE_WRITE_TO_PROCESS, e.getMessage(), processManager);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}

		// The response is not read here; the caller reads it through the shared handler.
		return responseHandler;
	}

}
