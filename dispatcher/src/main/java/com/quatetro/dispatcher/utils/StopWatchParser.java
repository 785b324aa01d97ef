/*
 * Reads a pipe-delimited timing log, one request per line, and writes an .xls workbook (Apache POI
 * HSSF) summarising it. main checks its two path arguments and hands a reader and an output stream
 * to parse, which turns each line into a LogRecord and folds it into a Data accumulator named
 * Global. Data counts field values in sorted bags and updates Statistics objects, each holding
 * five Analysis blocks of running min, max, mean, sum and standard deviation. Only after every
 * line is read does Data.addSheets render a summary sheet through addSummarySheet and dumpStats,
 * then seven frequency sheets through addSheet.
 */
package com.quatetro.dispatcher.utils;

import com.quatetro.openhr.RoleUtils;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.msg.MessageDescriptionRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.TreeBag;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.stat.descriptive.rank.Min;
import org.apache.commons.math.stat.descriptive.summary.Sum;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Has no state of its own; parse creates fresh accumulators on each call, so one instance can be
 * reused for several inputs.
 */
public class StopWatchParser {
  
  /**
   * Keeps five commons-math running statistics over one measure; update must be called once per
   * value, and each getResult read later reflects every value seen so far. StandardDeviation here
   * uses its default, bias-corrected (n - 1) form.
   */
  private static final class Analysis {
    
    final Min min = new Min();
    final Max max = new Max();
    final Mean mean = new Mean();
    final Sum sum = new Sum();
    final StandardDeviation stdDev = new StandardDeviation();
    
    void update(double value) {
      min.increment(value);
      max.increment(value);
      mean.increment(value);
      sum.increment(value);
      stdDev.increment(value);
    }
  }
  
  /**
   * Groups the five measures of one set of requests so that a single update call keeps them in
   * step; requestCount counts update calls, so it always equals the number of values in each
   * Analysis.
   */
  private static final class Statistics {
    /**
     * Set only for per-type entries in Data.statistics, from the first record of that type; the
     * overall, COBOL and dispatcher groups leave it null.
     */
    String requestLabel;
    int requestCount;
    final Analysis requestSizeAnalysis = new Analysis();
    final Analysis responseSizeAnalysis = new Analysis();
    final Analysis openhrTimeAnalysis = new Analysis();
    final Analysis cobolTimeAnalysis = new Analysis();
    final Analysis totalTimeAnalysis = new Analysis();
    
    void update(double requestSize, double responseSize, double openhrTime, double cobolTime, double totalTime) {
      requestSizeAnalysis.update(requestSize);
      responseSizeAnalysis.update(responseSize);
      openhrTimeAnalysis.update(openhrTime);
      cobolTimeAnalysis.update(cobolTime);
      totalTimeAnalysis.update(totalTime);
      ++requestCount;
    }
  }
  
  /**
   * Accumulates everything the report needs from the records passed to populate; the TreeBags keep
   * values sorted and count repeats, so a value seen three times has count 3.
   */
  private final class Data {
    
    final String name;
    
    Data(String name) {
      this.name = name;
    }
    
    /**
     * requestCount equals forwardedRequestCount plus dispatcherRequestCount, and also
     * anonymousRequestCount plus userRequestCount, since populate bumps exactly one counter of
     * each pair per record.
     */
    int requestCount = 0;
    int forwardedRequestCount = 0;
    int dispatcherRequestCount = 0;
    int anonymousRequestCount = 0;
    int userRequestCount = 0;
    Bag addresses = new TreeBag();
    Bag requestLabels = new TreeBag();
    long totalRequestLength = 0L;
    long totalResponseLength = 0L;
    Bag workers = new TreeBag();
    Bag processManagers = new TreeBag();
    long totalCobolTime = 0L;
    long totalOpenhrTime = 0L;
    long totalTotalTime = 0L;
    Bag transactions = new TreeBag();
    Bag programs = new TreeBag();
    Bag virtualSessions = new TreeBag();
    Bag applications = new TreeBag();
    Bag roles = new TreeBag();
    /**
     * Keyed by request type code; the TreeMap order fixes the row order of the per-type section of
     * the summary sheet.
     */
    Map<String, Statistics> statistics = new TreeMap<String, Statistics>();
    Statistics overallStatistics = new Statistics();
    Statistics cobolStatistics = new Statistics();
    Statistics dispatcherStatistics = new Statistics();
    
