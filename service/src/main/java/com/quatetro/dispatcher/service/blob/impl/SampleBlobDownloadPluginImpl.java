package com.quatetro.dispatcher.service.blob.impl;

import com.quatetro.dispatcher.service.blob.Blob;
import com.quatetro.dispatcher.service.blob.BlobDownloadException;
import com.quatetro.dispatcher.service.blob.IBlobDownloadPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is a sample implementation for the
 * {@link IBlobDownloadPlugin} interface.
 * <p>
 * This implementation builds the {@link Blob} instance from a newly created
 * temporary file. In order to act as a plugin, it requires the URL of type
 * <code>custom://</code> .
 * <p>
 * Of course this is only a sample implementation and needs to be modified in
 * order to fulfill any real life requirement.
 *
 */
public class SampleBlobDownloadPluginImpl implements IBlobDownloadPlugin {

	/**
	 * {@inheritDoc}
	 */
	public boolean acceptsURL(String urlStr) {
		return urlStr != null && urlStr.startsWith("custom://");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws BlobDownloadException
	 *           if any IOException occurs during file operations.
	 */
	public Blob download(File destinationFolder, String url)
			throws BlobDownloadException {

		// Declaring resources
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		OutputStreamWriter out = null;

		try {
			// Creating temporary file in the destination folder
			File tmpFile = File.createTempFile("tmp-", "dat", destinationFolder);
			tmpFile.deleteOnExit();

			fos = new FileOutputStream(tmpFile);
			bos = new BufferedOutputStream(fos);
			out = new OutputStreamWriter(bos, "UTF-8");

			for (int i = 0; i < 1024; i++) {
				out.write(RandomStringUtils.randomAlphanumeric(512));
				out.write("\n");
			}

			// retrieving file name (this is quite dummy)
			String filename = StringUtils.substringAfterLast(url, "/");

			return new Blob(tmpFile, filename);

		} catch (IOException e) {
			throw new BlobDownloadException(
					"Unable to create temporary file", e);

		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(fos);
		}
	}
}
