package com.quatetro.dispatcher.trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * This class provides the primitives to a simply tracing facility. The
 * trace is simply a flat file.
 */
public class Trace {

	// The file representing the trace
	// Invariant: is not null
	private final File file;

	// The file output stream to write into the trace
	private FileOutputStream fileOutputStream;

	// A buffered output stream associated with the file output stream
	private BufferedOutputStream bufferedOutputStream;

	// A writer associated with the buffered output stream
	private OutputStreamWriter outputStreamWriter;

	// The boolean set to true when the trace is started
	// Invariant. When equals to true, the trace has been started. When
	// equals to false, the trace has not started or stopped.
	private boolean started = false;

	// The boolean set to true if the new file is written at the end
	// of the file
	private boolean append = true;

	/**
	 * Builds a trace from a file. The new trace content is written at
	 * the end of this file.
	 * @param file the file where traces are to be written to.
	 */
	public Trace(File file) {
		// The file is final and checked only here, so every later method can use it without a null
		// check.
		Validate.isTrue(file != null, "The given file is null");
		
		this.file = file;
	}

	/**
	 * Builds a trace from a file. When <code>append</code> is
	 * <code>false</code>, the previous content of the file is erased when
	 * the trace is started.
	 * @param file the file where traces are to be written to.
	 * @param append If <code>true</code>, then bytes will be written
	 * to the end of the file rather than the beginning. 
	 */
	public Trace(File file, boolean append) {
		// Delegating first applies the null check on the file before the append flag is recorded.
		this(file);
		
		this.append = append;
	}

	/**
	 * Implements the primitive to start the trace.
	 */
	public synchronized void start() {
		// A second start would reassign the three stream fields without closing the open ones, so
		// it is refused while started.
		if (started) {
			throw new IllegalArgumentException(
					"The trace is already started");
		}
		try {
			fileOutputStream = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unable to open trace file <" + file + ">");
		}
		// The writer sits over a buffer over the file stream, so text reaches the file only on
		// flush or stop.
		bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
		outputStreamWriter = new OutputStreamWriter(bufferedOutputStream);
		// The flag is set last, after all three streams have been assigned.
		started = true;
	}

	/**
	 * Implements the primitive to stop the trace.
	 */
	public synchronized void stop() {
		if (!started) {
			throw new IllegalArgumentException(
				"The trace hasn't been started");			
		}

		// Closes the streams
        IOUtils.closeQuietly(outputStreamWriter);
        // The writer was closed first so its buffered characters go through the buffer to the
        // file; closing the lower streams again is quiet.
        IOUtils.closeQuietly(bufferedOutputStream);
        IOUtils.closeQuietly(fileOutputStream);
		
		// Stops the trace
		started = false;
	}

	/**
	 * Implements the primitive to write a trace in the trace file.
	 * @param message the message to writes at the end of the trace file.
	 */
	public synchronized void trace(String message) {
		// Writing is only possible between start and stop, when the writer exists and is open.
		if (!started) {
			throw new IllegalArgumentException(
					"The trace hasn't been started");			
		}

		// Writes to the char writer
		try {
			// Each message becomes one line ended by "\n", encoded with the writer's default
			// charset.
			outputStreamWriter.write(message);
			outputStreamWriter.write("\n");
		} catch (IOException e) {
			// I/O failures surface as unchecked exceptions, so callers need no throws clause.
			throw new RuntimeException("I/O error when writing trace message");
		}
	}

	/**
	 * Implements the primitives to flush the trace.
	 */
	public synchronized void flush() {
		if (!started) {
			throw new IllegalArgumentException(
					"The trace hasn't been started");			
		}

		try {
			// Pushes buffered characters to the file without closing it; the trace stays started.
			outputStreamWriter.flush();
		} catch (IOException e) {
			throw new RuntimeException("I/O error when flushing trace");
		}
	}

	/**
	 * After a trace call, this method returns if the trace is currently
	 * activated or not
	 * @return the trace started property
	 */
	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * @return the trace file
	 */
	public File getFile() {
		return file;
	}
}
