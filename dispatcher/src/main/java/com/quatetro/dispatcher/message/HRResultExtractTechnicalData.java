package com.quatetro.dispatcher.message;

import com.quatetro.io.HRReaderHelper;
import com.quatetro.openhr.IHRItem;
import com.quatetro.openhr.impl.HRItemImpl;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decode a R_EXTRACT_TECHNICAL_DATA message.
 * 
 */

public class HRResultExtractTechnicalData extends HRResult {

	/**
	 * Column that compose a row of extracted data.
	 */
	public static class Column implements Serializable {

		private static final long serialVersionUID = 7913387016653988064L;

		private String name;
		private short type, size, decimal;

		/**
		 * Columns are built only while decoding, from this package or a subclass.
		 */
		protected Column (String name, short type, short size, short decimal) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.decimal = decimal;
		}

		/** Gets the column name */
		public final String getName() { return name; }
		/** Gets the column type */
		public final short getType() { return type; }
		/** Gets the column size */
		public final short getSize() { return size; }
		/** Gets the column number of decimals */
		public final short getDecimal() { return decimal; }
		/** Gets the column type as String */
		public final String getTypeAsString() { return HRItemImpl.typeAsString(type, size, decimal); }
	}

	private boolean moreRowsAvailable;
	private int elapsed;
	private List<Column> columns = new ArrayList<>();
	private List<Object[]> rows = new ArrayList<>();

	/**
	 * Create an instance.
	 */

	public HRResultExtractTechnicalData () {
	}

	/**
	 * Get the message code.
	 * 
	 * @return The message code
	 */

	public String getMessageCode () {
		return MessageDescription.R_EXTRACT_TECHNICAL_DATA.getCode();
	}

	/**
	 * Get the elapsed time taken to execute the original request.
	 * 
	 * @return The elapsed time
	 */

	public int getElapsed () {
		return this.elapsed;
	}

	/**
	 * Get the number of columns that describe extracted data.
	 * 
	 * @return The column count
	 */

	public int getColumnCount () {
		return columns != null ? columns.size() : 0;
	}

	/**
	 * Get a list of {@link Column}, both actual name and type.
	 * 
	 * @return A list of {@link Column Column}
	 */

	public List<Column> getColumns () {
		// This is a read-only view, not a copy. It reflects later additions, and Column objects
		// are immutable to callers.
		return Collections.unmodifiableList(this.columns);
	}

	/**
	 * Get the number of rows.
	 * 
	 * @return The row count
	 */

	public int getRowCount () {
		return rows != null ? rows.size() : 0;
	}

	/**
	 * Get all the rows.
	 * 
	 * @return A list of Object[]
	 */

	public List<Object[]> getRows () {
		// The list is read-only but the Object[] rows inside it are the stored arrays, so writing
		// into one changes this result.
		return Collections.unmodifiableList(this.rows);
	}

	/**
	 * Fields are read in wire order: more-rows flag, elapsed time, column descriptors, then rows.
	 * Columns must be fully read first because each cell's type, size and decimals come from its
	 * column. Columns and rows are appended and never cleared, so one instance decodes one
	 * message.
	 */
	public void doRead (HRMessage requestMsg) throws IOException {

		checkCode(MessageDescription.R_EXTRACT_TECHNICAL_DATA.getCode());

		// Start decoding

		this.moreRowsAvailable = this.getBoolean();
		this.elapsed = this.getInteger(4);

		// Columns describing returned data

		int columnCount = this.getInteger(4);

		for (int i = 0 ; i < columnCount ; i++) {
			String name = this.getString(16);
			short type = IHRItem.Type
				.byDesignServerType(this.getChar()).getType();
			// Type 14 is read as type 13
			if (type == 14)
				type = 13;
			// Size and decimals are narrowed to short to fit Column, and the decimals field is a
			// single position wide.
			short size = (short) this.getInteger(4);
			short decimal = (short) this.getInteger(1);

			this.columns.add(new Column(name, type, size, decimal));
		}

		// Rows

		int rowCount = this.getInteger(5);

		for (int i = 0 ; i < rowCount ; i++ ) {
			// Each row is as wide as the columns read above. With zero columns every row is an
			// empty array and no cell is read, though the row count is still consumed.
			Object[] row = new Object[this.getColumnCount()];
			for (int j = 0 ; j < row.length ; j++) {
				// Cells are read in column order, since each value is taken from the stream at its
				// current position.
				Column column = this.columns.get(j);
				// XXX What if we get a BLOB here??
				row[j] = this.getValue(column.getType(), column.getSize(),
					column.getDecimal());
			}
			this.rows.add(row);
		}
	}

	/**
	 * Get a single value at the current reading position.
	 * 
	 * @param type A data type
	 * @param size A data size
	 * @param decimal A data decimals number
	 * @return A value as an Object
	 */

	protected final Object getValue (short type, short size, short decimal)
		throws IOException {

		// A helper is built for each value over this result's input, so cells follow one another
		// in the stream with nothing between them.
		HRReaderHelper readerHelper = new HRReaderHelper(this.in);

		return readerHelper.readValue(type, size, decimal);
	}

	/**
	 * Indicate if there are other rows available.
	 * 
	 * @return <B>true</B> if there are other rows, <B>false</B> otherwise
	 */

	public boolean isMoreRowsAvailable () {
		return this.moreRowsAvailable;
	}

	/**
	 * Get value at <CODE>col</CODE> column of <CODE>row</CODE> row.
	 * 
	 * @param row A row number (0 to row count - 1)
	 * @param col A column number (0 to column count - 1)
	 * @return The corresponding object
	 */

	public Object getValue (int row, int col) {
		// An out-of-range row or column throws an IndexOutOfBoundsException rather than returning
		// null.
		Object[] line = this.rows.get(row);
		return line[col];
	}

	/**
	 * Get data as String for desired <CODE>col</CODE> column 
	 * of <CODE>row</CODE> row.
	 * 
	 * @param row A row number (0 to row count - 1)
	 * @param col A column number (0 to column count - 1)
	 * @return A string that contains data or an empty string if data
	 *     was <B>null</B>
	 */

	public String getValueAsString (int row, int col) {
		Object o = this.getValue(row, col);
		// A null cell is returned as "", so an empty string and a missing value look the same.
		return o != null ? o.toString() : "";
	}

	/**
	 * Get all columns for a given row.
	 * 
	 * @param r A row number (0 to row count - 1)
	 * @return An array of Object that contains each column that
	 *     compose the row
	 */

	public Object[] getRow (int r) {
		return this.rows.get(r);
	}
}
