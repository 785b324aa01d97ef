/*
 * Handles the "*ARCHIV" dispatcher request, which names an archive volume and carries a list of
 * files as encoded character data. Each file is spooled to a temporary file in the work directory,
 * decoded by BlobUtils into a second temporary file, and paired with its target path. Once all
 * file data has been read, the volume is resolved against the system topology, a blank name
 * meaning the environment's default. The decoded files are then copied into a local directory or
 * uploaded over FTP, depending on the volume's FTP link. The reply is the dispatcher code followed
 * by "00", or by "99" and a length-prefixed message.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.blob.BlobUtils;
import com.quatetro.commons.ftp.FtpClientConfiguration;
import com.quatetro.commons.ftp.FtpException;
import com.quatetro.commons.ftp.FtpMakeDirectoryAction;
import com.quatetro.commons.ftp.FtpManager;
import com.quatetro.commons.ftp.FtpUploadFileAction;
import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.response.StreamResponseHandler;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.logging.Log;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.topology.IArchiveVolumeFunction;
import com.quatetro.openhr.topology.IFtpLink;
import com.quatetro.openhr.topology.IFunction;
import com.quatetro.openhr.topology.ISystemTopology;
import com.quatetro.wutil.WFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class ArchivingService extends ContextAwareService {

	/**
	 * Checked exception thrown by the local and remote archiving steps. In processConcrete it
	 * falls into the generic Exception branch and is wrapped in a ServiceException.
	 */
	private static final class ArchivingException extends Exception {

		private static final long serialVersionUID = 731553089897026043L;

		public ArchivingException() {
			super();
		}

		public ArchivingException(String message, Throwable cause) {
			super(message, cause);
		}

		public ArchivingException(String message) {
			super(message);
		}

		public ArchivingException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Pairs a decoded temporary file with the relative path it must get inside the volume.
	 * Validate throws IllegalArgumentException for a null, missing, non-regular or unreadable
	 * file, or for a blank path.
	 */
	private static final class FileToArchive {

		private final File file;

		private final String path;

		public FileToArchive(File file, String path) {
			super();

			Validate.isTrue(file != null, "The given file is null");
			Validate.isTrue(file.exists(), "The given file <" + file.getAbsolutePath() + "> doesn't exist");
			Validate.isTrue(file.isFile(), "The given path <" + file.getAbsolutePath() + "> doesn't denote a file");
			Validate.isTrue(file.canRead(), "The given file <" + file.getAbsolutePath() + "> can't be read");
			Validate.isTrue(!StringUtils.isBlank(path), "The given path <" + path + "> is blank");

			this.file = file;
			this.path = path;
		}
	}

	private static final Log logger = OPHRSLogger.main;

	private static final String RETURN_CODE_SUCCESS = "00";

	private static final String RETURN_CODE_ERROR = "99";

	/**
	 * Fetched from the server context on first use and reused afterwards.
	 */
	private ISystemTopology systemTopology;

	public ArchivingService() {
		super("*ARCHIV");
	}

	/**
	 * A missing default throws a plain Exception, which processConcrete turns into a
	 * ServiceException rather than a "99" reply.
	 */
	private String getDefaultArchiveVolume() throws Exception {
		IFunction defaultFunction = getSystemTopology().getEnvironment().getDefaultFunction(IFunction.Type.ARCHIVE_VOLUME);

		if (defaultFunction == null) throw new Exception("Unable to resolve default archive volume");

		return defaultFunction.getName();
	}

	private ISystemTopology getSystemTopology() throws Exception {
		if (systemTopology == null) systemTopology = OpenHRServer.getContext().getSystemTopologyProvider().getSystemTopology();
		return systemTopology;
	}

	/**
	 * Sends an error response to the caller.
	 */
	private void returnError(StreamResponseHandler responseHandler, String errorMessage) throws IOException {
		responseHandler.append(MessageDescription.S_DISPATCHER.getCode(), 2);
		responseHandler.append(RETURN_CODE_ERROR, 2);
		// The message length goes into a three-character field, and the message text follows it.
		responseHandler.append(Integer.toString(errorMessage.length()), 3);
		responseHandler.append(errorMessage, errorMessage.length());
	}

	@Override
	protected void processConcrete(ServiceMessage message, HRReaderHelper helper) throws ServiceException {

		// Declared outside the try so that the finally block can delete every decoded file
		// gathered so far, whatever the outcome.
		List<FileToArchive> filesToArchive = new ArrayList<FileToArchive>();

		try {
			// create the response handler
			StreamResponseHandler responseHandler = new StreamResponseHandler(message);

			// skip the message entries until the data formally begins
			helper.skip(ServiceMessage.HEADER_LENGTH);

			// *************************************************
			// read formally service data
			// *************************************************
			if (logger.isDebugEnabled()) logger.debug("Processing an ARCHIVE_FILES request ...");

			// read the name of the archive volume to store files onto
			String archiveVolume = helper.readString(12);
			// The volume name is a fixed 12-character field and may be blank.
			if (logger.isDebugEnabled()) logger.debug("Target archive volume is <" + archiveVolume + ">");

			// The file count is a 2-character unsigned field; a count of 0 skips the loop and
			// still ends in a success reply.
			int archiveCount = helper.readUnsignedInteger(2);
			if (logger.isDebugEnabled()) logger.debug("There is (are) " + Integer.toString(archiveCount) + " file(s) to archive. Reading files ...");

			// *************************************************
			// loop through all the files to be archived
			// *************************************************
			for (int i = 0; i < archiveCount; i++) {
				if (logger.isDebugEnabled()) logger.debug("Reading data for file " + Integer.toString(i + 1) + " out of " + Integer.toString(archiveCount) + " ...");

				// read the file path
				String path = helper.readVariableString(3);
				// Each entry is a variable string read with a length field of size 3, followed by
				// an 8-character data length and then exactly that many characters.
				if (logger.isDebugEnabled()) logger.debug("File path is <" + path + ">");

				// read field data length
				long dataLength = helper.readUnsignedLong(8);
				if (logger.isDebugEnabled()) logger.debug("Length for (file) data is " + Long.toString(dataLength) + " char long");

				File tempDirectory = new File(DirectoryManager.getWorkDirName());
				File encodedFile = File.createTempFile("encoded-data", ".dat", tempDirectory);
				// Both temporary files are created in the dispatcher work directory before any
				// data is read.
				File decodedFile = File.createTempFile("decoded-data", ".dat", tempDirectory);

				// write the encoded data to a file
				if (logger.isDebugEnabled()) logger.debug("Saving encoded data to <" + encodedFile.getAbsolutePath() + "> ...");
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bufferedOutputStream = null;
				OutputStreamWriter outputStreamWriter = null;
				try {
					fileOutputStream = new FileOutputStream(encodedFile);
					bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
					outputStreamWriter = new OutputStreamWriter(bufferedOutputStream);
					char[] buffer = new char[1024];
					int count = 0;
					// Copies exactly dataLength characters in chunks of at most 1024. For example,
					// 2500 characters are read as 1024, 1024 and 452. The OutputStreamWriter has
					// no charset argument, so it encodes with the platform default.
					long remainingDataLength = dataLength;
					while (remainingDataLength > 0) {
						count = (int) Math.min(remainingDataLength, buffer.length);
						helper.read(buffer, 0, count);
						outputStreamWriter.write(buffer, 0, count);
						remainingDataLength -= count;
					}
				} finally {
					// The outermost writer is closed first so that its buffered characters are
					// flushed down the stream chain before the inner streams close.
					if (outputStreamWriter != null) IOUtils.closeQuietly(outputStreamWriter);
					if (bufferedOutputStream != null) IOUtils.closeQuietly(bufferedOutputStream);
					if (fileOutputStream != null) IOUtils.closeQuietly(fileOutputStream);
				}

				// decode the data
				if (logger.isDebugEnabled()) logger.debug("Decoding data to <" + decodedFile.getAbsolutePath() + "> ...");
				BlobUtils.decodeContent(encodedFile, decodedFile);

				if (logger.isDebugEnabled()) logger.debug("Deleting encoded data file ...");
				// A failed delete of the encoded file is only logged and does not stop the
				// request.
				if (!encodedFile.delete()) logger.error("9011", new Object[] { encodedFile.getAbsolutePath() });

				// Once in this list, the decoded file is covered by the cleanup in the finally
				// block.
				filesToArchive.add(new FileToArchive(decodedFile, path));
			}

			// The volume is checked only after every file's data has been consumed from the
			// request. An error reply returns early, and the finally block still deletes the
			// decoded files.
			if (StringUtils.isBlank(archiveVolume)) {
				archiveVolume = getDefaultArchiveVolume();
				if (logger.isDebugEnabled()) logger.debug("Archive volume name is blank. Using default archive volume <" + archiveVolume + "> ...");
			} else {
				IFunction function = getSystemTopology().getEnvironment().getFunction(archiveVolume);
				if (function == null) {
					returnError(responseHandler, "The named archive volume <" + archiveVolume + "> doesn't exist");
					return;
				} else if (!IFunction.Type.ARCHIVE_VOLUME.equals(function.getType())) {
					returnError(responseHandler, "The named function <" + archiveVolume + "> doesn't denote an archive volume");
					return;
				}
			}
			// A named volume has already passed the ARCHIVE_VOLUME type check above. The default
			// volume's name came from getDefaultFunction for that type.
			IArchiveVolumeFunction archiveVolumeFunction = (IArchiveVolumeFunction) getSystemTopology().getEnvironment().getFunction(archiveVolume);

			// An empty file list skips archiving but still produces the success reply.
			if (!filesToArchive.isEmpty()) {
				if (logger.isDebugEnabled()) logger.debug("Archiving " + filesToArchive.size() + " files ...");
				archiveFiles(archiveVolumeFunction, filesToArchive);
				if (logger.isDebugEnabled()) logger.debug("Successfully archived " + filesToArchive.size() + " files");
			}

			// write a return code to the caller
			responseHandler.append(MessageDescription.S_DISPATCHER.getCode(), 2);
			responseHandler.append(RETURN_CODE_SUCCESS, 2);
		} catch (ReadWriteException e) {
			throw new ServiceException("Read/Write error when processing service", e);
		} catch (IOException e) {
			throw new ServiceException("I/O error when processing service", e);
		} catch (Exception e) {
			// ArchivingException, the IllegalArgumentException from Validate, and topology lookup
			// failures all end up here.
			throw new ServiceException("Error when archiving files", e);
		} finally {
			if (!filesToArchive.isEmpty()) {
				for (FileToArchive fileToArchive : filesToArchive) {
					if (fileToArchive.file.exists()) {
						if (logger.isDebugEnabled()) logger.debug("Deleting temporary file <" + fileToArchive.file.getAbsolutePath() + "> ...");
						if (!fileToArchive.file.delete()) logger.error("9011", new Object[] { fileToArchive.file.getAbsolutePath() });
						if (logger.isDebugEnabled()) logger.debug("Successfully deleted temporary file <" + fileToArchive.file.getAbsolutePath() + ">");
					}
				}
			}
		}
	}

	/**
	 * Copies the files one by one into the local volume directory. The first failure stops the
	 * loop, and files copied before it stay in place.
	 */
	private void archiveFilesToLocalArchiveVolume(String directory, List<FileToArchive> filesToArchive) throws ArchivingException {
		String fileName = null;
		for (Iterator<FileToArchive> iter = filesToArchive.iterator(); iter.hasNext();) {
			FileToArchive curFileToArchive = iter.next();
			try {
				fileName = curFileToArchive.file.getName();

				File targetFile = new File(directory, curFileToArchive.path);
				// Resolving "." under the directory makes the canonical base the directory itself.
				// A path such as "../x" canonicalises outside that base and is rejected before
				// anything is written.
				if (!isInsideDirectory(new File(directory, "."), targetFile)) {
					throw new ArchivingException("The file path <" + curFileToArchive.path + "> is outside of the archive volume");
				}

				if (!targetFile.getParentFile().exists()) {
					if (logger.isDebugEnabled()) logger.debug("Creating directory <" + targetFile.getParent() + " > ...");
					// A failed mkdirs is only logged as a warning, and the copy is still
					// attempted.
					if (!targetFile.getParentFile().mkdirs()) logger.warn("2010", new Object[] { targetFile.getParentFile().getAbsolutePath() });
				}

				WFile.copyFileToFile(curFileToArchive.file, targetFile);
				if (logger.isDebugEnabled()) logger.debug("File <" + curFileToArchive.file.getName() + "> stored as <" + curFileToArchive.path + "> in local directory " + directory);
			} catch (IOException e) {
				// Only IOException is wrapped here; the path check above throws its
				// ArchivingException directly.
				throw new ArchivingException("Unable to archive file <" + fileName + "> to the local repository", e);
			}
		}
	}

	/**
	 * Queues directory-creation and upload actions on one FtpManager and runs them together
	 * through execute(). A false result becomes an ArchivingException.
	 */
	private void archiveFilesToRemoteDirectory(FtpClientConfiguration configuration, String remoteDirectory, List<FileToArchive> filesToArchive) throws ArchivingException {
		// One trailing slash is removed so the joins below do not produce "//".
		if (remoteDirectory.endsWith("/")) {
			remoteDirectory = StringUtils.chop(remoteDirectory);
		}
		try {
			FtpManager manager = new FtpManager(configuration);

			Set<String> alreadyMadeDirectories = new TreeSet<String>();

			for (Iterator<FileToArchive> iter = filesToArchive.iterator(); iter.hasNext();) {
				FileToArchive curFileToArchive = iter.next();
				// Any ".." segment, separated by either slash, rejects the whole batch before
				// anything is uploaded.
				if (containsParentReference(curFileToArchive.path)) {
					throw new ArchivingException("The file path <" + curFileToArchive.path + "> is outside of the archive volume");
				}
				FtpUploadFileAction uploadFileAction = new FtpUploadFileAction();

				uploadFileAction.setLocalDirectory(curFileToArchive.file.getParent());
				uploadFileAction.setLocalFilename(curFileToArchive.file.getName());
				if (StringUtils.contains(curFileToArchive.path, '/')) {
					// For remote "/arch" and path "a/b/f.txt", this gives "/arch/a/b". Directory
					// actions are queued for "/arch", "/arch/a" and "/arch/a/b", and the upload
					// targets "/arch/a/b" with the name "f.txt".
					String remoteSubDirectory = remoteDirectory + "/" + StringUtils.substringBeforeLast(curFileToArchive.path, "/");
					List<String> directories = getTraversedDirectories(remoteSubDirectory);
					for (Iterator<String> it = directories.iterator(); it.hasNext();) {
						String curPath = it.next();
						// The startsWith test skips ancestors of the volume root, such as "/data"
						// for "/data/arch". The set makes sure that a directory shared by several
						// files is queued only once.
						if (curPath.startsWith(remoteDirectory) && !alreadyMadeDirectories.contains(curPath)) {
							FtpMakeDirectoryAction makeDirectoryAction = new FtpMakeDirectoryAction(false);
							makeDirectoryAction.setRemoteDirectory(curPath);
							// Directory actions are marked non-critical.
							makeDirectoryAction.setCritical(false);
							manager.addAction(makeDirectoryAction);
							alreadyMadeDirectories.add(curPath);
						}
					}

					uploadFileAction.setRemoteDirectory(remoteSubDirectory);
					uploadFileAction.setRemoteFilename(StringUtils.substringAfterLast(curFileToArchive.path, "/"));
				} else {
					// A path without '/' lands directly in the volume root; backslashes are not
					// treated as separators here.
					uploadFileAction.setRemoteDirectory(remoteDirectory);
					uploadFileAction.setRemoteFilename(curFileToArchive.path);
				}

				manager.addAction(uploadFileAction);
			}

			if (!manager.execute()) throw new ArchivingException("An error occurred when uploading file(s) to the remote repository");
			if (logger.isDebugEnabled()) logger.debug("Stored " + Integer.toString(filesToArchive.size()) + " file(s) in remote directory " + remoteDirectory);
		} catch (FtpException e) {
			throw new ArchivingException("Unable to upload file(s) to the remote repository", e);
		}
	}

	private void archiveFiles(IArchiveVolumeFunction function, List<FileToArchive> filesToArchive) throws IOException, ArchivingException {
		Validate.isTrue(function != null, "The given archive volume function is null");
		Validate.isTrue(filesToArchive != null, "The given list is null");

		IFtpLink ftpLink = function.getFtpLink();
		// The FTP link decides the route: a local link's path is used as a plain directory,
		// otherwise an FTP upload is made.
		if (ftpLink.isLocal()) {
			if (logger.isDebugEnabled()) logger.debug("Archive volume <" + function.getName() + "> is local");
			archiveFilesToLocalArchiveVolume(ftpLink.getPath(), filesToArchive);
		} else {
			if (logger.isDebugEnabled()) logger.debug("Archive volume <" + function.getName() + "> is remote");
			// The port is passed as a string, and the last flag is true only when the
			// communication mode is "P".
			FtpClientConfiguration configuration = new FtpClientConfiguration(ftpLink.getUser(), ftpLink.getPassword(), ftpLink.getHostName(), Integer.toString(ftpLink.getPort()), true, "P"
					.equals(ftpLink.getCommunicationMode()));

			archiveFilesToRemoteDirectory(configuration, ftpLink.getPath(), filesToArchive);
		}
	}

	/**
	 * The separator is appended so that "/vol2/x" does not pass as being inside "/vol". A
	 * canonical path such as "/vol/a/../../etc" resolves to "/etc" and fails the test.
	 */
	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		String basePath = baseDirectory.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private static boolean containsParentReference(String path) {
		// Splits on both '/' and '\', so "a/../b" and "a\..\b" are caught, while "a..b" is not.
		String[] chunks = StringUtils.split(path, "/\\");
		for (int i = 0; i < chunks.length; i++) {
			if ("..".equals(chunks[i])) return true;
		}
		return false;
	}

	/**
	 * Returns every directory path traversed by the given path, from the outermost to the given one.
	 */
	private List<String> getTraversedDirectories(String path) {
		List<String> list = new ArrayList<String>();
		String[] chunks = StringUtils.split(path, '/');

		StringBuffer buffer = new StringBuffer(128);
		// StringUtils.split drops empty chunks, so a leading slash is put back here. "/arch/a"
		// yields "/arch" and "/arch/a", and "x//y" yields "x" and "x/y".
		if (path.startsWith("/")) buffer.append("/");

		boolean first = true;
		for (int i = 0; i < chunks.length; i++) {
			String curChunk = chunks[i];
			if (first)
				first = false;
			else
				buffer.append("/");
			buffer.append(curChunk);
			list.add(buffer.toString());
		}

		return list;
	}

}
