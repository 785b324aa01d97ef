/*
 * Answers *GETBLOB requests. It parses a fixed-width list of BLOB keys and sorts them by storage
 * kind: archive volume, external volume or database. Archive and external keys are first checked
 * with an HRMsgGetBlobs sent with download disabled, and keys the result does not list are
 * dropped. Content is then fetched from a local directory or FTP server, from the first accepting
 * download plugin, or from the database through a second HRMsgGetBlobs. Each fetched file goes
 * into one per-request work directory, and the fixed-width response is streamed from those files
 * in request order. The directory is deleted after the response is handled.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.blob.BlobUtils;
import com.quatetro.dispatcher.FTPConfiguration;
import com.quatetro.dispatcher.OpenHRServer;
import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ReadWriteException;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.dispatcher.message.HRMsgGetBlobs;
import com.quatetro.dispatcher.message.HRResultGetBlobs;
import com.quatetro.dispatcher.response.StreamResponseHandler;
import com.quatetro.dispatcher.service.blob.Blob;
import com.quatetro.dispatcher.service.blob.BlobDownloadException;
import com.quatetro.dispatcher.service.blob.IBlobDownloadPlugin;
import com.quatetro.dispatcher.utils.DirectoryManager;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.openhr.blob.IHRBlob;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.topology.IFunction;
import com.quatetro.util.HRProtocolUtils;
import com.quatetro.util.TFormatter;
import com.quatetro.wutil.WFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Holds the loaded download plugins. Each request builds its own key lists, work directory and
 * result map inside processConcrete and passes them to the helpers, so no per-request state is
 * kept in fields.
 */
public class DownloadBlobService extends ContextAwareService
{
    /**
     * Pairs a content file in the request's work directory with the file name reported to the
     * client. Each fetch path builds these, and processConcrete reads both fields when writing the
     * response.
     */
    private static final class LightBlob
    {
        private File file;
        private String filename;

        public LightBlob(File file,
                         String filename)
        {
            this.file     = file;
            this.filename = filename;
        }
    }

    /**
     * One requested BLOB: its key, the storage kind that decides which fetch path is used, and the
     * URL that archive and plugin downloads read. processConcrete keeps these in request order so
     * the response can be written in the same order.
     */
    private static final class StorageKey implements Serializable
    {
        private static final long serialVersionUID = 1125114404326676782L;

        private final IHRBlob.Key     key;
        private final IHRBlob.Storage storage;
        private final String          url;

