package com.quatetro.dispatcher.message;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.logging.Log;
import com.quatetro.openhr.blob.IHRBlob;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.security.AccessLevel;
import com.quatetro.util.TFormatter;
import com.quatetro.wutil.WFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Decode the BLOBs returned in a dossier data response, which is itself
 * an object version of the inner OPHRS-specific dossier format (DAM).
 *
 */

public class HRResultGetBlobs extends HRResult {

  /** The logger. */
  private static final Log logger = OPHRSLogger.main;

  /** Whether trace is enabled on the {@link #logger logger} */
  private static final boolean TRACE_ENABLED = logger.isDebugEnabled();

  /**
   * A structure to hold and provide access to a BLOB file fetched
   * from OPHR Server.
   */
  public static class Blob {
    /**
     * Fields are set only by doRead, and there are no setters.
     */
    private IHRBlob.Key key;
    private String fileName;
    private File file;
    private IHRBlob.Storage storage;
    private String theme;
    private String fileType, encodingType;
    private Timestamp lastUpdateTimestamp;

    /** Get the file where the blob bytes are stored */
    public File getFile() { return this.file; }
    /** Get the blob encoding type */
    public String getEncodingType() { return this.encodingType; }
    /** Get the blob filename */
    public String getFileName() { return this.fileName; }
    /** Get the blob file type */
    public String getFileType() { return this.fileType; }
    /** Get the blob IHRBlob Key */
    public IHRBlob.Key getKey() { return this.key; }
    /** Get the blob last update Timestamp */
    public Timestamp getLastUpdateTimestamp() { return this.lastUpdateTimestamp; }
    /** Get the blob storage type */
    public IHRBlob.Storage getStorage() { return this.storage; }
    /** Get the blob theme */
    public String getTheme() { return this.theme; }
  }

  /** A cache of blobs fetched. */
  protected Map<IHRBlob.Key, Blob> blobs = new HashMap<>();

  /**
   * Return the code that is expected to appear in returned data.
   *
   * @return A message code
   */

  public String getMessageCode() {
    // The expected code is the dossier data one, because BLOBs travel inside that response.
    return MessageDescription.R_GET_DOSSIER_DATA.getCode();
  }