    /**
     * Creates the summary sheet first, then one frequency sheet per listed bag in this order; the
     * name prefix keeps the sheet names of different Data objects distinct, as POI refuses two
     * sheets with the same name in one workbook.
     */
    void addSheets(Workbook workbook) {
      addSummarySheet(workbook, this);
      addSheet(workbook, applications, name + " - Applications détectées", "APPLICATION ID");
      addSheet(workbook, workers, name + " - Statistiques par thread", "THREAD ID");
      addSheet(workbook, programs, name + " - Utilisation des programmes", "PROGRAM");
      addSheet(workbook, transactions, name + " - Utilisation des transactions", "PROGRAM");
      addSheet(workbook, roles, name + " - Utilisation des rôles", "PROGRAM");
      addSheet(workbook, processManagers, name + " - Utilisation des BHR", "INSTANCE BHR");
      addSheet(workbook, addresses, name + " - Addresses IP", "IP ADDRESS");
    }
    
    /**
     * Folds one record into every counter and statistic; records are not kept, so memory grows
     * with the number of distinct values rather than with the number of lines.
     */
    void populate(LogRecord record) {
      // Blank addresses are counted under OTHER, so the address bag has one entry per record,
      // while the bags below skip blank values and so cover only records carrying that field.
      if (!StringUtils.isBlank(record.address)) {
        addresses.add(record.address);
      } else {
        addresses.add("OTHER");
      }
      if (!StringUtils.isBlank(record.requestLabel))
        requestLabels.add(record.requestLabel);
      if (!StringUtils.isBlank(record.workerThread))
        workers.add(record.workerThread);
      if (!StringUtils.isBlank(record.instanceId))
        processManagers.add(record.instanceId);
      if (!StringUtils.isBlank(record.transaction))
        transactions.add(record.transaction);
      if (!StringUtils.isBlank(record.program))
        programs.add(record.program);
      if (!StringUtils.isBlank(record.virtualSessionId))
        virtualSessions.add(record.virtualSessionId);
      if (!StringUtils.isBlank(record.applicationId))
        applications.add(record.applicationId);
      if (!StringUtils.isBlank(record.roleCanonicalForm))
        roles.add(record.roleCanonicalForm);
      
      // The first record of a type creates its Statistics and fixes its label; later records of
      // that type keep the first label even if theirs differs.
      Statistics stats = statistics.get(record.requestType);
      if (stats == null) {
        stats = new Statistics();
        stats.requestLabel = record.requestLabel;
        statistics.put(record.requestType, stats);
      }
      stats.update(record.requestLength, record.responseLength, record.openhrTime, record.cobolTime, record.totalTime);
      overallStatistics.update(record.requestLength, record.responseLength, record.openhrTime, record.cobolTime, record.totalTime);
      // Each record goes to exactly one of the dispatcher and COBOL groups, so their counts add up
      // to overallStatistics.requestCount.
      if (record.dispatcherRequest) { 
        dispatcherStatistics.update(record.requestLength, record.responseLength, record.openhrTime, record.cobolTime, record.totalTime);
      } else {
        cobolStatistics.update(record.requestLength, record.responseLength, record.openhrTime, record.cobolTime, record.totalTime);
      }
      
      // The totals are long while each record adds an int, so they can exceed Integer.MAX_VALUE;
      // the two length totals feed the response/request ratio row of the summary sheet.
      totalRequestLength += record.requestLength;
      totalResponseLength += record.responseLength;
      
      totalOpenhrTime += record.openhrTime;
      totalCobolTime += record.cobolTime;
      totalTotalTime += record.totalTime;
      
      ++requestCount;
      
      if (record.dispatcherRequest) {
        ++dispatcherRequestCount;
      } else {
        ++forwardedRequestCount;
      }
      
      // The description registered for the request type code decides whether the record counts as
      // a user or an anonymous request.
      if (MessageDescriptionRepository.getRepository().getDescription(record.requestType).isUserRequired()) {
        ++userRequestCount;
      } else {
        ++anonymousRequestCount;
      }
    }
  }
  
  /**
   * One parsed line; the constructor expects at least 21 fields in the fixed positions read below,
   * and a shorter array makes it throw ArrayIndexOutOfBoundsException.
   */
  private final class LogRecord {
    
    private final String timestamp;
    private String receptionTimestamp;
    private String requestId;
    private String address;
    private String requestType;
    private boolean dispatcherRequest;
    private String requestLabel;
    private int requestLength;
    private int responseLength;
    private String workerThread;
    private int openhrTime;
    private int cobolTime;
    private int totalTime;
    private String transaction;
    private String program;
    private String virtualSessionId;
    private String applicationId;
    private String conversation;
    private String instanceId;
    private String threadId;
    private String roleTemplate;
    private String roleParameter;
    private String roleCanonicalForm;
    
