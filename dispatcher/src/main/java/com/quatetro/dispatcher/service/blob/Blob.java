package com.quatetro.dispatcher.service.blob;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Represents a Binary Large Object.
 * 
 */
public class Blob {

    /**
     * The blob name
     */
    private final String name;

    /**
     * The downloaded file
     */
    private final File file;

    /**
     * Creates a new instance of the class {@link Blob}
     * 
     * @param file the downloaded file
     * @param name the blob name
     * @throws IllegalArgumentException if the file is null
     * @throws IllegalArgumentException if the file doesn't denote a valid file
     * @throws IllegalArgumentException if the blob name is blank
     */
    public Blob(File file, String name) {
	// Null is checked first, so exists() and isFile() never see null. A directory fails the isFile
	// check.
	Validate.notNull(file, "The given file doesn't exist");
	Validate.isTrue(file.exists(), "The given file <" + file.getAbsolutePath() + "> doesn't exist");
	Validate.isTrue(file.isFile(), "The given file <" + file.getAbsolutePath() + "> doesn't denote a file");
	// Blank covers null, empty and whitespace-only names.
	Validate.isTrue(!StringUtils.isBlank(name), "The given BLOB name <" + name + "> is blank");
	// Both fields are final and validated, so the getters never return null.
	this.file = file;
	this.name = name;
    }

    /**
     * Gets the downloaded file
     * 
     * @return the downloaded file
     */
    public File getFile() {
	return file;
    }

    /**
     * Gets the BLOB name
     * 
     * @return the BLOB name
     */
    public String getName() {
	return name;
    }
    
}