  /**
   * Walks a whole dossier data response: dossiers, data sections, occurrences, then BLOBs. Every
   * field is consumed in order even when unused, because the stream has no markers to find the
   * next field. Only BLOB payloads are kept, each written to a new temporary file. The request
   * must be an HRMsgGetBlobs, or the casts throw ClassCastException.
   */
  public void doRead(HRMessage message) throws IOException {

    // The request decides whether external part lengths are read on 5 digits

    boolean extendedExternals = ((HRMsgGetBlobs) message).isExtendedReadMessage();

    this.checkCode(this.getMessageCode());

    // The data structure comes from the request

    String dataStructure = ((HRMsgGetBlobs) message).getDataStructure();
    // TRACE_ENABLED is fixed when the class loads, so turning on debug logging later does not
    // enable these guarded traces.
    if (TRACE_ENABLED) logger.debug("Processing BLOBs for data structure <" + dataStructure + "> ...");        

    // Base timestamp
    this.getTS();

    // Loop over fetched dossiers

    int idossiersCount = this.getInteger(4);
    if (TRACE_ENABLED) logger.debug("Response returned BLOBs for " + idossiersCount
      + " dossier(s)");

    // Each BLOB file is created in the directory the request supplies.
    File directory = ((HRMsgGetBlobs) message).getDirectory();
    if (TRACE_ENABLED) logger.debug("Using <" + directory.getAbsolutePath() + "> as BLOB directory ...");        

    for (int i = 0 ; i < idossiersCount ; i++) {

      // Read dossier NUDOSS and check its state

      int curNudoss = this.getInteger(9);
      if (TRACE_ENABLED) logger.debug("Processing " + dataStructure + " dossier with NUDOSS <"
        + curNudoss + "> ...");        
      // This three-character field is read only to move past it.
      this.getString(3);
      int state = this.getInteger(1);

      // Only dossiers in state 0 are processed

      if (state != 0) {
        // Nothing more is read for a skipped dossier, so the next bytes are taken as the next
        // dossier's NUDOSS.
        logger.debug("Skipping dossier " + curNudoss + " for it's state is " + state
          + " ...");
        continue; 
      }

      // For each data section returned

      int dataSectionsCount = this.getInteger(2);
      if (TRACE_ENABLED) logger.debug(dataStructure + " dossier with NUDOSS <"
        + curNudoss + "> has " + dataSectionsCount  + " data section(s)");        

      for (int j = 0 ; j < dataSectionsCount ; j++) {

        // Read data section and rights

        String curDataSection = this.getString(2);
        if (TRACE_ENABLED) logger.debug("Processing data section <"
          + curDataSection + "> ...");        
        // The access level is decoded only to consume its character, and the value is dropped.
        AccessLevel.byValue(this.getChar());

        int exceptionsCount = this.getInteger(5);

        // For each exception

        for (int k = 0 ; k < exceptionsCount ; k++) {
          // Each exception entry is six positions wide and is discarded.
          this.getInteger(6);
        }

        // Occurrences count

        int occurrencesCount = this.getInteger(5);
        if (TRACE_ENABLED) logger.debug("Response has " + occurrencesCount
          + " occurrences for data section <" + curDataSection + ">");

        // For each occurrence

        for (int k = 0 ; k < occurrencesCount ; k++) {

          // Occurrence NULIGN, codes and base timestamp

          int curNulign = this.getInteger(6);
          if (TRACE_ENABLED) logger.debug("Processing occurrence with NULIGN "
            + curNulign + " data section <" + dataStructure + curDataSection + "> ...");        
  
          this.skip(1);
          this.getTS();

          // Modifiable part

          this.skip(this.getInteger(4));
          // The first two modifiable blocks are length-prefixed and skipped. The external part's
          // prefix is 5 positions wide for extended requests and 4 otherwise. Using the wrong
          // width misaligns every field after it.
          this.skip(this.getInteger(4));
          int empLength = 0;
          if (extendedExternals) {
            empLength = this.getInteger(5);
          } else {
            empLength = this.getInteger(4);
          }
          this.skip(empLength);

          // Attributes

          int numAttributes = this.getInteger(3);
          // Each attribute is a 6-character name followed by three one-position fields, all
          // discarded.
          for (int l = 0 ; l < numAttributes ; l++) {
            this.getString(6);
            this.skip(1);
            this.skip(1);
            this.skip(1);
          }

          // BLOBs

          int blobCount = this.getInteger(2);
          if (TRACE_ENABLED) logger.debug("Occurrence has " + blobCount + " BLOB(s) ...");
          for (int m = 0 ; m < blobCount ; m++) {
            String curItem = this.getString(6);
            if (TRACE_ENABLED) logger.debug("Found a BLOB for item <" + dataStructure
              + curDataSection + curItem + ">");

            // False means the item is listed without data. Nothing more is read for it and no
            // entry is stored.
            boolean isData = this.getBoolean();

            // Case where BLOB is returned

            if (isData) {
              if (TRACE_ENABLED) logger.debug("BLOB's data is present. Reading BLOB ...");
              
              // Descriptor widths in order: storage 2, theme 8, file type 3, encoding 3, then a
              // timestamp and a variable-length file name.
              IHRBlob.Storage storage = IHRBlob.Storage.byValue(this.getString(2));         
              String theme = this.getString(8);                                             
              String fileType = this.getString(3);
              String encodingType = this.getString(3);                                              
              Timestamp lastUpdateTimestamp = this.getTS();                                             
              String fileName = this.getVariableString(8);
              
              // Create a new blob file

              File curFile = WFile.createTempFile("blob-", ".dat", directory);

              // Encoded data length

              int encodedLength = this.getInteger(8);
  
              // Read encoded data that represents blob
              
              FileOutputStream fileOutputStream = new FileOutputStream(curFile);
              // The encoded payload is copied in chunks of at most 4096 characters. For example, a
              // length of 10000 is read as 4096, 4096, then 1808.
              BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
              char[] buffer = new char[4096];
              for (int length=encodedLength; length>0; ) {
                int size = Math.min(length, buffer.length);
                IOUtils.readFully(in, buffer, 0, size);
                // Characters become bytes through String.getBytes(), which uses the platform
                // default charset.
                bufferedOutputStream.write(new String(buffer, 0, size).getBytes());
                length -= size;
			  }
              // Closing the buffered stream first flushes its pending bytes into the file.
              bufferedOutputStream.close();
              fileOutputStream.close();
              
              // Create a descriptor for the current blob
              
              IHRBlob.Key key = new IHRBlob.Key(curNudoss, dataStructure, curDataSection, curItem, curNulign);
              // The key combines NUDOSS, data structure, section, item and NULIGN. A later BLOB
              // with an equal key replaces the earlier map entry.
              Blob curBlob = new Blob();                          
              curBlob.file    = curFile;                          
              curBlob.fileName = fileName;

              curBlob.key = key;
              curBlob.encodingType = encodingType;                
              curBlob.fileType = fileType;
              curBlob.lastUpdateTimestamp = lastUpdateTimestamp;
              curBlob.storage = storage;                          
              curBlob.theme = theme;                              
              
              // Receive it in list of blobs

              blobs.put(key, curBlob);
              if (TRACE_ENABLED) {
                logger.debug("Successfully retrieved BLOB with key <" + key.serialize() + ">");
                logger.debug("BLOB file name: " + curBlob.fileName);
                logger.debug("BLOB encoding: " + curBlob.encodingType);
                logger.debug("BLOB file type: " + curBlob.fileType);
                logger.debug("BLOB last update timestamp: "
                  + TFormatter.getIsoTimestampFormat().format(curBlob.lastUpdateTimestamp));
                logger.debug("BLOB storage: " + curBlob.storage.getName());
                logger.debug("BLOB theme: " + curBlob.theme);
                logger.debug("BLOB size: " + encodedLength + " byte(s)");
              }
            } else {
              if (TRACE_ENABLED) logger.debug("BLOB's data is missing from response");
            }
          }
        }
      }
    }
  }

  /**
   * Get a view of the blobs fetched and stored during
   * the execution of this particular class instance.
   *
   * @return A copy of the internal <CODE>blobs</CODE> map
   */

  public Map<IHRBlob.Key, Blob> getBlobs() {
    // The map is copied, but the Blob objects and their files are shared with this instance.
    return new HashMap<>(blobs);
  }
}