    LogRecord(String[] chunks) {
      // The two timestamps are stored untrimmed, unlike the other text fields.
      this.timestamp = chunks[0];
      this.receptionTimestamp = chunks[1];
      this.requestId = StringUtils.trim(chunks[2]);
      this.address = StringUtils.trim(chunks[3]);
      this.requestType = StringUtils.trim(chunks[4]);
      // Dispatcher requests are recognised by their type code; for them the OpenHR and COBOL time
      // fields are not parsed and read as 0.
      this.dispatcherRequest = MessageDescription.S_DISPATCHER.getCode().equals(this.requestType);
      this.requestLabel = StringUtils.trim(chunks[5]);
      // Integer.parseInt throws NumberFormatException on a non-numeric or empty value, and that
      // exception ends the whole parse.
      this.requestLength = Integer.parseInt(StringUtils.trim(chunks[6]));
      this.responseLength = Integer.parseInt(StringUtils.trim(chunks[7]));
      this.workerThread = StringUtils.trim(chunks[8]);
      this.openhrTime = !this.dispatcherRequest ? Integer.parseInt(StringUtils.trim(chunks[9])) : 0;
      this.cobolTime = !this.dispatcherRequest ? Integer.parseInt(StringUtils.trim(chunks[10])) : 0;
      this.totalTime = Integer.parseInt(StringUtils.trim(chunks[11]));
      this.transaction = StringUtils.trim(chunks[12]);
      this.program = StringUtils.trim(chunks[13]);
      this.virtualSessionId = StringUtils.trim(chunks[14]);
      this.applicationId = StringUtils.trim(chunks[15]);
      this.conversation = StringUtils.trim(chunks[16]);
      this.instanceId = StringUtils.trim(chunks[17]);
      this.threadId = StringUtils.trim(chunks[18]);
      this.roleTemplate = StringUtils.trim(chunks[19]);
      this.roleParameter = StringUtils.trim(chunks[20]);
      // A canonical role form is built only when both template and parameter are present;
      // otherwise it stays null and populate leaves the record out of the roles bag.
      if (StringUtils.isBlank(this.roleParameter) || StringUtils.isBlank(this.roleTemplate)) {
        this.roleCanonicalForm = null;
      } else {
        this.roleCanonicalForm = RoleUtils.formatCanonicalForm(this.roleTemplate, this.roleParameter);
      }
    }
  }
  
  /**
   * Consumes the reader line by line, then writes the finished workbook to outputStream in one go;
   * neither stream is closed here, and if parsing throws, nothing is written.
   */
  public void parse(Reader reader, OutputStream outputStream) throws IOException {
    LineIterator lineIterator = IOUtils.lineIterator(reader);
    
    Data globalData = new Data("Global");
    Map<String, Data> applicationData = new LinkedHashMap<String, Data>();
    
    LogRecord record;
    while (lineIterator.hasNext()) {
      String line = lineIterator.nextLine();
      // Skip header lines
      if (line.contains("Request length"))
        continue;
      // StringUtils.split treats a run of separators as one and drops empty tokens, so an empty
      // field shifts every later field left: a|b||c gives three chunks, not four.
      String[] chunks = StringUtils.split(line, "|");
      // A wrong field count is only reported on standard error; the record is still built, so
      // extra fields are ignored and too few make the constructor throw.
      if (chunks.length != 21) {
        System.err.println("Unexpected array length: " + chunks.length + " when parsing line <" + line + ">");
      }
      record = new LogRecord(chunks);
      globalData.populate(record);
    }
    
    // HSSFWorkbook writes the binary .xls format, which limits a sheet to 65,536 rows and 256
    // columns.
    Workbook workbook = new HSSFWorkbook();
    globalData.addSheets(workbook);
    for (Data data : applicationData.values()) {
      data.addSheets(workbook);
    }
    
    workbook.write(outputStream);
  }
  