        public StorageKey(IHRBlob.Key     key,
                          IHRBlob.Storage storage,
                          String          url)
        {
            // Validate.isTrue throws IllegalArgumentException when the condition is false, so key
            // and storage are never null once constructed; url may still be null.
            Validate.isTrue(key != null, "The given BLOB key is null");
            Validate.isTrue(storage != null, "The given storage is null");

            this.key     = key;
            this.storage = storage;
            this.url     = url;
        }

        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            else if (obj == this)
            {
                return true;
            }
            else if (obj instanceof StorageKey)
            {
                StorageKey storageKey = (StorageKey)obj;

                // All three fields must match; StringUtils.equals treats two null URLs as equal
                // and a null and a non-null URL as different.
                return (((key == null)
                            ? (storageKey.key == null)
                            : key.equals(storageKey.key)) &&
                        ((storage == null)
                             ? (storageKey.storage == null)
                             : storage.equals(storageKey.storage)) &&
                        StringUtils.equals(url, storageKey.url));
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Written twice, as the file-name length and the content length, for a requested key that
     * produced no content.
     */
    private final String LENGTH_ZERO = "00000000";

    /**
     * Ordered list taken from the service bean factory; getPlugin returns the first entry whose
     * acceptsURL is true, so list order decides which plugin handles a URL several could accept.
     */
    private final List<IBlobDownloadPlugin> plugins;

    @SuppressWarnings("unchecked")
    public DownloadBlobService()
    {
        // The service code handled by this instance is passed to ContextAwareService.
        super("*GETBLOB");

        // The server context must already hold a bean under this name when the service is built.
        // The cast is unchecked, and a null list would fail on the size() call below and in
        // getPlugin.
        plugins = (List<IBlobDownloadPlugin>)OpenHRServer.getContext().getServiceBeanFactory().getBean("service.blob.download.plugins");

        if (logger.isDebugEnabled())
        {
            logger.debug("The BLOB download service found " + plugins.size() +
                         " BLOB download plugin(s)");
        }
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links before the prefix
     * test. A separator is appended to the directory so that a sibling sharing a prefix does not
     * match. For example, with directory /arch, /arch/a.txt passes, while /archive2/a.txt fails
     * because it does not start with "/arch/".
     */
    private static boolean isInsideDirectory(File directory,
                                             File file)
        throws IOException
    {
        final String directoryPath = directory.getCanonicalPath();
        final String filePath      = file.getCanonicalPath();

        return filePath.startsWith(directoryPath.endsWith(File.separator)
                                       ? directoryPath
                                       : directoryPath + File.separator);
    }

    /**
     * Resolves filePath against the volume's configured path and rejects anything that lands
     * outside it. It then requires the file to exist, be non-empty and be readable. The content is
     * passed through BlobUtils.encodeContent into a fresh temp file in the request directory, and
     * that temp file is returned; the source file is left unchanged.
     */
    private File getFileFromLocalArchiveVolume(FTPConfiguration ftpConfiguration,
                                               String           filePath,
                                               File             directory)
        throws IOException
    {
        // The empty child name gives a File for the volume root itself, used only as the
        // containment boundary.
        final File baseDirectory = new File(ftpConfiguration.path,
                                            "");
        final File fileToCopy = new File(ftpConfiguration.path,
                                         filePath);

        // The containment test runs before the existence test, so a path outside the volume gets
        // the same error whether or not it exists.
        if (!isInsideDirectory(baseDirectory,
                               fileToCopy))
        {
            throw new IOException("The file path <" +
                                  filePath +
                                  "> is outside of the archive volume");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Retrieving file from local archive volume ...");
        }

        if (!fileToCopy.exists())
        {
            throw new FileNotFoundException("Unable to retrieve file from given path <" +
                                            fileToCopy.getAbsolutePath() +
                                            ">");
        }
        else if (fileToCopy.length() < 1)
        {
            throw new IOException("The local file <" +
                                  fileToCopy.getAbsolutePath() +
                                  "> to copy has a length of zero bytes");
        }
        else if (!fileToCopy.canRead())
        {
            throw new IOException("The local file <" +
                                  fileToCopy.getAbsolutePath() +
                                  "> to copy can't be read. Check the file's permissions");
        }

        // Created in the per-request directory, so the recursive delete at the end of
        // processConcrete removes it if the streaming loop has not already done so.
        final File file = WFile.createTempFile("blob-",
                                               ".dat",
                                               directory);

        BlobUtils.encodeContent(fileToCopy,
                                file);

        return file;
    }

    /**
     * Fetches filePath relative to the configured remote directory over FTP. It logs in, changes
     * to that directory, checks that the file exists and is non-empty, then downloads in binary
     * mode through BlobUtils.encodeContent into a temp file in the request directory. The client
     * is logged out and disconnected in the outer finally whenever it is still connected.
     */
    private File getFileFromRemoteArchiveVolume(FTPConfiguration ftpConfiguration,
                                                String           filePath,
                                                File             directory)
        throws IOException
    {
        File file = null;

        if (logger.isDebugEnabled())
        {
            logger.debug("Retrieving file from remote archive volume ...");
        }

        // FilenameUtils.normalize returns null when ".." would climb above the start of the path,
        // and a non-zero prefix length means an absolute or drive-qualified path. For example,
        // "../etc/x" and "/etc/x" are both rejected, while "2020/doc.pdf" passes.
        if ((filePath == null) ||
            (FilenameUtils.normalize(filePath) == null) ||
            (FilenameUtils.getPrefixLength(filePath) != 0))
        {
            throw new IOException("The file path <" +
                                  filePath +
                                  "> is outside of the archive volume");
        }

        final FTPClient client = new FTPClient();

        if (logger.isDebugEnabled())
        {
            logger.debug("Connecting FTP client to host " +
                         ftpConfiguration.hostName +
                         ", port " +
                         ftpConfiguration.port +
                         " ...");
        }

        // connect is called before the try block, so a failed connection throws directly and the
        // finally block's logout is not reached.
        client.connect(ftpConfiguration.hostName,
                       ftpConfiguration.port);

        try
        {
            // Only "A" and "P" select a mode; any other value, including null, leaves the
            // FTPClient in its default data connection mode.
            if ("A".equals(ftpConfiguration.communicationMode))
            {
                client.enterLocalActiveMode();

                if (logger.isDebugEnabled())
                {
                    logger.debug("FTP client switched to active mode");
                }
            }
            else if ("P".equals(ftpConfiguration.communicationMode))
            {
                client.enterLocalPassiveMode();

                if (logger.isDebugEnabled())
                {
                    logger.debug("FTP client switched to passive mode");
                }
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Connecting user <" +
                             ftpConfiguration.user +
                             "> ...");
            }

            // After a failed login the client is disconnected before throwing. The outer finally
            // then sees isConnected() as false and skips logout.
            if (!client.login(ftpConfiguration.user,
                              ftpConfiguration.password))
            {
                client.disconnect();

                throw new IOException("Unable to connect user <" +
                                      ftpConfiguration.user +
                                      ">. Check the user's password");
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Changing remote working directory to <" +
                             ftpConfiguration.path +
                             "> ...");
            }

            // Entering the configured directory makes the relative filePath checked above resolve
            // under the volume root on the server.
            if (!client.changeWorkingDirectory(ftpConfiguration.path))
            {
                throw new IOException("Unable to change remote working directory to <" +
                                      ftpConfiguration.path +
                                      ">. Check the permissions");
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Downloading file <" +
                             filePath +
                             "> ...");
            }

            // The listing serves as the existence and size check; a missing entry or a first entry
            // under one byte is reported the same way as a missing file.
            final FTPFile[] remoteFiles = client.listFiles(filePath);

            if ((remoteFiles == null) ||
                (remoteFiles.length == 0) || remoteFiles[0].getSize() < 1)
            {
                throw new IOException("Unable to find the remote file whose path is <" +
                                      filePath +
                                      ">. The file might not exist any more");
            }

            // Binary type stops the FTP transfer from translating line endings, which would change
            // the bytes handed to encodeContent.
            client.setFileType(FTPClient.BINARY_FILE_TYPE);

            if (logger.isDebugEnabled())
            {
                logger.debug("FTP client set to binary mode");
            }

            InputStream       inputStream = null;
            InputStreamReader reader      = null;
            BufferedOutputStream bufferedOutputStream = null;

            try
            {
                // retrieveFileStream returns null when the server refuses the transfer; the
                // server's reply text is logged at debug level before the error is raised.
                inputStream = client.retrieveFileStream(filePath);

                if (inputStream == null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(client.getReplyString());
                    }

                    throw new IOException("Unable to download the remote file <" +
                                          filePath +
                                          ">. Check the permissions");
                }

                final File             tempFile              = WFile.createTempFile("blob-",
                                                                                    ".dat",
                                                                                    directory);
                FileOutputStream       fileOutputStream      = new FileOutputStream(tempFile);
                bufferedOutputStream                         = new BufferedOutputStream(fileOutputStream);

                BlobUtils.encodeContent(inputStream,
                                        bufferedOutputStream);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Successfully retrieved file <" +
                                 filePath +
                                 ">");
                }

