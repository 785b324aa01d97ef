package com.quatetro.dispatcher.service.blob;

/**
 * Exception that may occur when resolving a {@link Blob}
 * 
 */
public class BlobDownloadException extends Exception {
    
    /**
     * A fixed serial version keeps serialized instances readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 3473352028616151125L;

	/**
     * Default constructor
     */
    public BlobDownloadException() {
        super();
    }

    /**
     * Creates a new instance of the class {@link BlobDownloadException}
     * 
     * @param message the exception's message
     */
    public BlobDownloadException(String message) {
        super(message);
    }
    
    /**
     * Creates a new instance of the class {@link BlobDownloadException}
     * 
     * @param cause the exception cause
     */
    public BlobDownloadException(Throwable cause) {
        // With only a cause, Throwable takes the message from the cause's toString.
        super(cause);
    }
    
    /**
     * Creates a new instance of the class {@link BlobDownloadException}
     * 
     * @param message the exception message
     * @param cause the exception cause
     */
    public BlobDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