  /**
   * Lays out the summary sheet: a two-row header, one row per request type, then the dumpStats
   * group rows and a block of ratio and count rows. Column 0 holds the label, column 1 the count,
   * column 2 its share, and each of the five measures takes a block of five columns starting at 3
   * + 5 × i.
   */
  private static void addSummarySheet(Workbook workbook, Data data) {
    Sheet sheet = workbook.createSheet(data.name + " - Statistiques par requête");
    // Fonts and styles are created once per sheet and shared by all cells; creating them per cell
    // would quickly reach the .xls limit on cell styles.
    Font blackBoldFont = workbook.createFont();
    blackBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    Font redBoldFont = workbook.createFont();
    redBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    redBoldFont.setColor(IndexedColors.RED.getIndex());
    CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setFont(blackBoldFont);
    headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
    headerStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
    headerStyle.setFillForegroundColor(IndexedColors.CORNFLOWER_BLUE.getIndex());
    headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
    Row row0 = sheet.createRow(0);
    Row row1 = sheet.createRow(1);
    Cell cell00 = row0.createCell(0);
    cell00.setCellValue("Type de requête");
    cell00.setCellStyle(headerStyle);
    Cell cell01 = row0.createCell(1);
    cell01.setCellValue("Nombre");
    cell01.setCellStyle(headerStyle);
    Cell cell02 = row0.createCell(2);
    cell02.setCellValue("Pourcentage");
    cell02.setCellStyle(headerStyle);
    // Columns 0 to 2 merge across both header rows, since only the measure blocks use the second
    // row for sub-headers.
    sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
    sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
    sheet.addMergedRegion(new CellRangeAddress(0, 1, 2, 2));
    CellStyle decimalStyle = workbook.createCellStyle();
    decimalStyle.setDataFormat(workbook.createDataFormat().getFormat("###,###,###,##0.00"));
    CellStyle integerStyle = workbook.createCellStyle();
    integerStyle.setDataFormat(workbook.createDataFormat().getFormat("###,###,###,##0"));
    CellStyle greyStyle = workbook.createCellStyle();
    greyStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    greyStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
    CellStyle integerHighlightStyle = workbook.createCellStyle();
    integerHighlightStyle.setDataFormat(workbook.createDataFormat().getFormat("###,###,###,##0"));
    integerHighlightStyle.setFont(redBoldFont);
    CellStyle decimalHighlightStyle = workbook.createCellStyle();
    decimalHighlightStyle.setDataFormat(workbook.createDataFormat().getFormat("###,###,###,##0.00"));
    decimalHighlightStyle.setFont(redBoldFont);
    CellStyle percentageStyle = workbook.createCellStyle();
    percentageStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
    // Measure i takes columns 3 + 5i through 7 + 5i: i = 0 gives 3 to 7 and i = 4 gives 23 to 27,
    // so the sheet uses columns 0 to 27. The top row of each block is merged for the measure name
    // and the second row holds its five statistic names.
    for (int i = 0; i < 5; i++) {
      sheet.addMergedRegion(new CellRangeAddress(0, 0, 3 + 5 * i, 7 + 5 * i));
      Cell cell03 = row0.createCell(3 + 5 * i);
      switch (i) {
      // The default branch is reached only if the loop bound grows past the five measure names.
      default: throw new RuntimeException();
      case 0: cell03.setCellValue("Taille des requêtes"); break;
      case 1: cell03.setCellValue("Taille des réponses"); break;
      case 2: cell03.setCellValue("Temps OpenHR"); break;
      case 3: cell03.setCellValue("Temps COBOL"); break;
      case 4: cell03.setCellValue("Temps total"); break;
      }
      cell03.setCellStyle(headerStyle);
      Cell cell13 = row1.createCell(3 + 5 * i);
      cell13.setCellValue("Min");
      cell13.setCellStyle(headerStyle);
      Cell cell14 = row1.createCell(3 + 5 * i + 1);
      cell14.setCellValue("Max");
      cell14.setCellStyle(headerStyle);
      Cell cell15 = row1.createCell(3 + 5 * i + 2);
      cell15.setCellValue("Moyenne");
      cell15.setCellStyle(headerStyle);
      Cell cell16 = row1.createCell(3 + 5 * i + 3);
      cell16.setCellValue("Somme");
      cell16.setCellStyle(headerStyle);
      Cell cell17 = row1.createCell(3 + 5 * i + 4);
      cell17.setCellValue("Ecart-type");
      cell17.setCellStyle(headerStyle);
    }
    int rowIndex = 2;
    // Rows follow the TreeMap key order, so request types appear sorted by code, not by label.
    for (Statistics stats : data.statistics.values()) {
      Row row = sheet.createRow((short) rowIndex);
      Cell cell1 = row.createCell(0);
      cell1.setCellValue(stats.requestLabel);
      cell1.setCellType(Cell.CELL_TYPE_STRING);
      Cell cell2 = row.createCell(1);
      cell2.setCellValue(stats.requestCount);
      cell2.setCellType(Cell.CELL_TYPE_NUMERIC);
      cell2.setCellStyle(integerStyle);
      Cell cell3 = row.createCell(2);
      // Share of all requests as a float: 25 requests of this type out of 200 gives 0.125, shown
      // as 12.50% by the percentage format.
      cell3.setCellValue((float) stats.requestCount / data.requestCount);
      cell3.setCellType(Cell.CELL_TYPE_NUMERIC);
      cell3.setCellStyle(percentageStyle);
      for (int j = 0; j < 5; j++) {
        Analysis analysis = null;
        // Here a dispatcher row is recognised by its label, while populate uses the code; the
        // OpenHR and COBOL blocks of such a row are greyed, because those times were stored as 0.
        boolean dispatcherRequest = MessageDescription.S_DISPATCHER.getLabel().equals(stats.requestLabel);
        switch (j) {
        default: throw new RuntimeException();
        case 0: analysis = stats.requestSizeAnalysis; break;
        case 1: analysis = stats.responseSizeAnalysis; break;
        case 2: if (!dispatcherRequest) { analysis = stats.openhrTimeAnalysis; } break;
        case 3: if (!dispatcherRequest) { analysis = stats.cobolTimeAnalysis; } break;
        case 4: analysis = stats.totalTimeAnalysis; break;
        }
        // Min, max and sum use the integer format and mean and standard deviation the two-decimal
        // one, matching the sub-header order Min, Max, Moyenne, Somme, Ecart-type.
        Cell cell4 = row.createCell(3 + j * 5);
        if (analysis != null) {
          cell4.setCellValue(analysis.min.getResult());
          cell4.setCellType(Cell.CELL_TYPE_NUMERIC);
          cell4.setCellStyle(integerStyle);
        } else {
          cell4.setCellStyle(greyStyle);
        }
        Cell cell5 = row.createCell(3 + j * 5 + 1);
        if (analysis != null) {
          cell5.setCellValue(analysis.max.getResult());
          cell5.setCellType(Cell.CELL_TYPE_NUMERIC);
          cell5.setCellStyle(integerStyle);
        } else {
          cell5.setCellStyle(greyStyle);
        }
        Cell cell6 = row.createCell(3 + j * 5 + 2);
        if (analysis != null) {
          cell6.setCellValue(analysis.mean.getResult());
          cell6.setCellType(Cell.CELL_TYPE_NUMERIC);
          cell6.setCellStyle(decimalStyle);
        } else {
          cell6.setCellStyle(greyStyle);
        }
        Cell cell7 = row.createCell(3 + j * 5 + 3);
        if (analysis != null) {
          cell7.setCellValue(analysis.sum.getResult());
          cell7.setCellType(Cell.CELL_TYPE_NUMERIC);
          cell7.setCellStyle(integerStyle);
        } else {
          cell7.setCellStyle(greyStyle);
        }
        Cell cell8 = row.createCell(3 + j * 5 + 4);
        if (analysis != null) {
          cell8.setCellValue(analysis.stdDev.getResult());
          cell8.setCellType(Cell.CELL_TYPE_NUMERIC);
          cell8.setCellStyle(decimalStyle);
        } else {
          cell8.setCellStyle(greyStyle);
        }
      }
      ++rowIndex;
    }
    // One empty row separates the per-type rows from the group rows; each dumpStats call writes
    // one row and returns the index after it.
    ++rowIndex;
    // All three groups divide by the same overall count, so the COBOL and Java shares add up to
    // the 100% of the overall row.
    rowIndex = dumpStats("Statistiques d'ensemble", data.requestCount, data.overallStatistics, sheet, headerStyle, decimalStyle, integerStyle, integerHighlightStyle, decimalHighlightStyle, percentageStyle, rowIndex, false, greyStyle);
    rowIndex = dumpStats("Statistiques sur les requêtes COBOL", data.requestCount, data.cobolStatistics, sheet, headerStyle, decimalStyle, integerStyle, integerHighlightStyle, decimalHighlightStyle, percentageStyle, rowIndex, false, greyStyle);
    rowIndex = dumpStats("Statistiques sur les requêtes Java", data.requestCount, data.dispatcherStatistics, sheet, headerStyle, decimalStyle, integerStyle, integerHighlightStyle, decimalHighlightStyle, percentageStyle, rowIndex, true, greyStyle);
    ++rowIndex;
    Row row = sheet.createRow((short) rowIndex);
    Cell cell1 = row.createCell(0);
    cell1.setCellValue("Ratio taille réponse / requête COBOL");
    cell1.setCellType(Cell.CELL_TYPE_STRING);
    cell1.setCellStyle(headerStyle);
    Cell cell2 = row.createCell(1);
    // Both totals are cast to float before dividing, so 5000 response units over 2000 request
    // units gives 2.5; the totals cover every record, dispatcher ones included, and a zero request
    // total yields Infinity or NaN.
    cell2.setCellValue((float) data.totalResponseLength / (float) data.totalRequestLength); 
    cell2.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell2.setCellStyle(decimalStyle);
    ++rowIndex;
    ++rowIndex;
    Row row2 = sheet.createRow((short) rowIndex);
    Cell cell11 = row2.createCell(0);
    cell11.setCellValue("Requ\u00eates anonymes");
    cell11.setCellType(Cell.CELL_TYPE_STRING);
    cell11.setCellStyle(headerStyle);
    Cell cell21 = row2.createCell(1);
    cell21.setCellValue(data.anonymousRequestCount);
    cell21.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell21.setCellStyle(integerStyle);
    Cell cell3 = row2.createCell(2);
    // With no records at all this is a float 0 / 0, so the cell holds NaN.
    cell3.setCellValue((float) data.anonymousRequestCount / data.requestCount);
    cell3.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell3.setCellStyle(percentageStyle);
    ++rowIndex;
    Row row3 = sheet.createRow((short) rowIndex);
    Cell cell12 = row3.createCell(0);
    // User-required requests include the super user ones; the next two rows split this count into
    // real and super users.
    cell12.setCellValue("Requ\u00eates utilisateur (r\u00e9el & super user)");
    cell12.setCellType(Cell.CELL_TYPE_STRING);
    cell12.setCellStyle(headerStyle);
    Cell cell22 = row3.createCell(1);
    cell22.setCellValue(data.userRequestCount);
    cell22.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell22.setCellStyle(integerStyle);
    Cell cell31 = row3.createCell(2);
    cell31.setCellValue((float) data.userRequestCount / data.requestCount);
    cell31.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell31.setCellStyle(percentageStyle);
    ++rowIndex;
    // Super user requests carry a virtual session id made of 64 zeros
    Row row4 = sheet.createRow((short) rowIndex);
    Cell cell13 = row4.createCell(0);
    cell13.setCellValue("Requ\u00eates utilisateur r\u00e9el");
    cell13.setCellType(Cell.CELL_TYPE_STRING);
    cell13.setCellStyle(headerStyle);
    Cell cell23 = row4.createCell(1);
    // Real users are the user-required count minus the records in the super-user session: 120 user
    // requests with 30 in that session give 90 here and 30 in the super-user row. This holds only
    // if every record of that session is counted as user-required.
    cell23.setCellValue(data.userRequestCount - data.virtualSessions.getCount(StringUtils.repeat("0", 64)));
    cell23.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell23.setCellStyle(integerStyle);
    Cell cell32 = row4.createCell(2);
    cell32.setCellValue((float) (data.userRequestCount - data.virtualSessions.getCount(StringUtils.repeat("0", 64))) / data.requestCount);
    cell32.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell32.setCellStyle(percentageStyle);
    ++rowIndex;
    Row row5 = sheet.createRow((short) rowIndex);
    Cell cell14 = row5.createCell(0);
    cell14.setCellValue("Requ\u00eates super utilisateur");
    cell14.setCellType(Cell.CELL_TYPE_STRING);
    cell14.setCellStyle(headerStyle);
    Cell cell24 = row5.createCell(1);
    cell24.setCellValue(data.virtualSessions.getCount(StringUtils.repeat("0", 64)));
    cell24.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell24.setCellStyle(integerStyle);
    Cell cell33 = row5.createCell(2);
    cell33.setCellValue((float) data.virtualSessions.getCount(StringUtils.repeat("0", 64)) / data.requestCount);
    cell33.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell33.setCellStyle(percentageStyle);
    ++rowIndex;
    ++rowIndex;
    Row row6 = sheet.createRow((short) rowIndex);
    Cell cell15 = row6.createCell(0);
    cell15.setCellValue("Nombre total de BHR utilis\u00e9s");
    cell15.setCellType(Cell.CELL_TYPE_STRING);
    cell15.setCellStyle(headerStyle);
    Cell cell25 = row6.createCell(1);
    // uniqueSet gives the distinct instance ids, so 50 requests spread over 3 instances show 3.
    cell25.setCellValue(data.processManagers.uniqueSet().size());
    cell25.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell25.setCellStyle(integerStyle);
    ++rowIndex;
    // Columns 0 to 27 are in use, so sizing the first 32 covers them all; autoSizeColumn measures
    // the filled cells, so it must run after every row is written.
    for (int i = 0; i < 32; i++) {
      sheet.autoSizeColumn(i);
    }
  }
  
