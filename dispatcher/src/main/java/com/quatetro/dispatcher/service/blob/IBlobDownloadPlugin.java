package com.quatetro.dispatcher.service.blob;

import java.io.File;

/**
 * Represents a Binary-Large-Object downloading plug-in.
 * 
 */
public interface IBlobDownloadPlugin {
    
    /**
     * Tells if the instance handles the given URL
     * 
     * @param url the URL to check
     * @return <code>true</code> if the given url is handled by the receiver
     *         , <code>false</code> otherwise
     */
    boolean acceptsURL(String url);
    
    /**
     * Downloads the BLOB referenced by the given url
     * 
     * @param destinationDirectory the destination directory 
     * @param url the URL referencing the blob
     * @return an instance of {@link Blob}
     * @throws BlobDownloadException if an error occurred
     * @throws NullPointerException if the given URL is null
     * @throws IllegalArgumentException if the given url is blank
     * @throws NullPointerException if the directory is null
     * @throws IllegalArgumentException if the given directory doesn't exist
     */
    Blob download(File destinationDirectory, String url) throws BlobDownloadException;
}
