/*
 * Builds a request that downloads BLOB contents for a set of keys that all share one data
 * structure. addKey and addKeys collect the keys. doWrite then writes a routing header taken from
 * Header, a list of dossiers, and, for each dossier, its data sections with a line-number SQL
 * filter and the items requested. KeyUtils supplies every count and subset from the same key set,
 * so counts and the lists that follow them agree. fixManager must be set before doWrite, because
 * the extended field layout depends on a program fix.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.dispatcher.OPHRSLogger;
import com.quatetro.dispatcher.ServerFixManager;
import com.quatetro.dispatcher.utils.Header;
import com.quatetro.logging.Log;
import com.quatetro.openhr.HRFeature;
import com.quatetro.openhr.blob.IHRBlob;
import com.quatetro.openhr.blob.KeyUtils;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.util.TString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class HRMsgGetBlobs extends HRMessage {
  
  private static final Log logger = OPHRSLogger.main;    
  /**
   * Set to false in the static block, so every debug trace guarded by it is skipped.
   */
  private static final boolean TRACE_ENABLED;

  static {
    TRACE_ENABLED = false;
  }

  private String executable;
  private File directory;
  private Header header;
  /**
   * A sorted set, so duplicate keys are written once. addKey keeps every key on the data structure
   * of the first key added.
   */
  private Set<IHRBlob.Key> keys = new TreeSet<IHRBlob.Key>();
  private boolean downloadEnabled = true; 
  /**
   * Dereferenced by isExtendedReadMessage, so doWrite fails if this is not set.
   */
  private transient ServerFixManager fixManager;

  protected HRResult doCreateResult() { 
    return new HRResultGetBlobs(); 
  }  

  public String getMessageCode() {
    return MessageDescription.S_GET_DOSSIER_DATA.getCode(); 
  }

  public void doWrite() throws IOException {    
    // Checked once, before any field is written, and reused for every data section.
    boolean extendedReadMessage = isExtendedReadMessage();

    // The header is written field by field from Header, not through addHeaderWithInstance, and is
    // followed by the message code and fixed flags.
    addString(header.getTransactionCode(), 8);
    addString(executable, 8);
    addString(header.getVirtualSessionId(), 64);
    addString(header.getApplicationId(), Header.APPLICATION_ID_LENGTH);
    addString(header.getConversationId(), 4);
    addString(header.getInstanceId(), 4);
    addString(header.getThreadId(), 2);
    addString(header.getRoleTemplate(), 20);
    addString(header.getRoleInstanciationValue(), 64);
  
    addString(MessageDescription.S_GET_DOSSIER_DATA.getCode());
    addString("00", 2);
    addString("N", 1);

    // Taken from the first key. It is null when no key was added.
    String dataStructure = getDataStructure();
    
    if(TRACE_ENABLED) logger.debug("Invoking executable <" + executable + "> to download BLOBs on data structure <" + dataStructure + "> ...");

    addString(dataStructure, 2);    
    addString("N", 1);

    int dossierCount = KeyUtils.getDossierCount(keys, dataStructure);

    if(TRACE_ENABLED) logger.debug("Processing " + Integer.toString(dossierCount) + " " + dataStructure + " dossier(s) ... ");
    
    // The dossier count is zero-padded to 4 digits, so 7 dossiers give "0007".
    addString(StringUtils.leftPad(Integer.toString(dossierCount), 4, '0'), 4); 
            
    Set<Integer> nudosses = KeyUtils.getDossiers(keys, dataStructure);

    // All dossier numbers are written first. The next loop then describes each dossier by
    // iterating the same set, so both lists come out in the same order.
    for(Iterator<Integer> iter = nudosses.iterator(); iter.hasNext();) {                  
      addSLong(iter.next().intValue(), 9); 
    }
       
    for(Iterator<Integer> iter = nudosses.iterator(); iter.hasNext();) {
      int curNudoss = iter.next().intValue();
      
    		int dataSectionCount = KeyUtils.getDataSectionCount(keys, curNudoss, dataStructure);
      // The section count is padded to 2 digits, so 3 sections give "03".
      addString(StringUtils.leftPad(Integer.toString(dataSectionCount), 2, '0'), 2);
      
      Set<String> dataSections = KeyUtils.getDataSections(keys, curNudoss, dataStructure);
      
      if(TRACE_ENABLED) logger.debug("Processing " + dataSectionCount + " data section(s): " + new ArrayList<String>(dataSections) + " ...");
            
      for(Iterator<String> iter2 = dataSections.iterator(); iter2.hasNext();) {      
        String curDataSection = iter2.next();        
        addString(curDataSection, 2); 
        addString(StringUtils.repeat(" ", 2), 2);
        addString(StringUtils.repeat(" ", 6), 6);
        // The extended layout needs a 3-character zero field here, where the older layout uses 2.
        if (extendedReadMessage) {
          addString("000", 3);          
        } else {
          addString("00", 2);
        }
        
        String sqlFilter = getSqlFilter(curNudoss, dataStructure, curDataSection);

        if(TRACE_ENABLED) logger.debug("Applying SQL filter <" + sqlFilter + "> for data section <" + dataStructure + curDataSection + "> ..."); 
        
        // The filter length is written as 3 digits before the filter itself. "NULIGN IN (1, 2)"
        // has 16 characters, so it is written as "016". Filters of 600 or more characters throw.
        addString(StringUtils.leftPad(Integer.toString(sqlFilter.length()), 3, '0'), 3);
               
        if(sqlFilter.length() >= 600) throw new RuntimeException("The SQL filter <" + sqlFilter + "> is too long (600 chars max)");
        
        // An empty filter writes only its "000" length.
        if(!StringUtils.isEmpty(sqlFilter)) addString(sqlFilter, sqlFilter.length());
  	     	      
        addString("N", 1);
        addString("1", 1);
        addString("B", 1);
        addString("99999", 5);
        addString("00001", 5);

        // The item count uses 2 digits, and each item is then written as its 6-character code, a
        // fixed timestamp and the download flag.
        int itemCount = KeyUtils.getItemCount(keys, curNudoss, dataStructure, curDataSection);  
        addString(StringUtils.leftPad(Integer.toString(itemCount), 2, '0'), 2);
        
        final Set<String> items = KeyUtils.getItems(keys, curNudoss, dataStructure, curDataSection);
        
        if(TRACE_ENABLED) logger.debug("Requesting BLOBs for " + itemCount + " item(s): " + new ArrayList<String>(items) + " ..."); 
        
        for(Iterator<String> iter3 = items.iterator(); iter3.hasNext();) {
          String curItem = iter3.next(); 
          addString(curItem, 6);
          addString("0001-01-01-00.00.00", 19);          
          addBoolean(downloadEnabled);
        }      
      }
    }    
  }
  
  protected boolean isExtendedReadMessage() throws IOException {    
    // Returns true when the server reports the extended read/update fix for this executable, which
    // switches doWrite to the 3-character field.
    return fixManager.hasProgramFix(executable, HRFeature.EXTENDED_READ_AND_UPDATE_MESSAGES);
  }
  
  /**
   * Joins the non-zero line numbers of one dossier section into an IN clause. If the set yields 0,
   * 3, 5 in that order, 0 is skipped while first stays true, and the result is "NULIGN IN (3, 5)".
   * An empty set, or one holding only 0, gives "".
   */
  private String getSqlFilter(int nudoss, String dataStructure, String dataSection) {
    Set<Integer> nuligns = KeyUtils.getLineNumbers(keys, nudoss, dataStructure, dataSection);
     
    if(!nuligns.isEmpty())  {
      StringBuffer buffer = new StringBuffer(1024);
      boolean first = true;
        
      for(Iterator<Integer> iter = nuligns.iterator(); iter.hasNext();)  {      
        Integer curNulign = iter.next();
        
        if(!first) buffer.append(", ");
        
        if(curNulign.intValue() != 0) {
          buffer.append(curNulign.intValue());
          first = false;
        }
      }
      
      if(buffer.length() > 0) return "NULIGN IN (" + buffer.toString() + ")";
   	}

    return "";
  }
  
  public String getDescription() {
    // The description is the resume() text indented at level 0.
    StringBuffer buffer = new StringBuffer(1024);        
    buffer.append(TString.addIndentLine(resume(), 0));
    return buffer.toString();
  }
    
  public String getExecutable() { 
    return executable; 
  }
  
  public void setExecutable(String executable) { 
    this.executable = executable; 
  }
  
  public Header getHeader() { 
    return header; 
  }
  
  public void setHeader(Header header) { 
    this.header = header; 
  }
    
  /**
   * Synchronized on this message. It reads only the first key, which is enough because addKey
   * keeps all keys on one structure.
   */
  protected synchronized String getDataStructure() {
    return keys.isEmpty()? null: keys.iterator().next().getDataStructure();
  }
    
  /**
   * @throws IllegalArgumentException if the given key's data structure doesn't correponds to the other keys' one
   */
  public void addKey(IHRBlob.Key key) {
    // The first key added sets the data structure that every later key must match.
    Validate.isTrue(key != null, "The given BLOB key is null");
    
    String dataStructure = getDataStructure();
        
    if(dataStructure != null && !StringUtils.equals(dataStructure, key.getDataStructure())) {
      throw new IllegalArgumentException("The given BLOB key <" + key.serialize() + "> refers to an invalid data structure. The expected data structure is <" + dataStructure + ">. There should be as many messages as data structures to process");
    }
    
    keys.add(key);
  }
 
  public void addKeys(Collection<IHRBlob.Key> keys) {
    Validate.isTrue(keys != null, "The given collection is null");
    // Keys are added one at a time, so a mismatch partway through leaves the earlier keys added.
    for(Iterator<IHRBlob.Key> iter = keys.iterator(); iter.hasNext();) addKey(iter.next());
  }

  public List<IHRBlob.Key> getKeys() {    
    // Returns a new list in set order, so changing it does not change the keys to be sent.
    return new ArrayList<IHRBlob.Key>(keys);
  }

  public File getDirectory() {
	  return directory;
  }
  
  public void setDirectory(File directory) {
	  this.directory = directory; 
  }

  public boolean isDownloadEnabled() { 
    return downloadEnabled; 
  }
  
  /**
   * @param enabled flag sent with each requested item, asking for its content to be downloaded
   */
  public void setDownloadEnabled(boolean enabled) { 
    downloadEnabled = enabled; 
  }
  
  public ServerFixManager getFixManager() {
    return fixManager;
  }

  public void setFixManager(ServerFixManager fixManager) {
    this.fixManager = fixManager;
  }
}