  /**
   * Exits with status 1 on a wrong argument count or when the input path is missing or not a
   * regular file; the output path is not checked beforehand.
   */
  public static void main(String[] args) throws IOException {
    System.out.println("StopWatchParser - (c) Example Software");
    if (args.length != 2) {
      System.out.println("usage: StopWatchParser <input-file> <output-file>");
      System.exit(1);
    }
    
    File file = new File(args[0]);
    if (!file.exists()) {
      System.err.println("The given file <" + file.getAbsolutePath() + "> doesn't exist");
      System.exit(1);
    }
    if (!file.isFile()) {
      System.err.println("The given path <" + file.getAbsolutePath() + "> doesn't denote a file");
      System.exit(1);
    }
    
    System.out.println("Parsing file <" + file.getAbsolutePath() + "> ...");
    
    // The streams start as null so the finally block can close whatever was opened before a
    // failure; closeQuietly skips null arguments.
    FileInputStream inputStream = null;
    BufferedInputStream bufferedInputStream = null;
    InputStreamReader inputStreamReader = null;
    FileOutputStream fileOutputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      inputStream = new FileInputStream(file);
      bufferedInputStream =  new BufferedInputStream(inputStream);
      // InputStreamReader without a charset decodes with the platform default encoding, so
      // accented labels in the log depend on the machine running the tool.
      inputStreamReader = new InputStreamReader(bufferedInputStream);
      // The output file is created or truncated before parsing starts, so a parse that fails part
      // way leaves it empty.
      fileOutputStream = new FileOutputStream(new File(args[1]));
      bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
      StopWatchParser parser = new StopWatchParser();
      parser.parse(inputStreamReader, bufferedOutputStream);
      // Flushed here, so that a workbook that cannot be written fails the run.
      bufferedOutputStream.flush();
    } finally {
      // Streams close from outermost to innermost. closeQuietly ignores any exception raised while
      // closing.
      IOUtils.closeQuietly(inputStreamReader);
      IOUtils.closeQuietly(bufferedInputStream);
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(bufferedOutputStream);
      IOUtils.closeQuietly(fileOutputStream);
    }
    
