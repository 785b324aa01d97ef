/*
 * An unchecked exception that carries a SystemError and uses its description as the message.
 */
package com.quatetro.dispatcher.message;

public class SystemErrorException extends RuntimeException {

	private static final long serialVersionUID = -8279478223550361435L;
	
	private SystemError systemError;

	public SystemErrorException(SystemError systemError)
	{
		// The message is fixed here; a null argument fails with NullPointerException, and a later
		// setSystemError does not change the message.
		super(systemError.getDescription());
		this.systemError = systemError;
	}

	public SystemError getSystemError() {
		return systemError;
	}


	public void setSystemError(SystemError systemError) {
		this.systemError = systemError;
	}


	
}
