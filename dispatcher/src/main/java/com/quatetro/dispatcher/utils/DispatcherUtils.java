package com.quatetro.dispatcher.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class contains some useful methods to manage specific tasks for the
 * dispatcher
 */
public class DispatcherUtils {

	// The length of the TCP/IP message header
	public static final int MESSAGE_HEADER_LENGTH = 24;

	/**
	 * Determines whether the OS used is an i5/OS OS or not.
	 * @return true if the OS used is an i5/OS OS false if the OS used is not an i5/OS OS.
	 */
	public static boolean isAS400OperatingSystem() {
		// Exact match, unlike the prefix tests used for Windows and Unix.
		return "OS/400".equals(getOperatingSystemProperty());
	}

	/**
	 * Returns the value of the operating system property
	 * @return the value of the operating system property.
	 * If the property is not defined, returns "OS"
	 */
	public static String getOperatingSystemProperty() {
		// The default "OS" matches none of the OS tests, so an unset property counts as neither
		// Windows, Unix nor i5/OS.
		return System.getProperty("os.name", "OS");
	}
	
	/**
	 * Returns the value of the jvm version property
	 * @return the value of the jvm property.
	 * If the property is not defined, returns "1.0"
	 */
	public static String getJavaVirtualMachineVersion() {
		return System.getProperty("java.vm.version", "1.0");
	}

	/**
	 * Determines whether the OS used is a Windows OS or not.
	 * @return true if the OS used is a Windows OS false if the OS used is not
	 * a Windows OS.
	 */
	public static boolean isWindowsOperatingSystem() {
		return getOperatingSystemProperty().startsWith("Windows");
	}

	/**
	 * Determines whether the OS used is a Unix OS or not.
	 * @return true if the OS used is a Unix OS false if the OS used is not
	 * a Unix OS.
	 */
	public static boolean isUnixOperatingSystem() {
		String osName = getOperatingSystemProperty();
		// Prefix tests; an OS name not listed here is not treated as Unix.
		return osName.startsWith("AIX")
			|| osName.startsWith("HP-UX")
			|| osName.startsWith("Linux")
			|| osName.startsWith("LINUX")
			|| osName.startsWith("Irix")
			|| osName.startsWith("Mac OS X")
			|| osName.startsWith("Solaris")
			|| osName.startsWith("SunOS");
	}

	/**
	 * This method kills the COBOL program's process if it became a zombie process.
	 * @param processId the id of the process to kill
	 * @throws java.io.IOException
	 */
	public static void killProcess(String processId) throws IOException {
		try {
			// Waits one second before killing; an interrupt only shortens the wait.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		if (isWindowsOperatingSystem()) {
			// Kill the process on Windows
			try {
				// Ids of 100 or less are never killed, and a non-numeric id fails inside the try
				// and is ignored; /T also ends the process's child processes.
				if (Long.parseLong(processId) > 100) {
					Runtime.getRuntime().exec("taskkill.exe /F /PID " + processId + " /T");
				}
			} catch (Exception e) {
			}
		} else if (isAS400OperatingSystem()) {
			// Kill the process on i5/OS
			AS400.kill(processId);
		} else {
			// Kill the process on other OS
			try {
				if (Long.parseLong(processId) > 100) {
					// kill -9 sends SIGKILL, which the process cannot catch.
					Runtime.getRuntime().exec("kill -9 " + processId);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This method copies a stream from the given reader, to the given writer
	 * @param input the source stream reader
	 * @param output the destination stream writer
	 * @param inputDataLength the length of data to copy
	 * @param buffSize the size of the copy buffer
	 * @return the result of the last read
	 * @throws java.io.IOException 
	 */
	public static int copyStream(Reader input, Writer output, long inputDataLength, int buffSize) throws IOException {
		char[] buffer = new char[buffSize];
		int count = 0;

		// Reads at most buffSize chars at a time until inputDataLength chars are copied or the
		// stream ends, e.g. length 10 and buffer 4 gives reads of 4, 4 and 2.
		for (long l = inputDataLength; l > 0;) {
			count = l > buffSize ? buffSize : (int) l;
			count = input.read(buffer, 0, count);
			if (count > 0) {
				output.write(buffer, 0, count);
				l -= count;
			} else if (count < 0) {
				break;
			}
		}
		// The size of the last chunk read, -1 if the stream ended early, or 0 when inputDataLength
		// is 0 or less.
		return count;
	}
	
	/**
	 * This method sends a system error 98 to the client side before closing the socket. 
	 * @param writer the writer to send the error to
	 * @param function the intended function, ex. "LC"
	 * @param subFunction the intended subfunction, ex. "BV"
	 * @param message the text message 
	 */
	public static void sendSystemError(Writer writer, String function, String subFunction, String message) {
		// strip the WC or RP prefix
		if (message.startsWith("WC") || message.startsWith("RP")) {
			// Only the two-letter prefix is removed, so the "98" test below sees the code that
			// follows it.
			message = message.substring(2);
		}
		// exclude error codes 98
		if (!message.startsWith("98")) {
			// Fixed-width fields in order: "98", "L", "C", "BHR", the function and subfunction, a
			// 30-character label, 15 zeros and 105 spaces.
			try {
				// build a system error (function 98)
				writer.write("98");
				writer.write("L");
				writer.write("C");
				writer.write("BHR");
				writer.write(function);		// requested function
				writer.write(subFunction);	// requested subfunction
				writer.write("Dispatcher Error              ");
				writer.write("000000000000000");
				writer.write(StringUtils.repeat(" ", 105));

				// message length and text
				writer.write(StringUtils.leftPad(Integer.toString(message.length()), 3, '0'));
				// The text follows its length as three zero-padded digits, e.g. 7 characters give
				// "007"; leftPad does not truncate, so lengths over 999 give more digits.
				writer.write(message);
			} catch (Exception e) {
			} finally {
				// The writer is closed even when a write fails; write errors are ignored.
				IOUtils.closeQuietly(writer);
			}
		}
	}
}