    System.out.println("Done");
  }

  /**
   * Writes one summary row for a whole group and returns rowIndex + 1 for the next row. The row
   * mirrors a per-type row, but the count and mean cells use the red bold highlight styles, and
   * the dispatcher flag, rather than a label, decides whether the OpenHR and COBOL blocks are
   * greyed.
   */
  private static int dumpStats(String label, int requestCount, Statistics overallStatistics, Sheet sheet, CellStyle headerStyle, CellStyle decimalStyle, CellStyle integerStyle, CellStyle integerHighlightStyle, CellStyle decimalHighlightStyle, CellStyle percentageStyle, int rowIndex, boolean dispatcher, CellStyle greyStyle) {
    Row row = sheet.createRow((short) rowIndex);
    Cell cell1 = row.createCell(0);
    cell1.setCellValue(label);
    cell1.setCellType(Cell.CELL_TYPE_STRING);
    cell1.setCellStyle(headerStyle);
    Statistics stats = overallStatistics; 
    Cell cell2 = row.createCell(1);
    cell2.setCellValue(stats.requestCount);
    cell2.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell2.setCellStyle(integerHighlightStyle);
    Cell cell3 = row.createCell(2);
    // Share of the count passed in: 150 COBOL requests out of 200 gives 0.75, shown as 75.00%.
    cell3.setCellValue((float) stats.requestCount / requestCount);
    cell3.setCellType(Cell.CELL_TYPE_NUMERIC);
    cell3.setCellStyle(percentageStyle);
    for (int j = 0; j < 5; j++) {
      Analysis analysis = null;
      switch (j) {
      default: throw new RuntimeException();
      case 0: analysis = stats.requestSizeAnalysis; break;
      case 1: analysis = stats.responseSizeAnalysis; break;
      case 2: if (!dispatcher) { analysis = stats.openhrTimeAnalysis; } break;
      case 3: if (!dispatcher) { analysis = stats.cobolTimeAnalysis; } break;
      case 4: analysis = stats.totalTimeAnalysis; break;
      }
      // A group without requests has no values, so its cells are greyed.
      if (stats.requestCount == 0) { analysis = null; }
      Cell cell4 = row.createCell(3 + j * 5);
      if (analysis != null) {
        cell4.setCellValue(analysis.min.getResult());
        cell4.setCellType(Cell.CELL_TYPE_NUMERIC);
        cell4.setCellStyle(integerStyle);
      } else {
        cell4.setCellStyle(greyStyle);
      }
      Cell cell5 = row.createCell(3 + j * 5 + 1);
      if (analysis != null) {
        cell5.setCellValue(analysis.max.getResult());
        cell5.setCellType(Cell.CELL_TYPE_NUMERIC);
        cell5.setCellStyle(integerStyle);
      } else {
        cell5.setCellStyle(greyStyle);
      }
      Cell cell6 = row.createCell(3 + j * 5 + 2);
      if (analysis != null) {
        cell6.setCellValue(analysis.mean.getResult());
        cell6.setCellType(Cell.CELL_TYPE_NUMERIC);
        cell6.setCellStyle(decimalHighlightStyle);
      } else {
        cell6.setCellStyle(greyStyle);
      }
      Cell cell7 = row.createCell(3 + j * 5 + 3);
      if (analysis != null) {
        cell7.setCellValue(analysis.sum.getResult());
        cell7.setCellType(Cell.CELL_TYPE_NUMERIC);
        cell7.setCellStyle(integerStyle);
      } else {
        cell7.setCellStyle(greyStyle);
      }
      Cell cell8 = row.createCell(3 + j * 5 + 4);
      if (analysis != null) {
        cell8.setCellValue(analysis.stdDev.getResult());
        cell8.setCellType(Cell.CELL_TYPE_NUMERIC);
        cell8.setCellStyle(decimalStyle);
      } else {
        cell8.setCellStyle(greyStyle);
      }
    }
    ++rowIndex;
    return rowIndex;
  }

  /**
   * Writes one frequency sheet: a header row, then for each distinct bag value its count and share
   * of all occurrences. The raw Bag API returns Object keys, each cast to String, which holds
   * because populate adds only strings.
   */
  @SuppressWarnings("unchecked")
  private static void addSheet(Workbook workbook, Bag bag, String sheetName, String cellName) {
    Sheet sheet = workbook.createSheet(sheetName);
    Font font = workbook.createFont();
    font.setBoldweight(Font.BOLDWEIGHT_BOLD);
    CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setFont(font);
    headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
    Row row0 = sheet.createRow(0);
    Cell cell00 = row0.createCell(0);
    cell00.setCellValue(cellName);
    cell00.setCellStyle(headerStyle);            
    Cell cell01 = row0.createCell(1);
    cell01.setCellValue("REQUEST COUNT");
    cell01.setCellStyle(headerStyle);
    Cell cell02 = row0.createCell(2);
    cell02.setCellValue("PERCENTAGE");
    cell02.setCellStyle(headerStyle);
    CellStyle percentageStyle = workbook.createCellStyle();
    percentageStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
    int rowIndex = 1;
    // TreeBag iterates its unique values in natural order, so rows are sorted by value; an empty
    // bag leaves just the header row and no division takes place.
    for (Object key : bag.uniqueSet()) {
      Row row = sheet.createRow((short) rowIndex);
      Cell cell1 = row.createCell(0);
      cell1.setCellValue((String) key);
      cell1.setCellType(Cell.CELL_TYPE_STRING);
      Cell cell2 = row.createCell(1);
      cell2.setCellValue((double) bag.getCount(key));
      cell2.setCellType(Cell.CELL_TYPE_NUMERIC);
      Cell cell3 = row.createCell(2);
      // bag.size() counts every occurrence, not distinct values: a bag holding A three times and B
      // once shows 3 and 75.00% for A, 1 and 25.00% for B.
      cell3.setCellValue((float) bag.getCount(key) / bag.size());
      cell3.setCellType(Cell.CELL_TYPE_NUMERIC);
      cell3.setCellStyle(percentageStyle);
      ++rowIndex;
    }
    sheet.autoSizeColumn(0);
    sheet.autoSizeColumn(1);
    sheet.autoSizeColumn(2);
  }
}