                // The streams are closed before the file is published, so the temp file is fully
                // flushed when the caller reads its length. The finally block's closeQuietly calls
                // on already-closed streams have no further effect.
                bufferedOutputStream.close();
                fileOutputStream.close();

                if (logger.isDebugEnabled())
                {
                    logger.debug(client.getReplyString());
                }

                // file is assigned only after a complete copy; every failure path above throws, so
                // a normal return always carries a non-null file.
                file = tempFile;
            }
            finally
            {
                if (reader != null)
                {
                    IOUtils.closeQuietly(reader);
                }

                if (inputStream != null)
                {
                    IOUtils.closeQuietly(inputStream);
                }

                if (bufferedOutputStream != null)
                {
                    IOUtils.closeQuietly(bufferedOutputStream);
                }
            }
        }
        finally
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Disconnecting FTP client ...");
            }

            // Runs on success and on every exception raised after connect, so the session is
            // always ended when the connection is still open.
            if ((client != null) && client.isConnected())
            {
                client.logout();
                client.disconnect();
            }
        }

        return file;
    }

    /**
     * Turns an archive-volume URL into a local temp file. It validates the URL, takes the volume
     * name and path from it and replaces the volume name "DEFAULT" with the environment's default
     * archive volume. It then looks up that volume's FTP configuration and uses the local or
     * remote fetch according to its local flag.
     */
    private File downloadArchivedBlob(String url,
                                      File   directory)
        throws IOException
    {
        final String sourceURL = url;

        if (logger.isDebugEnabled())
        {
            logger.debug("Downloading archived file [url=" +
                         sourceURL +
                         "] ...");
        }

        if (!HRProtocolUtils.isValidArchiveVolumeURL(sourceURL))
        {
            throw new IOException("The given BLOB URL <" +
                                  sourceURL +
                                  "> is invalid");
        }

        String archiveVolume = HRProtocolUtils.getArchiveVolume(sourceURL);

        // "DEFAULT" is a reserved volume name. Any failure to resolve it, including the absence of
        // a default volume, becomes an IOException that carries only the original message text.
        if ("DEFAULT".equals(archiveVolume))
        {
            try
            {
                archiveVolume = getDefaultArchiveVolume();
            }
            catch (Exception e)
            {
                throw new IOException("Unable to resolve default archive volume : " +
                                      e.getMessage());
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Using archive volume <" +
                         archiveVolume +
                         "> ...");
        }

        final String filepath = HRProtocolUtils.getArchivePath(sourceURL);

        if (logger.isDebugEnabled())
        {
            logger.debug("Using archive path <" +
                         filepath +
                         "> ...");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Retrieving FTP link for archive volume <" +
                         archiveVolume +
                         "> ...");
        }

        // Configurations are looked up by volume name, so an unknown name gives null and the
        // request fails for this key only.
        final FTPConfiguration ftpConfiguration = getContext().getFtpConfiguration(archiveVolume);

        if (ftpConfiguration == null)
        {
            throw new IOException("Unable to download remote BLOB because the FTP configuration can't be found. Check the configuration");
        }

        if (ftpConfiguration.local)
        {
            return getFileFromLocalArchiveVolume(ftpConfiguration,
                                                 filepath,
                                                 directory);
        }
        else
        {
            return getFileFromRemoteArchiveVolume(ftpConfiguration,
                                                  filepath,
                                                  directory);
        }
    }

    /**
     * Downloads each archive-volume key independently. An IOException for one key is logged under
     * code 9999 and that key is left out of the map, so the response writes zero lengths for it
     * while the other keys still succeed. Equal keys share one map entry, and the later download
     * replaces the earlier one.
     */
    protected Map<IHRBlob.Key, LightBlob> getArchiveVolumeBlobs(List<StorageKey> keys,
                                                                File             directory)
    {
        final Map<IHRBlob.Key, LightBlob> map = new HashMap<IHRBlob.Key, LightBlob>();

        for (Iterator<StorageKey> iter = keys.iterator(); iter.hasNext();)
        {
            final StorageKey curStorageKey = iter.next();

            try
            {
                final File   curFile  = downloadArchivedBlob(curStorageKey.url,
                                                             directory);
                // The reported name comes from the URL through getArchiveName, not from the temp
                // file, whose name is generated.
                final String filename = HRProtocolUtils.getArchiveName(curStorageKey.url);

                map.put(curStorageKey.key,
                        new LightBlob(curFile,
                                      filename));
            }
            catch (IOException e)
            {
                logger.error("9999",
                             e,
                             new Object[0]);
            }
        }

        return map;
    }

    /**
     * Returns the first plugin in configured order whose acceptsURL is true, or null when the list
     * is empty or none accepts the URL.
     */
    private IBlobDownloadPlugin getPlugin(String url)
    {
        if (plugins.isEmpty())
        {
            return null;
        }
        else
        {
            for (Iterator<IBlobDownloadPlugin> iter = plugins.iterator(); iter.hasNext();)
            {
                final IBlobDownloadPlugin plugin = iter.next();

                if (plugin.acceptsURL(url))
                {
                    return plugin;
                }
            }
        }

        return null;
    }

    /**
     * For each external key, the first accepting plugin downloads the BLOB into the request
     * directory, and its file is passed through BlobUtils.encodeContent into a new temp file that
     * becomes the content. A missing plugin is logged under code 3000 and a null result under code
     * 3002. BlobDownloadException and IOException are logged under code 3001. In each of these
     * cases the key is omitted from the map.
     */
    protected Map<IHRBlob.Key, LightBlob> getExternalBlobs(List<StorageKey> keys,
                                                           File             directory)
    {
        final Map<IHRBlob.Key, LightBlob> map = new HashMap<IHRBlob.Key, LightBlob>();

        for (Iterator<StorageKey> iter = keys.iterator(); iter.hasNext();)
        {
            final StorageKey         curStorageKey = iter.next();
            final IBlobDownloadPlugin plugin       = getPlugin(curStorageKey.url);

            if (plugin == null)
            {
                logger.error("3000",
                             new Object[] { curStorageKey.url });
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using plugin <" +
                                 plugin.getClass().getName() +
                                 "> to download BLOB <" +
                                 curStorageKey.url +
                                 "> ...");
                }

                try
                {
                    final Blob blob = plugin.download(directory,
                                                      curStorageKey.url);

                    if (blob == null)
                    {
                        logger.error("3002",
                                     new Object[] { curStorageKey.url });
                    }
                    else
                    {
                        final File                 output               = WFile.createTempFile("blob-",
                                                                                               ".dat",
                                                                                               directory);
                        FileInputStream            fileInputStream      = null;
                        FileOutputStream           fileOutputStream     = null;
                        BufferedInputStream        bufferedInputStream  = null;
                        BufferedOutputStream       bufferedOutputStream = null;

                        // Registered for deletion at JVM exit as well, so the file does not
                        // outlive the process if the work directory is never cleaned up.
                        output.deleteOnExit();

                        fileOutputStream     = new FileOutputStream(output);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        // The plugin's own file is only read here and is not deleted by this
                        // method.
                        fileInputStream      = new FileInputStream(blob.getFile());
                        bufferedInputStream  = new BufferedInputStream(fileInputStream);

                        BlobUtils.encodeContent(bufferedInputStream,
                                                bufferedOutputStream);

                        bufferedInputStream.close();
                        fileInputStream.close();
                        bufferedOutputStream.close();
                        fileOutputStream.close();

                        // The reported name is the plugin blob's name, not the generated temp
                        // file's name.
                        map.put(curStorageKey.key,
                                new LightBlob(output,
                                              blob.getName()));
                    }
                }
                catch (BlobDownloadException e)
                {
                    logger.error("3001",
                                 e,
                                 new Object[] { curStorageKey.key.serialize() });
                }
                catch (IOException e)
                {
                    logger.error("3001",
                                 e,
                                 new Object[] { curStorageKey.key.serialize() });
                }
            }
        }

        return map;
    }

    /**
     * Request layout after the header: an 8-character executable name, a 2-digit count, and then
     * for each BLOB a 9-digit nudoss, 2-character data structure, 2-character data section,
     * 6-character item, 6-digit nulign, 2-character storage code and a URL read with
     * readVariableString(8). The response mirrors this layout for each key, followed by the name
     * and content fields.
     */
    @Override
    protected void processConcrete(ServiceMessage svmsg,
                                   HRReaderHelper helper)
        throws ServiceException
    {
        try
        {
            final StreamResponseHandler handler    = new StreamResponseHandler(svmsg);
            final String                execfic;
            final List<StorageKey>      allKeys;
            final List<StorageKey>      databaseKeys;
            final List<StorageKey>      archiveVolumeKeys;
            final List<StorageKey>      externalKeys;
            final int                   nbfic;
            final File                  directory;
            final Map<IHRBlob.Key, LightBlob> blobs;
            String                      dataStructure = null;

            // The header bytes are skipped rather than parsed; later messages reuse
            // svmsg.getHeader() instead.
            helper.skip(ServiceMessage.HEADER_LENGTH);

            execfic = helper.readString(8);

            allKeys           = new ArrayList<StorageKey>();
            databaseKeys      = new ArrayList<StorageKey>();
            archiveVolumeKeys = new ArrayList<StorageKey>();
            externalKeys      = new ArrayList<StorageKey>();
            // The count has two digits, so a request can name at most 99 BLOBs. Text that is not a
            // number throws NumberFormatException, which neither catch block below handles.
            nbfic             = Integer.parseInt(helper.readString(2));

            for (int i = 0; i < nbfic; i++)
            {
                final int            nudoss;
                final String         dataStructure2;
                final String         dataSection;
                final String         item;
                final int            nulign;
                final IHRBlob.Key     key;
                final IHRBlob.Storage storage;
                final String         url;
                final StorageKey      storageKey;

                nudoss         = helper.readUnsignedInteger(9);
                dataStructure2 = helper.readString(2);
                dataSection    = helper.readString(2);
                item           = helper.readString(6);
                nulign         = helper.readUnsignedInteger(6);
                key            = new IHRBlob.Key(nudoss,
                                               dataStructure2,
                                               dataSection,
                                               item,
                                               nulign);
                storage        = IHRBlob.Storage.byValue(helper.readString(2));
                url            = helper.readVariableString(8);
                storageKey     = new StorageKey(key,
                                                storage,
                                                url);

                // allKeys keeps every parsed key in request order, including keys later dropped by
                // the permission checks or by failed downloads, because the response must answer
                // each requested entry.
                allKeys.add(storageKey);

                if (IHRBlob.Storage.ARCHIVE_VOLUME.equals(storage))
                {
                    archiveVolumeKeys.add(storageKey);
                }
                else if (IHRBlob.Storage.DATABASE.equals(storage))
                {
                    databaseKeys.add(storageKey);
                }
                else if (IHRBlob.Storage.EXTERNAL_VOLUME.equals(storage))
                {
                    externalKeys.add(storageKey);
                }
                else
                {
                    // A storage code that maps to none of the three handled kinds aborts the whole
                    // request before any file is fetched.
                    throw new RuntimeException("Unhandled Storage <" +
                                               storage.getName() +
                                               ">");
                }
            }

            // The timestamp and request id give each request its own directory, so concurrent
            // requests do not share temp files.
            directory = new File(DirectoryManager.getWorkDirName(),
                                 "blobs-" +
                                 TFormatter.getSqlTimestampFormat().format(new Date()) +
                                 "-" +
                                 svmsg.getRequestId());

            if (logger.isDebugEnabled())
            {
                logger.debug("Creating BLOB directory with path <" +
                             directory.getAbsolutePath() +
                             "> ...");
            }

            // mkdirs also returns false when the directory already exists, so a false result is
            // only logged as warning 2019 and processing continues.
            if (!directory.mkdirs())
            {
                logger.warn("2019",
                            new Object[] { directory.getAbsolutePath() });
            }

            // The first key sets the data structure, and every later key must match it. The
            // response writes this first value for every entry rather than each key's own.
            for (Iterator<StorageKey> iter = allKeys.iterator(); iter.hasNext();)
            {
                final StorageKey curStorageKey = iter.next();

                if (dataStructure == null)
                {
                    dataStructure = curStorageKey.key.getDataStructure();
                }
                else if (!curStorageKey.key.matchesDataStructure(dataStructure))
                {
                    throw new RuntimeException("Found a BLOB key whose data structure <" +
                                               curStorageKey.key.getDataStructure() +
                                               "> isn't consistent with the other BLOB key's data structure <" +
                                               dataStructure +
                                               ">");
                }
            }

            // Asks the server which archive-volume keys the caller may read, with download
            // disabled. Keys missing from the result are logged as warning 2007 with the caller's
            // role template and instantiation value, then removed so they are never fetched.
            if (!archiveVolumeKeys.isEmpty())
            {
                final HRMsgGetBlobs                           msg;
                final Set<IHRBlob.Key>                         validBlobKeys;
                final HRResultGetBlobs                        result;

                if (logger.isDebugEnabled())
                {
                    logger.debug("Checking access permissions for 'archive volume' BLOBs ...");
                }

                msg = new HRMsgGetBlobs();

                msg.setFixManager(getContext().getFixManager());
                msg.setDirectory(directory);
                msg.setHeader(svmsg.getHeader());
                msg.setExecutable(execfic);
                msg.setDownloadEnabled(false);

                for (Iterator<StorageKey> iter = archiveVolumeKeys.iterator(); iter.hasNext();)
                {
                    final StorageKey curStorageKey = iter.next();

                    msg.addKey(curStorageKey.key);
                }

                result        = (HRResultGetBlobs)OpenHRServer.getContext().sendMessage(msg);
                validBlobKeys = result.getBlobs().keySet();

                for (Iterator<StorageKey> iter = archiveVolumeKeys.iterator(); iter.hasNext();)
                {
                    final StorageKey curStorageKey = iter.next();

                    if (!validBlobKeys.contains(curStorageKey.key))
                    {
                        logger.warn("2007",
                                    new Object[] { curStorageKey.key.serialize(),
                                                   svmsg.getHeader().getRoleTemplate() +
                                                   "(" +
                                                   svmsg.getHeader().getRoleInstanciationValue() +
                                                   ")" });

                        // The removal affects only archiveVolumeKeys; the key stays in allKeys, so
                        // the response still lists it with zero lengths.
                        iter.remove();
                    }
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("Successfully checked access permissions for 'archive volume' BLOBs");
                }
            }

            // Same check for external keys as for archive keys above, logged as warning 2015 when
            // access is refused.
            if (!externalKeys.isEmpty())
            {
                final HRMsgGetBlobs                           msg;
                final Set<IHRBlob.Key>                         validBlobKeys;
                final HRResultGetBlobs                        result;

                if (logger.isDebugEnabled())
                {
                    logger.debug("Checking access permissions for 'external' BLOBs ...");
                }

                msg = new HRMsgGetBlobs();

                msg.setFixManager(getContext().getFixManager());
                msg.setDirectory(directory);
                msg.setHeader(svmsg.getHeader());
                msg.setExecutable(execfic);
                msg.setDownloadEnabled(false);

                for (Iterator<StorageKey> iter = externalKeys.iterator(); iter.hasNext();)
                {
                    final StorageKey curStorageKey = iter.next();

                    msg.addKey(curStorageKey.key);
                }

                result        = (HRResultGetBlobs)OpenHRServer.getContext().sendMessage(msg);
                validBlobKeys = result.getBlobs().keySet();

                for (Iterator<StorageKey> iter = externalKeys.iterator(); iter.hasNext();)
                {
                    final StorageKey curStorageKey = iter.next();

                    if (!validBlobKeys.contains(curStorageKey.key))
                    {
                        logger.warn("2015",
                                    new Object[] { curStorageKey.key.serialize(),
                                                   svmsg.getHeader().getRoleTemplate() +
                                                   "(" +
                                                   svmsg.getHeader().getRoleInstanciationValue() +
                                                   ")" });

                        iter.remove();
                    }
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("Successfully checked access permissions for 'external' BLOBs");
                }
            }

            // The three groups are merged into one key-to-file map. If the same key appeared under
            // several storage kinds, the group merged last wins, in the order archive, external,
            // database.
            blobs = new HashMap<IHRBlob.Key, LightBlob>();

            if (!archiveVolumeKeys.isEmpty())
            {
                blobs.putAll(getArchiveVolumeBlobs(archiveVolumeKeys,
                                                   directory));
            }

            if (!externalKeys.isEmpty())
            {
                blobs.putAll(getExternalBlobs(externalKeys,
                                              directory));
            }

            // Database keys get no separate permission check; the single download-enabled message
            // sent by getDatabaseBlobs both decides access and produces the files.
            if (!databaseKeys.isEmpty())
            {
                blobs.putAll(getDatabaseBlobs(svmsg,
                                              execfic,
                                              databaseKeys,
                                              directory));
            }

            // The response begins with the dispatcher code in 2 characters and the request's own
            // count padded to 2 digits, for example 7 becomes "07".
            handler.append(MessageDescription.S_DISPATCHER.getCode(),
                           2);
            handler.append(StringUtils.leftPad(Integer.toString(nbfic),
                                               2,
                                               '0'),
                           2);

            for (Iterator<StorageKey> iter = allKeys.iterator(); iter.hasNext();)
            {
                final StorageKey curStorageKey = iter.next();

                // Numbers are left-padded with zeros to their request widths, for example nudoss
                // 42 becomes "000000042" and nulign 3 becomes "000003".
                handler.append(StringUtils.leftPad(Integer.toString(curStorageKey.key.getNudoss()),
                                                   9,
                                                   '0'),
                               9);
                handler.append(dataStructure,
                               2);
                handler.append(curStorageKey.key.getDataSection(),
                               2);
                handler.append(curStorageKey.key.getItem(),
                               6);
                handler.append(StringUtils.leftPad(Integer.toString(curStorageKey.key.getNulign()),
                                                   6,
                                                   '0'),
                               6);
                handler.append(curStorageKey.storage.getValue(),
                               2);

                // A fetched key gets an 8-digit name length, the name, an 8-digit content length
                // and then the content. A key with no fetched file gets only the two zero lengths.
                if (blobs.containsKey(curStorageKey.key))
                {
                    final LightBlob blob = blobs.get(curStorageKey.key);

                    handler.append(StringUtils.leftPad(Integer.toString(blob.filename.length()),
                                                       8,
                                                       '0'),
                                   8);

                    // An empty name writes only "00000000" and no name characters.
                    if (blob.filename.length() > 0)
                    {
                        handler.append(blob.filename,
                                       blob.filename.length());
                    }

                    handler.append(StringUtils.leftPad(Long.toString(blob.file.length()),
                                                       8,
                                                       '0'),
                                   8);

                    // Content is streamed in chunks of at most 4096 chars. For example, a
                    // 10000-byte file is sent as chunks of 4096, 4096 and 1808, and remainder then
                    // reaches 0.
                    if (blob.file.length() > 0)
                    {
                        final int                  BUFFER_LENGTH = 4096;
                        FileInputStream            fileInputStream     = null;
                        BufferedInputStream        bufferedInputStream = null;
                        InputStreamReader          streamReader = null;
                        long                       remainder = blob.file.length();
                        char[]                     chars = null;
                        int                        length = 0;

                        fileInputStream     = new FileInputStream(blob.file);
                        bufferedInputStream = new BufferedInputStream(fileInputStream);
                        streamReader        = new InputStreamReader(bufferedInputStream);
                        chars               = new char[BUFFER_LENGTH];

                        while (remainder > 0)
                        {
                            length = (int)Math.min(remainder,
                                                   BUFFER_LENGTH);

                            // readFully throws EOFException if the reader ends before length chars
                            // are read, which aborts the request as an IOException.
                            IOUtils.readFully(streamReader,
                                              chars,
                                              0,
                                              length);
                            handler.append(new String(chars,
                                                      0,
                                                      length),
                                           length);

                            remainder -= length;
                        }

                        streamReader.close();
                        bufferedInputStream.close();
                        fileInputStream.close();
                        // Each file is removed as soon as it has been sent, before the whole
                        // directory is deleted later.
                        blob.file.delete();
                    }
                }
                else
                {
                    handler.append(LENGTH_ZERO,
                                   8);
                    handler.append(LENGTH_ZERO,
                                   8);
                }
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("The BLOB download service successfully retrieved <" +
                             nbfic +
                             "> BLOB(s)");
            }

            // The response is handed on only after every entry has been appended; the work
            // directory is deleted afterwards.
            handler.handleResponse();

            WFile.deleteDirectory(directory,
                                  true);
        }
        catch (ReadWriteException e)
        {
            throw new ServiceException("Read/Write error when processing service",
                                       e);
        }
        catch (IOException e)
        {
            throw new ServiceException("I/O error when processing service",
                                       e);
        }
    }

    /**
     * Sends all database keys in one HRMsgGetBlobs with download enabled, so the server writes the
     * files into the request directory. It then wraps each returned file and name as a LightBlob.
     * Only keys present in the result are mapped, so any key the result omits is answered with
     * zero lengths.
     */
    private Map<IHRBlob.Key, LightBlob> getDatabaseBlobs(ServiceMessage     svmsg,
                                                         String             execfic,
                                                         List<StorageKey>   databaseKeys,
                                                         File               directory)
        throws IOException
    {
        final Map<IHRBlob.Key, HRResultGetBlobs.Blob> blobs;
        final Map<IHRBlob.Key, LightBlob> map;
        final HRMsgGetBlobs                            msg;
        final HRResultGetBlobs                         result;


        msg = new HRMsgGetBlobs();

        msg.setFixManager(getContext().getFixManager());
        msg.setDirectory(directory);
        msg.setHeader(svmsg.getHeader());
        msg.setExecutable(execfic);
        msg.setDownloadEnabled(true);

        for (Iterator<StorageKey> iter = databaseKeys.iterator(); iter.hasNext();)
        {
            final StorageKey curStorageKey = iter.next();

            msg.addKey(curStorageKey.key);
        }

        result = (HRResultGetBlobs)OpenHRServer.getContext().sendMessage(msg);

        blobs = result.getBlobs();
        map   = new HashMap<IHRBlob.Key, LightBlob>();

        for (Iterator<IHRBlob.Key> iter = blobs.keySet().iterator(); iter.hasNext();)
        {
            final IHRBlob.Key     curKey  = iter.next();
            final HRResultGetBlobs.Blob   curBlob = blobs.get(curKey);

            map.put(curKey,
                    new LightBlob(curBlob.getFile(),
                                  curBlob.getFileName()));
        }

        return map;
    }

    /**
     * Return the default archive volume name
     *
     * @return the default archive volume name
     *
     * @throws Exception if no default archive volume is defined
     */
    private String getDefaultArchiveVolume()
        throws Exception
    {
        // The name comes from the current environment's default function of type ARCHIVE_VOLUME in
        // the system topology.
        final IFunction f = getContext().
                                getSystemTopologyProvider().
                                    getSystemTopology().
                                        getEnvironment().
                                            getDefaultFunction(IFunction.Type.ARCHIVE_VOLUME);

        // downloadArchivedBlob wraps this exception in an IOException, so a missing default fails
        // only the affected archive key.
        if (f == null)
        {
            throw new Exception("Unable to resolve default archive volume");
        }

        return f.getName();
    }
}
