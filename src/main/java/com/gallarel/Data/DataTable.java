/*
 * Holds a table of columns and rows read from a JDBC ResultSet and writes it out as delimited
 * text, JSON or a length-prefixed binary stream. The constructor turns result set metadata into
 * DataColumn entries keyed by upper-cased label and keeps the cursor open. A fetch method
 * (FetchRows, FetchTreeRows, SplitColumn or FetchRows_afterFilter) then walks the cursor, converts
 * each cell through getRecordValue and stores DataRow objects. The writers check
 * mRecordSourceIsResultSet: they use the stored rows after a fetch, or read straight from the
 * still-open cursor when no fetch has run. readFromIBIG parses text that uses the same delimiter
 * markers back into columns and rows, and Dispose releases rows and columns and closes the cursor.
 */
package com.gallarel.Data;

import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.CLoger;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.script.IClosable;
import com.gallarel.script.IScriptCallBack;
import com.gallarel.script.ScriptDataRow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <pre>
 *  com.gallarel.Data
 *  DataTable.java
 *	
 *  DataTable Object
 *  ResultSet과  SQL을 분석하여 데이타 구조를 만드는 클래스입니다.
 * </pre>
 */

public class DataTable extends KeyValueItem 
{
    /**
     * FUNCTION DataTable
     */
    public DataTable() throws DataException {
        // Delegates with an empty name and no result set, so the table starts with an empty column
        // collection and an empty row vector.
        this("");
    }
	
	/**
	 * FUNCTION DataTable
	 * @param name - Table Name
	 */
	public DataTable(String name) throws DataException {
		this(name, null);
	}	
	
	/**
	 * Markers of the delimited text format. TAB separates schema entries, and COL separates a name
	 * from its type code inside an entry and also separates cells inside a row. ROW ends a row,
	 * the two EOF markers end the schema line and the document, NULL_VALUE stands for a null cell,
	 * and ERROR_DELIMETER starts an error message.
	 */
	private static final String TAB_DELIMETER = "<@t@>";
	private static final String ERROR_DELIMETER = "<@e@>";
	private static final String ROW_DELIMETER = "<@r@>";
	private static final String COL_DELIMETER = "<@c@>";
	private static final String EOF_SCHEMA = "<@end of schema@>";
	private static final String EOF_DOCUMENT = "<@eof@>";
	private static final String NULL_VALUE = "<@null@>";
	/**
	 * Used to step past a cell marker in readFromIBIG. ROW_DELIMETER is also five characters long,
	 * so the same length trims the trailing row marker from the last cell.
	 */
	private static final int COL_DELIMETER_LEN = COL_DELIMETER.length();

	/**
	 * Set through setExecutedSQL; WriteStreamJson appends it as an "SQL" member when it is not
	 * empty.
	 */
	private String mExecutedSQL;

	/**
	 *  기록 소스가 ResultSet객체인지 여부 
	 */
	private boolean mRecordSourceIsResultSet = false;

	/**
	 * Column definitions in result set order. DataRow values are stored and looked up under each
	 * column's Key, and every writer emits cells in this order.
	 */
	private KeyValueCollection mColumns;
	
	/**
	 * FUNCTION DataTable
	 * @param name - Table Name
	 * @param rs - ResultSet
	 */
	public DataTable(String name, ResultSet rs) throws DataException {
		// The table name goes to KeyValueItem as both arguments; WriteStream later writes Key as
		// the table name.
		super(name, name);
		// Defaults used by getRecordValue to turn DATE columns (seconds) and TIME/TIMESTAMP
		// columns (milliseconds) into strings; the setters below replace them.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		mColumns = new KeyValueCollection();
		mRows = new Vector<DataRow>();
		// The cursor stays open here because the loop below reads only metadata. Row data is read
		// later by a fetch method or streamed by a writer.
		resultSet = rs;
		if (rs != null) {
			try 
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				DataColumn col = null;
				String colName = null;
				String colNameUpper = null;
				int idx = 0;
				// Numbers generated names for blank labels: the first blank label becomes
				// _COLUMN_NAME_1, the next _COLUMN_NAME_2, and so on.
				int idxColName = 1;				
				for (idx = 0; idx < colCount; idx++) 
				{
					// JDBC column positions start at 1, so idx+1 addresses the column of this
					// zero-based loop.
					colName = rsmd.getColumnLabel(idx+1);
					
					// colName이 공백이면 기본값으로 채운다
					if (Utility.IsNullOrEmpty(colName)) {
						colNameUpper = colName = "_COLUMN_NAME_" + idxColName;
						idxColName++;
					} else {
						colNameUpper = colName.toUpperCase();					 //java는 대소문자를 구분하나 dbms에 따라 colum명을 반환받을때 대소문자가 다르게 올수 있으므로..
					}
					
					// A label already present (compared upper-cased) increments the earlier
					// column's MaxIdx and appends that number to the caption only. For a second
					// column labelled ID, the caption becomes ID plus the new MaxIdx, while the
					// key passed below is still ID.
					if (mColumns.ContainsKey(colNameUpper)) 
					{
						col = (DataColumn) mColumns.get(colNameUpper);
						colName = colName + Integer.toString(++col.MaxIdx);
					}					
					
					int dataType = rsmd.getColumnType(idx + 1);
					// TIMESTAMP and TIME columns keep their type only when Utility.StringEquals
					// matches the database type name against TIMESTAMP. Any other type name, such
					// as TIME, turns them into DATE, so getRecordValue formats them with
					// dateFormat instead of dateTimeStampFormat.
					switch (dataType) 
					{
						case java.sql.Types.TIMESTAMP:
						case java.sql.Types.TIME:
							if (Utility.StringEquals("TIMESTAMP", rsmd.getColumnTypeName(idx+1) ,true)) {							
							} else {
								dataType = java.sql.Types.DATE;
							}
							break;
					}
					
					// The column keeps its 1-based result set position, so most fetch and write
					// paths read cells by ColumnIndex rather than by name.
					col = new DataColumn(colNameUpper, colName, dataType, idx+1);
					mColumns.Add(col);
				}
				rsmd = null;
				// Marks the cursor as the row source. Writers stream straight from it until a
				// fetch method clears this flag.
				mRecordSourceIsResultSet = true;
			} 
			catch (SQLException se) 
			{
				// Columns added before the metadata failure stay in mColumns; the SQL message is
				// carried into the DataException.
				throw new DataException("columns generate fail!! \n" + se.getMessage(), se);
			}
		}
	}

	/**
	 * Destructor method
	 */
	public void Dispose() {
		// Each field is released in turn inside one try. Any exception is caught and ignored, so
		// when an earlier step throws, the later steps are skipped.
		try {
			mExecutedSQL = null;
			mDelimiterByteBuffer = null;
			ConnectionInfo = null;
			
			if (mColumns != null) {
				mColumns.Clear();
				mColumns = null;
			}
			if (mSplitColumnInfoList != null) {
				mSplitColumnInfoList.clear();
				mSplitColumnInfoList = null;
			}
			if (mRows != null) {
				// Each row's own Dispose runs before the vector is dropped. This includes rows
				// shared with other holders, such as those passed to AppendRow(DataRow) or reached
				// through getRows.
				for(DataRow row: mRows) {
					row.Dispose();			// 사용한 데이터 모두 제거
				}
				mRows = null;
			}
			if (resultSet != null) {
				try {
					// Errors from close are ignored, and resultSet is set to null only when close
					// succeeds.
					resultSet.close();
					resultSet = null;
				} catch (SQLException e) {}
			}
			mQueryGen = null;
			
			dateFormat = null;
			mDataSecurity = null;
		} catch(Exception e) {
			
		}
	}
		
		

	/**
	 * Row storage. ClearRows, the FetchRows variants, SplitColumn and readFromIBIG each replace it
	 * with a new vector.
	 */
	private Vector<DataRow> mRows = null;
	
	/**
	 * Created on first use by getQueryGenerator from the Packet of that first call; later calls
	 * reuse it whatever packet they pass.
	 */
	private QueryGenerator mQueryGen = null;
	
	/** split column info list */
	private Vector<SplitColumnInfo> mSplitColumnInfoList = null;
    
    /**
     * ResultSet Object로부터 날짜 값을 읽어들일 때 사용하는 date format
     */
	private SimpleDateFormat dateFormat = null;
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	/**
	 * The new pattern applies only to later reads of DATE columns; values already fetched keep the
	 * strings they were given.
	 */
	public void setDateFormat(String fmt) {
		dateFormat = new SimpleDateFormat(fmt);
	}
	
	/**
	 * DateTimeStampfDate Format
	 */
	private SimpleDateFormat dateTimeStampFormat = null;
	public SimpleDateFormat getDateTimeStampFormat() {
		return dateTimeStampFormat;
	}
	/**
	 * Applies to later reads of TIME and TIMESTAMP columns that kept their type in the
	 * constructor.
	 */
	public void setDateTimeStampFormat(String fmt) {
		dateTimeStampFormat = new SimpleDateFormat(fmt);
	}
	
	/**
	 * DataSecurity 처리
	 */
	private DataSecurity mDataSecurity = null;

	/**
	 * The cursor shared by the fetch, split and write methods. Each reads it forward with next(),
	 * and most fetch methods close it and set it to null once done.
	 */
	private ResultSet resultSet;
	/**
	 * Row cap for WriteStreamDelimeter(PrintWriter) when it streams from the cursor; 0 or less
	 * means no cap. The check follows the write, so a cap of 100 throws after the 101st row has
	 * been written.
	 */
	private int limitRecordCount = 0;
	private String outputAddress;
	public ResultSet getResultSet() {
		return resultSet;
	}
	/**
	 * Replaces the cursor without rebuilding columns or changing mRecordSourceIsResultSet, so the
	 * existing ColumnIndex values must fit the new result set.
	 */
	public void setResultSet(ResultSet rs) {
		resultSet = rs;
	}
	public void setDataSecurity(DataSecurity mDataSecurity) {
		this.mDataSecurity = mDataSecurity;
	}
	public DataSecurity getDataSecurity() {
		return mDataSecurity;
	}
	
	/**
	 * @return the limitRecordCount
	 */
	public int getLimitRecordCount() {
		return limitRecordCount;
	}
	/**
	 * @param limitRecordCount the limitRecordCount to set
	 */
	public void setLimitRecordCount(int limitRecordCount) {
		this.limitRecordCount = limitRecordCount;
	}
	
	public String getOutputAddress() {
		return outputAddress;
	}
	public void setOutputAddress(String outputAddress) {
		this.outputAddress = outputAddress;
	}
	
	public void setExecutedSQL(String sql) {
		mExecutedSQL = sql;
	}
	
	/**
	 * New columns go to the end of the column order, which is also the order writers emit cells
	 * in.
	 */
	public DataColumn AddColumn(String name, Boolean isNumber) {
		DataColumn col = new DataColumn(name, isNumber);
		mColumns.Add(col);
		return col;
	}
	public DataColumn AddColumn(String name, String caption, Boolean isNumber) {
		DataColumn col = new DataColumn(name, caption, isNumber);
		mColumns.Add(col);
		return col;
	}	
	public DataColumn AddColumn(DataColumn col) {
		mColumns.Add(col);
		return col;
	}
	/**
	 * 컬럼을 삭제한다. 
	 * @param key
	 */
	public void RemoveColumn(String key) {
		// Only the column definition is removed; values already stored in rows under that key are
		// not touched here.
		mColumns.RemoveKey(key);
	}
	/**
	 * 컬럼을 삭제한다. 
	 * @param idx
	 */
	public void RemoveColumn(int idx) {
		mColumns.RemoveAt(idx);
	}
	/**
	 * 모든 컬럼을 삭제한다.
	 */
	public void ClearColumns() {
		mColumns.Clear();
	}
	/**
	 * 모든 row를 삭제한다.
	 */
	public void ClearRows() {
		// Swaps in an empty vector without disposing the old rows, unlike Dispose.
		mRows = new Vector<DataRow>();
	}
	
	/**
	 * 기존 내용에 이어서 추가만 한다
	 */
	public DataRow AppendRow() {
		// The new row is bound to this table, added at the end, and returned for the caller to
		// fill.
		DataRow drRow = new DataRow(this);
		mRows.add(drRow);
		return drRow;
	}
	public DataRow AppendRow(DataRow drRow) {
		mRows.add(drRow);
		return drRow;
	}	
	
	/**
	 * An index outside 0..getRecordCount()-1 makes Vector.get throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public DataRow getRow(int idx) {
		return mRows.get(idx);
	}
	public Object getData(int row, String columnName) {
		// Vector.get throws for a bad index rather than returning null, so the null branch covers
		// only a null element added through AppendRow(DataRow).
		DataRow drRow = mRows.get(row);
		if (drRow != null) {
			return drRow.getData(columnName);
		} else {
			return null;
		}	
	}
	public void setData(int row, String columnName, Object columnValue) {
		DataRow drRow = mRows.get(row);
		if (drRow != null) {
			drRow.setData(columnName, columnValue);
		}
	}	
	public void RemoveRow(int idx) {
		mRows.remove(idx);
	}
	
	
	/**
	 * Row count
	 * @return row count
	 */
	public int getRecordCount(){
		// Counts stored rows only. While the cursor is still the row source and no fetch has run,
		// this is 0 even if the cursor holds rows.
		return mRows.size();
	}
	/**
	 * get row
	 * @return row Vector
	 */
	public Vector<DataRow> getRows() {
		return mRows;
	}
	/**
	 * get column count
	 * @return column count
	 */
	public int getColumnCount() {
		return mColumns.Count();
	}
	/**
	 * get KeyValueCollection
	 * @return KeyValueCollection instance
	 */
	public KeyValueCollection getColumns() {
		return mColumns;
	}
	
	/**
	 * get Column Instane
	 * @param idx - column Index
	 * @return DataColumn Instance
	 */
	public DataColumn getColumn( int idx ) {
		return (DataColumn) mColumns.get(idx);
	}
	/**
	 * get Column Instane
	 * @param colName - column Name
	 * @return DataColumn Instance
	 */
	public DataColumn getColumn( String colName ) {
		// The name is used as given. Columns built from a result set are keyed in upper case, so a
		// name in another case may find no column; in that case null is returned instead of a
		// failed cast.
		KeyValueItem item = mColumns.get(colName);
		if (item == null) {
			return null;
		} else {
		return (DataColumn) item;
		}
	}
	/**
	 * DataTable 오브젝트에 해당 column이 있는지 여부
	 * @param colName - column name
	 * @return true: column is exists , false: column not exists
	 */
	public boolean HasColumn(String colName) {
		// After Dispose has set the collection to null, this returns false instead of throwing.
		if (mColumns == null) return false;
		
		return mColumns.ContainsKey(colName);
	}
	/**
	 * spilt column info list를 초기화 한다.
	 */
	public void ClearSplitColumnInfoList() {
		// Only empties the list; later AddSplitColumnInfo calls append to the same list.
		if (mSplitColumnInfoList != null) {
			mSplitColumnInfoList.clear();
		}
	}
	
	/**
	 * @param indexField - column name
	 * @param dataField - column NAME
	 * @param dataType - column's data type
	 * @param dataCount - column count
	 * @param columnPreFix - column's prefix name
	 */
	public void AddSplitColumnInfo(String indexField, String dataField, int dataType, int dataCount,String columnPreFix) {
		// The list is created on first use, and entries accumulate until ClearSplitColumnInfoList.
		// SplitColumn then processes every entry added so far.
		if (mSplitColumnInfoList == null) { 
			mSplitColumnInfoList = new Vector<SplitColumnInfo>();
		}
		
		SplitColumnInfo item = new SplitColumnInfo();
		item.IndexField = indexField;
		item.DataField = dataField;
		item.DataType = dataType;
		item.DataCount = dataCount;
		item.ColumnNamePreFix = columnPreFix;
		
		mSplitColumnInfoList.add(item);
	}
	
	/**
	 * FUNCTION SplitColumn <br />
	 * resultSet 오브젝트를 받아 column을 분리해 낸다.<br />
	 *    			(-) mSplitColumnInfoList 가 인풋이 되어야하며 ,<br />   
	 *    				mSplitColumnInfoList에는 split할 column정보가 들어가게 된다.<br />
	 *    				split될 column의 기본 틀을 내부에서 정의한다. <br />
	 *    				<br />
	 *    			(-) IndexFieldIndex는 resultSet의 index(1~)를 의미하며, DataFieldIndex 또한 마찬가지로 적용된다.  <br />
	 *    				IndexField의 값(ex: 1,2,3)과 DataField의 값(ex: 10,20,30)을 콤마로 나누어  <br />
	 *    				ColumnNamePreFix + index 이름의 column에 채운다.  <br />
	 * @param rs
	 */
	public void SplitColumn(ResultSet rs) throws DataException, IOException
	{
		// The column set is replaced before rs is checked, so a null rs leaves the table with no
		// columns and with the rows it had before.
		mColumns = new KeyValueCollection();
		
		SplitColumnInfo info = null;					// 적재될 column List
		
		if (rs != null) 
		{
			try {
				// Raised inside the try, so the caller receives it wrapped again by the generic
				// catch at the end of this method.
				if (mSplitColumnInfoList == null) {
					throw new DataException("column split info is null l!!");
				}
				
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
								
				Vector<SplitColumnInfo> validateList = new Vector<SplitColumnInfo>();

				// 입력 받은 indexField 및 dataField의 ResultSet index return
				for (int i=0; i < mSplitColumnInfoList.size(); i++)
				{
					info = mSplitColumnInfoList.get(i);
					// Positions are reset for every spec, so indexes found in an earlier call do
					// not carry over to a different result set.
					info.IndexFieldIndex = -1;
					info.DataFieldIndex = -1;
					
					// 컬럼 index 산출
					for (int idx = 0; idx < colCount; idx++) 
					{
						// Labels are matched exactly and case-sensitively, unlike the upper-cased
						// keys of the constructor. The scan stops early once both positions are
						// known.
						String colName = rsmd.getColumnLabel(idx+1);
						
						if (colName.equals(info.DataField)) {			//  data col index
							info.DataFieldIndex = idx+1;
							
							if (info.IndexFieldIndex > 0) break;		// ready for view data transfer
						} else if (colName.equals(info.IndexField)) {	//  index col index
							info.IndexFieldIndex = idx+1;
							
							if (info.DataFieldIndex > 0) break;			// ready for view data transfer
						}
					}
					
					// index 산출상 문제가 없는 경우만 필드 적재
					if (info.IndexFieldIndex > 0 && info.DataFieldIndex > 0 &&
							("" + info.ColumnNamePreFix).length() > 0 && info.DataCount > 0) {
						// A spec is kept only when both its columns were found, its prefix text is
						// not empty and DataCount is positive; specs that fail these tests are
						// ignored without an error.
						validateList.add(info);
					}
				}
				
				// ★★★★★ 기본 적인 column  ★★★★★
				for (int idx = 0; idx < colCount; idx++) 
				{
					// Ordinary columns: every label that is neither the index field nor the data
					// field of a kept spec becomes a column. Unlike the constructor, blank or
					// repeated labels get no generated name or suffix.
					String colName = rsmd.getColumnLabel(idx+1);
					Boolean isReserveName = false;
					
					// 예약된 column check
					for (int i=0; i < validateList.size(); i++)
					{
						info = validateList.get(i);
						
						if (info.DataField.equals(colName)) {			//  data col index
							isReserveName = true;
							break;
						} else if (info.IndexField.equals(colName)) {	//  index col index
							isReserveName = true;
							break;
						}
					}					
					if (isReserveName == false) {
						// Ordinary columns keep their result set position; split columns added
						// below have none, because their values come from parsing.
						DataColumn col = new DataColumn(colName.toUpperCase(), colName, rsmd.getColumnType(idx + 1), idx+1);
						mColumns.Add(col);
					}
				}
				
				// ★★★★★ column split list column 생성 ★★★★★
				for (int x=0; x < validateList.size(); x++)
				{
					info = validateList.get(x);
					// 동적 column 추가
					for (int i = 0; i < info.DataCount; i++) {
						// Generated names are prefix + 1 ... prefix + DataCount, one for each index
						// of the 1-based index list. For example, prefix "M" with DataCount 3
						// gives M1, M2, M3, all with info.DataType.
						String colName = info.ColumnNamePreFix + (i + 1);
						DataColumn col = new DataColumn(colName, colName, info.DataType);
						mColumns.Add(col);
					}
				}
				
				// 창고 row list를 초기화 한다. - 행렬을 그대로 만들고, datatable과 동일하게 적재되므로 해당 tabel내 vector를 사용한다.
				mRows = new Vector<DataRow>();
				
				// Stored so the instance getRecordValue below reads from this cursor. This method
				// does not close it.
				resultSet = rs;
				DataRow newRow = null;
				while(resultSet.next()) 
				{
					newRow = new DataRow(this);
					
					// ★★★★★ 기본 적인 column setting  ★★★★★
					for (int idx = 0; idx < colCount; idx++) 
					{
						String colName = rsmd.getColumnLabel(idx+1);
		
						Boolean isReserveName = false;
						
						// 예약된 column check
						for (int i=0; i < validateList.size(); i++){
							info = validateList.get(i);
							
							if (info.DataField.equals(colName)) {
								isReserveName = true;
								break;
							} else if (info.IndexField.equals(colName)) {	//  index col index
								isReserveName = true;
								break;
							}
						}	
						if (isReserveName == false) {
							// Upper-casing the label gives the same key the column was added with
							// above.
							DataColumn col = (DataColumn) mColumns.get(colName.toUpperCase());
							Object colValue = getRecordValue(col.ColumnType, idx+1);	// column의 연번은 db함수를 사용하지 않는한 동일 하므로 resultSet연번과 동일하게 처리합니다.
							newRow.addColumn(col.Key, colValue);			// key로 처리함
						} else {
							// 예약된 컬럼은 아래에서 split 처리된다
						}
					}
					
					// ★★★★★  최종적으로 row로 분리되어야할 column value를 채워준다 ★★★★★
					for (int x=0; x < validateList.size(); x++)
					{
						info = validateList.get(x);
						
						// Both source columns are read as VARCHAR strings whatever their SQL type,
						// then split on commas. If either is null, the split columns stay unset
						// for that row.
						Object val1 = getRecordValue(Types.VARCHAR, 		info.IndexFieldIndex);
						Object val2 = getRecordValue(Types.VARCHAR, 		info.DataFieldIndex);
						
						if (val1 != null && val2 != null) {
							String indexString = "" + val1;	// 순서지정 스트링(ex: 1,2,3,4,5)
							String dataString = "" + val2;	// 데이터 스트링(ex: 10,20,30,40,50)
							
							String indexArray[] = indexString.split(",");
							String dataArray[] = dataString.split(",");
							
							// When the counts differ, for example index "1,2,3" with data "10,20",
							// the whole spec is skipped for this row.
							if(indexArray.length != dataArray.length) {	// *index의 갯수와 data의 갯수가 동일해야한다.
							} else {
								for (int i=0; i < indexArray.length; i++) {
									// Each index value picks the target column name. For example,
									// index "1,3" with data "10,30" sets prefix1=10 and
									// prefix3=30. An index of 0 or beyond DataCount has no column,
									// and getColumn returns null there. A non-numeric index
									// throws, and that ends the whole split.
									int idxOfCol = Integer.parseInt(indexArray[i]);
									
									String columName = info.ColumnNamePreFix + idxOfCol;

									// The cap counts positions in the list, not index values. With
									// DataCount 3 and index "1,2,3,4", the fourth pair is dropped.
									if (i >= info.DataCount) {
										break;
									} else {
										// Numeric split columns store the parsed double when
										// doubleEx accepts the text, and the raw string otherwise.
										if (getColumn(columName).IsNumericType()) {
											doubleEx dblVal = new doubleEx(dataArray[i]);
											if (dblVal.HasValue) {
												newRow.addColumn(columName, dblVal.Value);
											} else {
												newRow.addColumn(columName, dataArray[i]);
											}
										} else {
											newRow.addColumn(columName, dataArray[i]);
										}
									}
								}
							}
						}
					}
					
					// 생성된 내용을 바로 결과 List에 적재한다.
					mRows.add(newRow);
				}
				
				rsmd = null;
			} 
			catch (SQLException se) 
			{
				throw new DataException("columns generate fail!! \n" + se.getMessage(), se);
			}
			catch (Exception ex) 
			{
				// Everything else is rewrapped here, including a NumberFormatException from a
				// non-numeric index and the missing-spec DataException raised above.
				throw new DataException("columns generate fail!! \n" + ex.getMessage(), ex);
			}
		}
	}	
	
	/**
	 * Fetch data from ResultSet
	 */
	public synchronized void FetchRows() throws DataException, IOException
	{
		// Runs with no cancel source, no row limit and a null log tag.
		FetchRows(null, 0, null);
	}
	public synchronized void FetchRows(ICancelStatusSupport cancel, int limitCheck, String loginfo) throws DataException, IOException
	{
		DataRow newRow = null;
		DataColumn col = null;
		String columnName = null;
		Object colValue = null;
		
		try {
			mRows = new Vector<DataRow>();
			// Stored rows were replaced just above, and this flag is cleared before reading. From
			// here on writers use mRows, even if the fetch fails part-way and leaves a partial
			// table.
			mRecordSourceIsResultSet = false;
			LogManager.WriteLog("DataTable.FetchRow : Start");
			if (resultSet != null) 
			{
				// rowIdx is the 1-based number of the row just stored.
				int len, idx, rowIdx = 1;
				while (resultSet.next()) {
					newRow = new DataRow(this);
					len = mColumns.Count();
					for (idx=0; idx < len; idx++) {
						col = (DataColumn) mColumns.get(idx);
						columnName = col.Key;
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						newRow.addColumn(columnName, colValue);
					}
					mRows.add(newRow);
					
					// The warning is logged once, when exactly 10000 rows have been stored.
					if (rowIdx == 10000) {
						LogManager.WriteLog("(★★★ Warring!! Too many data in the data table. ★★★)" + loginfo);
					}
					
					// 제한 로우 수를 초과시
					if (limitCheck > 0 && limitCheck < rowIdx) {
						// The check follows the add, so with limitCheck 500 the exception is
						// raised after the 501st row is stored. A limit of 0 or less turns the
						// check off.
						throw new DataException("Too many data in the data table. [SERVERSCRIPT_LIMIT_ROWS]=" + limitCheck);
					}
					
					// Cancellation is polled only on every 10000th row, so a cancel request takes
					// effect at the next multiple of 10000.
					if (rowIdx % 10000 == 0) {
						LogManager.Debug("DataTable FetchRows : " + rowIdx);
						if (cancel != null && cancel.IsCanceled()) {
							LogManager.WriteLog("DataTable FetchRows : Is Canceled ");
							throw new UserCancelException("canceled");
						}
					}
					rowIdx++;
				}
				// The cursor is closed and set to null on success, and the catch blocks below do
				// the same on failure.
				resultSet.close();
				resultSet = null;
			}
			LogManager.WriteLog("DataTable.FetchRow : End");
			// release
			newRow = null; col = null; colValue = null;
		} 
		catch (SQLException e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		} 
		catch(UserCancelException e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), null);
		}
		catch (Exception e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			// The row-limit DataException also lands in this block and is rewrapped, so its
			// message gains the Fetch Rows prefix and loses its cause.
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), null);
		}
	}
	
	public synchronized void FetchRows(ICancelStatusSupport cancel, IScriptCallBack callback) throws DataException, IOException
	{
		DataRow newRow = null;
		DataColumn col = null;
		String columnName = null;
		Object colValue = null;
		
		try {
			mRows = new Vector<DataRow>();
			mRecordSourceIsResultSet = false;
			LogManager.WriteLog("DataTable.FetchRow : Start");
			if (resultSet != null) 
			{
				int len, idx, rowIdx = 1;
				while (resultSet.next()) {
					newRow = new DataRow(this);
					len = mColumns.Count();
					for (idx=0; idx < len; idx++) {
						col = (DataColumn) mColumns.get(idx);
						columnName = col.Key;
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						newRow.addColumn(columnName, colValue);
					}
					
					if (callback != null) {
						// The callback's answer, lower-cased, decides each row. "true" stores the
						// row, "false" stops reading, and anything else, including null, skips the
						// row but keeps reading.
						String flag = callback.CallBack(new ScriptDataRow(this, newRow));
						flag = (flag == null) ? "" : flag;
						flag = flag.toLowerCase();
						if ("true".equals(flag)) {
							mRows.add(newRow);
						} else if ("false".equals(flag)) {
							// The rows left unread are dropped when the cursor is closed after the
							// loop.
							break;
						}
					} else {
						mRows.add(newRow);
					}
					
					// This variant polls for cancellation on every 1000th row.
					if (rowIdx % 1000 == 0) {
						LogManager.Debug("DataTable FetchRows : " + rowIdx);
						if (cancel != null && cancel.IsCanceled()) {
							LogManager.WriteLog("DataTable FetchRows : Is Canceled ");
							throw new UserCancelException("canceled");
						}
					}
					rowIdx++;
				}
				resultSet.close();
				resultSet = null;
			}
			LogManager.WriteLog("DataTable.FetchRow : End");
			// release
			newRow = null; col = null; colValue = null;
			
			// An IClosable callback is closed after a normal finish and also in each catch block
			// below.
			if (callback != null && (callback instanceof IClosable)) {
				((IClosable) callback).Close();
			}
		} 
		catch (SQLException e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			if (callback != null && (callback instanceof IClosable)) {
				((IClosable) callback).Close();
			}	
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		} 
		catch(UserCancelException e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			if (callback != null && (callback instanceof IClosable)) {
				((IClosable) callback).Close();
			}	
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), null);
		}
		catch (Exception e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			if (callback != null && (callback instanceof IClosable)) {
				((IClosable) callback).Close();
			}	
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), null);
		}
	}
	
	public synchronized void FetchRows(int page, int pageSize) throws DataException, IOException
	{
		DataRow newRow = null;
		DataColumn col = null;
		String columnName = null;
		Object colValue = null;
		
		try {
			mRows = new Vector<DataRow>();
			mRecordSourceIsResultSet = false;
			if (resultSet != null) 
			{
				// Page numbers below 1 become 1 and negative sizes become 0. A size of 0 meets the
				// break condition on the first row, so nothing is stored.
				page = Math.max(page, 1);
				pageSize = Math.max(pageSize, 0);
				
				int len, idx;
				int rowNum = -1;
				
				while (resultSet.next()) {
					rowNum++;
					// Page 3 with size 10 reads and discards rowNum 0 to 19, stores 20 to 29 and
					// stops on 30. Earlier rows are still fetched from the driver.
					if ((page-1) * pageSize > rowNum) continue;	// 페이지 시작 row가 아니면...
					if (page * pageSize <= rowNum) break;		// 마지막 row까지 읽으면
					
					newRow = new DataRow(this);
					len = mColumns.Count();
					for (idx=0; idx < len; idx++) {
						col = (DataColumn) mColumns.get(idx);
						columnName = col.Key;
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						newRow.addColumn(columnName, colValue);
					}
					mRows.add(newRow);
				}
				// The cursor is closed after the page; rows after the page are not read.
				resultSet.close();
				resultSet = null;
			}
		} 
		catch (SQLException e) 
		{
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		}
		// release
		newRow = null; col = null; colValue = null;
	}
	
	public class TreeNodes
	{
		DataTreeNode dataTreeNode = null;
		
		TreeNodes(DataTreeNode dataTreeNode) {
			this.dataTreeNode = dataTreeNode;
		}
	}
	
	/**
	 * Root of the tree built by FetchTreeRows. When it is set, WriteStreamJson writes DATA from
	 * this tree instead of from stored rows or the cursor.
	 */
	DataTreeNode RootNode = null;
	public synchronized void FetchTreeRows(String keyFieldNm, String valueFieldNm, String captionFieldNm, String parentFieldNm) throws DataException
	{
		// A new root keyed ROOT is made on every call. allNodes maps node keys to nodes so that a
		// child can find a parent seen earlier.
		RootNode = new DataTreeNode("ROOT", "ROOT", "ROOT", "ROOT");
		Map<String, DataTreeNode> allNodes = new TreeMap<String, DataTreeNode>();
		Vector<DataTreeNode> remainList = new Vector<DataTreeNode>();
		DataRow newRow = null;
		DataColumn col = null;
		String columnName = null;
		Object colValue = null;
		
		DataTreeNode node = null;
		DataTreeNode pNode = null;
		try {
			mRecordSourceIsResultSet = false;
			// Two sources: the open cursor, read the same way as in FetchRows, or the rows already
			// stored when the cursor is null.
			if (resultSet != null) 
			{
				mRows = new Vector<DataRow>();
				allNodes.put("ROOT", RootNode);
				
				int len, idx;
				String code, value, caption, pCode;
				while (resultSet.next()) {
					newRow = new DataRow(this);
					len = mColumns.Count();
					for (idx=0; idx < len; idx++) {
						col = (DataColumn) mColumns.get(idx);
						columnName = col.Key;
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						newRow.addColumn(columnName, colValue);
					}
					mRows.add(newRow);
					
					// The four tree fields are read from the cursor by label, so these names must
					// be result set labels, not necessarily column keys.
					code = resultSet.getString(keyFieldNm);
					value = resultSet.getString(valueFieldNm);
					caption = resultSet.getString(captionFieldNm);
					pCode = resultSet.getString(parentFieldNm);
					
					node = new DataTreeNode(code, value, caption, pCode);
					node.DataRow = newRow;
					
					// A row with an empty parent code, or whose parent code equals its own key,
					// becomes a child of the root, and its ParentKey is set to the root's.
					if (Utility.IsNullOrEmpty(pCode) || pCode.equals(code)) {
						node.ParentKey = RootNode.ParentKey;
						RootNode.Childrens.Add(node);				// 부모가 없거나 자식과 부모키 동일
						allNodes.put(node.Key, node);
					} else {
						// A parent seen earlier takes the child at once; otherwise the node waits
						// in remainList for the passes after the loop.
						if (allNodes.containsKey(node.ParentKey)) {
							pNode = allNodes.get(node.ParentKey);
    					} else {
    						pNode = null;
    					}
						
						if (pNode != null) {
	    					pNode.Childrens.Add(node);
	    				} else {
	    					remainList.add(node);
	    				}
	    				// Every node is registered under its key whether or not it found a parent.
	    				// A repeated key replaces the earlier map entry, so later children attach
	    				// to the last node with that key.
	    				allNodes.put(node.Key, node);
					}
				}
			} else if (mRows != null && mRows.size() > 0) {
				// key value caption parent id 를 datarow에서 추출
				allNodes.put("ROOT", RootNode);
				
				int len, idx;
				String code, value, caption, pCode;
				len = mRows.size();
				for (idx=0; idx < len; idx++) {
					DataRow dataRow = mRows.get(idx);
					// Stored rows are read with an empty default, so a row without a parent value
					// is placed under the root.
					code = dataRow.getString(keyFieldNm, "");
					value = dataRow.getString(valueFieldNm, "");
					caption = dataRow.getString(captionFieldNm, "");
					pCode = dataRow.getString(parentFieldNm, "");
					
					node = new DataTreeNode(code, value, caption, pCode);
					node.DataRow = dataRow;					
					
					if (Utility.IsNullOrEmpty(pCode) || pCode.equals(code)) {
						node.ParentKey = RootNode.ParentKey;
						RootNode.Childrens.Add(node);
						allNodes.put(node.Key, node);							// 부모가 없거나 자식과 부모키 동일
					} else {					
	    				if (allNodes.containsKey(node.ParentKey)) {
							pNode = allNodes.get(node.ParentKey);
	    				} else {
	    					pNode = null;
	    				}
	    				if (pNode != null) {
	    					pNode.Childrens.Add(node);
	    				} else {
	    					remainList.add(node);
	    				}
	    				allNodes.put(node.Key, node);
					}
				}
			}
			
			// 부모를 찾지 못한 node들을 부모가 적재될 때까지 반복 연결
			int beforeCount = 0;
			// Waiting nodes are retried in passes until none remain or a pass attaches nothing.
			// All nodes are already registered by the main loop, so the first pass attaches every
			// node whose parent exists. Nodes whose parent key matches no row stay outside the
			// tree.
			do {
				if (remainList.size() == 0) break;
				
				beforeCount = remainList.size();
				Vector<DataTreeNode> tempNodes = new Vector<DataTreeNode>();
				for (int idx=0; idx < remainList.size(); idx++) {
					node = remainList.get(idx);
					if (allNodes.containsKey(node.ParentKey)) {
						pNode = allNodes.get(node.ParentKey);
					} else {
						pNode = null;
					}
					if (pNode == null) {
	    				tempNodes.add(node);
	    				continue;
					}
					pNode.Childrens.Add(node);
				}
				remainList = tempNodes;
								
				// 변함 없으면 스톱
				if (beforeCount == remainList.size()) break;
			} while (true);
		} 
		catch (SQLException e) 
		{
			// Unlike FetchRows, this method leaves resultSet assigned after reading. It has set
			// mRecordSourceIsResultSet to false, so writers use the stored rows or RootNode.
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		}
		// release
		newRow = null; col = null; colValue = null;
		node = null;
	}
	
	/**
	 * resultSet으로 부터 row를 읽어 들이는 메소드(읽을 데이터가 있을 경우 행(Row) 만큼 Boolean handler를 재사용한다)<br>
	 * ex)
	 * dt.FetchRows(new IReadableFetchRow() {
	 *		public boolean ReadFetch(int index, DataRow row)<br>
	 *		{									// row를 읽어들여 User Procedure가 실행된다.<br>
	 *			System.out.println(index + ": " +row.getString(0));<br>
	 *			return true;					// false를 반환하면 읽기를 중단한다.<br>
	 *		}<br>
	 *	});<br>
	 * 
	 * @param reader instance of IReadableFetchRow
	 */
	public synchronized void FetchRows(IReadableFetchRow reader) throws DataException, IOException
	{
		// Delegates with fetchOnly false, so every row read is stored as well as handed to the
		// reader.
		FetchRows(reader, false);
	}
	public synchronized void FetchRows(IReadableFetchRow reader, boolean fetchOnly) throws DataException, IOException
	{
		try {
			int len = 0, idxOfRow = 0;
			Iterator<KeyValueItem> columns = null;
			DataRow newRow = null;
			DataColumn col = null;
			String columnName = null;
			Object colValue = null;
			mRecordSourceIsResultSet = false;
			
			if (resultSet != null) {
				idxOfRow = 0;	// 연번
				mRows = new Vector<DataRow>();
	            while (resultSet.next()) {
	            	newRow = new DataRow(this);
	            	columns = mColumns.getIterator();
	            	while (columns.hasNext()) {
	                    col = (DataColumn) columns.next();
	                    columnName = col.Key;
	                    // This variant reads cells through the name-based getRecordValue using the
	                    // column key (the upper-cased label), not ColumnIndex.
	                    colValue = getRecordValue(col.ColumnType, columnName);
	                    newRow.addColumn(columnName, colValue);
	                }
	                // With fetchOnly true, each row is built and passed to the reader but not
	                // kept, so mRows ends empty.
	                if (!fetchOnly) {
	                	mRows.add(newRow);
	                }
	                
	                // CallBack 함수를 타게 된다.
	                if (reader != null) {
	                	// The reader sees each row after it has been stored. Returning false stops
	                	// reading, and the row that stopped it stays stored.
	                	if (!reader.ReadFetch(idxOfRow, newRow)) {
	                		break;
	                	}
	                }
	                idxOfRow++;
	            }
				resultSet.close();
				resultSet = null;
			} else {
				// 이미 적재된 row를 reader에 넘긴다
				if (reader != null) {
					// With no cursor, the stored rows are replayed to the reader; its return value
					// is ignored here, so every row is passed.
					len = mRows.size();
					idxOfRow = 0;
					while (idxOfRow < len) {
	                	reader.ReadFetch(idxOfRow, mRows.get(idxOfRow));
	                	idxOfRow++;
	                }
				}
			}
		} 
		catch (SQLException e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		} 
		catch (Exception e) 
		{
			try 
			{
				 if (resultSet != null) {
					 resultSet.close();
					 resultSet = null;
				 }
			} catch (Exception e2) {}
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		}
	}	
	
	//************************************************************************************************
	//afterFilter
	//************************************************************************************************	
	
	private DataAfterFilter afterFilter = null;
	public int DMLType;
	public String TableName;
	/**
	 * This filter is used only by WriteStreamJson when it streams from the cursor;
	 * FetchRows_afterFilter takes its own argument instead.
	 */
	public void setAfterFilter(DataAfterFilter afterFilter){
		this.afterFilter = afterFilter;
	}

	/**
	 *  afterFilter 를 통과한 row만 적재한다.
	 * @param afterFilter
	 */
	public void FetchRows_afterFilter(DataAfterFilter afterFilter) throws DataException, IOException
	{
		DataRow newRow = null;
		DataColumn col = null;
		String columnName = null;
		Object colValue = null;
		
		try {
			mRows = new Vector<DataRow>();
			mRecordSourceIsResultSet = false;
			if (resultSet != null) 
			{
				int len, idx;
				
				// The filter is prepared against the column set once, before any row is read.
				afterFilter.chkTargetColumn(mColumns);
				
				while (resultSet.next()) {
					newRow = new DataRow(this);
					len = mColumns.Count();
					for (idx=0; idx < len; idx++) {
						col = (DataColumn) mColumns.get(idx);
						columnName = col.Key;
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						newRow.addColumn(columnName, colValue);
					}
					
					// Every row is built in full first; rows the filter rejects are dropped
					// without being stored.
					if (!afterFilter.filter(mColumns, newRow)) continue;	// filter로 걸러내면
					
					mRows.add(newRow);
				}
				resultSet.close();
				resultSet = null;
			}
		} 
		catch (SQLException e) 
		{
			throw new DataException("Fetch Rows fail!!\n" + e.getMessage(), e);
		}
		// release
		newRow = null; col = null; colValue = null;
	}	
	
	//************************************************************************************************
	//Column Data Type별로 Record에서 값 가져오기
	//************************************************************************************************	
	public synchronized Object getRecordValue(int columnType, int columnIdx) 
	{
		// Passes the table's date formats, charset flag, connection info and DataSecurity, so all
		// fetch and write paths share the same conversions.
		return getRecordValue(resultSet, columnType, columnIdx, dateFormat, dateTimeStampFormat, IsAsciiCharSet, ConnectionInfo,  mDataSecurity);
	}
	public static Object getRecordValue(ResultSet rs, int columnType, int columnIdx, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeStampFormat, boolean isAsciiCharSet, DatabaseInfo dsInfo) 
	{
		// This form passes no DataSecurity, so no security transform is applied to the values it
		// returns.
		return getRecordValue(rs, columnType, columnIdx, dateFormat, dateTimeStampFormat, isAsciiCharSet, dsInfo, null);		// 보안 걸리는 항목은 별도로 처리
	}
	
	/**
	 *  resultSet 2D 열을 읽어 해당 무결성타입(columnType)에 한하여 columnIdx에 Object를 리턴한다. 
	 * @param rs resultSet Object
	 * @param columnType column 무결성 타입 (number, string, date ....)
	 * @param columnIdx rs 의 idx (resultSet의 index는 1부터 구성)
	 * @param dateFormat 일반적인 dateformat
	 * @param dateTimeStampFormat timestamp의 경우 dateTimeStampFomat으로 변환한다.
	 * @param isAsciiCharSet 만약  US7ASCII일 경우 한글형태로 디코딩
	 * @param dsInfo 데이타소스 객체
	 * @param mDataSecurity 데이터 보안 처리
	 * @return rs로 부터 읽어들인  오브젝트를 리턴
	 */
	public static Object getRecordValue(ResultSet rs, int columnType, int columnIdx, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeStampFormat, boolean isAsciiCharSet, DatabaseInfo dsInfo,  DataSecurity mDataSecurity) 
	{
		try {
			Object result = null;
			// Dispatch on the JDBC type code. Numeric types, together with codes 100 and 101, come
			// back as the driver's object; character types come back as strings; date types come
			// back as formatted text.
			switch (columnType) {
				case Types.FLOAT:
				case Types.INTEGER:
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.BIGINT:
				case Types.REAL:
				case Types.DOUBLE:
	            case 100: 
	            case 101:
	            	result = rs.getObject(columnIdx);
	            	break;
	            case Types.VARCHAR:
	            case Types.LONGVARCHAR:
	            case Types.CHAR:
	            	result = rs.getString(columnIdx);
	            	break;
				case Types.BOOLEAN:
	            	result = rs.getObject(columnIdx);
	            	break;
				case Types.DATE:	
					// DATE columns, including TIME/TIMESTAMP columns the constructor reclassified,
					// become dateFormat text. For a SQL NULL the timestamp is null, format throws,
					// and the catch-all below returns null.
					result = dateFormat.format(rs.getTimestamp(columnIdx));
	            	break;
				case Types.TIME:
				case Types.TIMESTAMP:
					result = dateTimeStampFormat.format(rs.getTimestamp(columnIdx));
	            	break;
				case Types.CLOB:
					StringBuffer sb = null;
					Clob clob = null;
					Reader reader = null;
					Object value = null;
					int length = 0;
					char[] temp = null;
					
					try {
						sb = new StringBuffer();
						// The CLOB is copied into one string in 1024-character chunks. A null CLOB
						// makes getCharacterStream throw, and that also ends as a null result.
						clob = rs.getClob(columnIdx);
						reader = clob.getCharacterStream();
						length = 0;
						temp = new char[1024];
						if (reader != null) {
							while((length = reader.read(temp)) > 0) {
								sb.append(temp, 0, length);
							}
							// US7ASCII is converted once, in the String branch below.
							value = sb.toString();
						} else {
							value = null;
						}
						sb = null;
					} finally {
						// The reader is closed in finally, whether or not the copy succeeded.
						if (reader != null) reader.close(); reader = null;
						if (clob != null) clob = null;
					}
					
	            	result = value;
	            	break;
				default:
					result = rs.getObject(columnIdx);
					break;
            }
			// wasNull refers to the last getter called, which for a CLOB is getClob.
			if (rs.wasNull()) {
    			return null;
    		}
			
			// Only String results, including formatted dates and CLOB text, get the security
			// transform (looked up by column label) and, when isAsciiCharSet is set, the charset
			// conversion. Numbers, booleans and other objects pass through unchanged.
			if (result instanceof String) {
				String str = (String) result;
				
				if (mDataSecurity != null) {
					ResultSetMetaData rsmd = rs.getMetaData();
    				str = mDataSecurity.getValue(rsmd.getColumnLabel(columnIdx), str);
    				rsmd = null;
    			}
				if (isAsciiCharSet) str = SQLHelper.getDataBaseStringByChartSet(dsInfo, str);

				result = str;
			}
			return result;
		} catch (SQLException e) {
		} catch (IOException e) {
		} catch (Exception e){
		}
		
		// Every exception from the reads and conversions ends here, so a failed conversion returns
		// the same null as a SQL NULL.
		return null;
	}
	
	/**
	 *  resultSet 2D 열을 읽어 해당 무결성타입(columnType)에 한하여 columnName에 Object를 리턴한다. 
	 * @param columnType column 무결성 타입 (number, string, date ....)
	 * @param columnName rs 의 제목 (resultSet의 제목명)
	 * @return rs로 부터 읽어들인  오브젝트를 리턴
	 */
	public synchronized Object getRecordValue(int columnType, String columnName) 
	{
		return getRecordValue(resultSet, columnType, columnName, dateFormat, dateTimeStampFormat, IsAsciiCharSet, ConnectionInfo, mDataSecurity);
	}
	/**
	 * Same dispatch as the index-based form, but cells are read by label, and DataSecurity is
	 * keyed by the name passed in rather than by metadata.
	 */
	public static Object getRecordValue(ResultSet rs, int columnType, String columnName, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeStampFormat, boolean isAsciiCharSet, DatabaseInfo dsInfo, DataSecurity mDataSecurity) 
	{
		try {
			Object result = null;
			switch (columnType) {
				case Types.FLOAT:
				case Types.INTEGER:
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.BIGINT:
				case Types.REAL:
				case Types.DOUBLE:
	            case 100: 
	            case 101:
	            	result = rs.getObject(columnName);
	            	break;
	            case Types.VARCHAR:
	            case Types.LONGVARCHAR:
	            case Types.CHAR:
	            	result = rs.getString(columnName);
	            	break;
				case Types.BOOLEAN:
	            	result = rs.getObject(columnName);
	            	break;
				case Types.DATE:	
					result = dateFormat.format(rs.getTimestamp(columnName));
	            	break;
				case Types.TIME:
				case Types.TIMESTAMP:
					result = dateTimeStampFormat.format(rs.getTimestamp(columnName));
	            	break;
				case Types.CLOB:
					StringBuffer sb = null;
					Clob clob = null;
					Reader reader = null;
					Object value = null;
					int length = 0;
					char[] temp = null;
					
					try {
						sb = new StringBuffer();
						clob = rs.getClob(columnName);
						reader = clob.getCharacterStream();
						length = 0;
						temp = new char[1024];
						if (reader != null) {
							while((length = reader.read(temp)) > 0) {
								sb.append(temp, 0, length);
							}
							// US7ASCII 체크
							String str = sb.toString();
							// CLOB text is transformed here because this branch returns before the
							// shared String handling below.
							if (mDataSecurity != null) str = mDataSecurity.getValue(columnName, str);
							if (isAsciiCharSet) str = SQLHelper.getDataBaseStringByChartSet(dsInfo, str);
							value = str;
						} else {
							value = null;
						}
						sb = null;
					} finally {
						if (reader != null) reader.close(); reader = null;
						if (clob != null) clob = null;
					}
					
	            	// The name-based CLOB read returns right away, so it skips the wasNull check.
	            	return value;
				default:
					result = rs.getObject(columnName);
					break;
            }
			
			if (rs.wasNull()) {
    			return null;
    		}
			
			if (result instanceof String) {
				String str = (String) result;
				
				if (mDataSecurity != null) {
    				str = mDataSecurity.getValue(columnName, str);
    			}
							
				if (isAsciiCharSet) str = SQLHelper.getDataBaseStringByChartSet(dsInfo, str);

				result = str;
			}
			return result;
		} catch (SQLException e) {
		} catch (IOException e) {
		} catch (Exception e){
		}
		
		return null;
	}

	/**
	 * US7ASCII 지원 변수
	 */
	public boolean IsAsciiCharSet;
	/**
	 * japdb 연결용 dataSource info
	 */
	public DatabaseInfo ConnectionInfo;
	/**
	 * Returns the code stored by setConnectionCode, or null before that method has been called.
	 */
	public String getConnectionCode() {
		return ConnectionCode;
	}
	private String ConnectionCode;
	public int DbType;
	public void setConnectionCode(String value) {
		// Values that IsNullOrEmpty(value, true) rejects select the fixed default code instead.
		if (Utility.IsNullOrEmpty(value, true)) {
			ConnectionCode = "MTXRPTY";
		} else {
			ConnectionCode = value;
		}
		
		// 데이터 불러오기
		ConnectionInfo = new DatabaseInfo();
		if (ConnectionInfo.getDatabaseInfoMap(ConnectionCode)) {
			// US7ASCII 지원시 변환 수행
			if ("1".equals(ConnectionInfo.getCharsetFlag()) && "US7ASCII".equals(ConnectionInfo.getCharset())) {
				// This is the only place IsAsciiCharSet is set, and nothing here clears it. A
				// later call with another code leaves an earlier true in place.
				IsAsciiCharSet = true;
			}
		}
	}
	
	public String getDataBaseSQLByChartSet(String sql) {
		try {
			// Conversion runs only for US7ASCII connections; any exception returns the SQL
			// unchanged.
			if (!IsAsciiCharSet) return sql;
			return SQLHelper.getDataBaseSQLByChartSet(ConnectionInfo, sql);
		} catch (Exception ex) {
			return sql;
		}
	}
	
	//************************************************************************************************
	//QueryGenerator함수 
	//************************************************************************************************
	private QueryGenerator getQueryGenerator(Packet pkt) {
		// The generator and its injection filters (initialised with an empty string) are built
		// once, from the first Packet passed in.
		if (mQueryGen == null) {
			mQueryGen = new QueryGenerator(pkt);
			mQueryGen.InitSQLInjectionFilters("");
		}
		return mQueryGen;
	}
	public String GetDMLCommand(DataRow drRow, String tableName, int dbType, Packet pkt) {
		return getQueryGenerator(pkt).getDMLCommand(drRow, mColumns, tableName, dbType);
	}
	public String GetDMLCommand(DataRow drRow, String tableName, int dbType, Packet pkt, String rowStatus) {
		return getQueryGenerator(pkt).getDMLCommand(drRow, mColumns, tableName, dbType, rowStatus);
	}
	public String GetDMLCommand(int rowIndex, String tableName, int dbType, Packet pkt) {	
		// rowIndex must be within the stored rows; otherwise Vector.get throws.
		DataRow drRow = mRows.get(rowIndex);
		return getQueryGenerator(pkt).getDMLCommand(drRow, mColumns, tableName, dbType);
	}
	public String GetRecordCountCommand(int rowIndex, String tableName, int dbType, Packet pkt) {	
		DataRow drRow = mRows.get(rowIndex);
		return GetRecordCountCommand(drRow, tableName, dbType, pkt);
	}
	/**
	 * FUNCTION GetRecordCountCommand
	 * @param drRow
	 * @param tableName
	 * @param dbType
	 * @param pkt
	 * @return
	 */
	public String GetRecordCountCommand(DataRow drRow, String tableName, int dbType, Packet pkt) {
		return getQueryGenerator(pkt).getRecordCountCommand(drRow, mColumns, tableName, dbType);
	}
	public KeyValueCollection getClobForUpdateCommand(int rowIndex, String tableName, int dbType, Packet pkt) {
		// Maps each CLOB column's key to its update command; the collection is empty when the
		// table has no CLOB column.
		KeyValueCollection result = new KeyValueCollection();
		String command = null;
		
		DataRow drRow = mRows.get(rowIndex);
		QueryGenerator gen = getQueryGenerator(pkt);
		
		Iterator<KeyValueItem> col = mColumns.getIterator();
		while (col.hasNext()) {
			DataColumn column = (DataColumn) col.next();
			if (column.DataType == DataType.CLOB) {
				command = gen.getClobForUpdateCommand(drRow, mColumns, tableName, dbType, column.Key);
				result.Add(column.Key, command);
			}
		}
		gen = null;
		return result;
	}	
	/**
	 * FUNCTION HasClobColumn
	 * @return
	 */
	public boolean HasClobColumn() {
		Iterator<KeyValueItem> col = mColumns.getIterator();
		while (col.hasNext()) {
			DataColumn column = (DataColumn) col.next();
			if (column.DataType == DataType.CLOB) return true;
		}
		return false;
	}
	/**
	 * FUNCTION HasPrimaryKeyColumn
	 * @return
	 */
	public boolean HasPrimaryKeyColumn() {
		Iterator<KeyValueItem> col = mColumns.getIterator();
		while (col.hasNext()) {
			DataColumn column = (DataColumn) col.next();
			if (column.KeyType == KeyType.Primary) return true;
		}
		return false;
	}
	public String GetBatchDMLCommand(String tableName, int dbType, Packet pkt, String rowState) {
		// Built from the columns and the row state only, with no particular row.
		return getQueryGenerator(pkt).getBatahCommand(mColumns, tableName, dbType, rowState);
	}
	public String GetMergeCommand(DataRow drRow, String tableName, int dbType, Packet pkt) {
		return getQueryGenerator(pkt).getMergeCommand(drRow, mColumns, tableName, dbType);
	}
	public String GetMergeCommand(DataRow drRow, String tableName, int dbType, Packet pkt, String rowStatus) {
		return getQueryGenerator(pkt).getMergeCommand(drRow, mColumns, tableName, dbType, rowStatus);
	}
	public String GetMergeCommand(int rowIndex, String tableName, int dbType, Packet pkt) {
		DataRow drRow = mRows.get(rowIndex);
		return getQueryGenerator(pkt).getMergeCommand(drRow, mColumns, tableName, dbType);
	}
	
		
	/**
	* Stream에 TABLE, SCHEMA, DATA 요소로 데이타를 기록하는 메소드 입니다. 
	* --------------------------------------------------------------------------<br>
	* 클라이언트가 요청한 모든 데이타를 Stream형태로 기록합니다.<br>
	* 1. schema 를 작성합니다.<br>
	* 2. 각 row는 row delimeter로 서로 구분합니다.<br>
	* --------------------------------------------------------------------------<br>
	* @param writer - responseWriter
	*/
	public void WriteStream(ResponseWriter writer) throws DataException 
	{
		// Counts rows since the last CheckSize call; the writer's CheckSize runs after every 10
		// rows.
		int CHECK_ROW=0;
		
		try 
		{
			// A null writer returns without writing anything.
			if (writer == null) {
				return;
			}
			
			// Output order: a TABLE element holding the key, a SCHEMA element of key/type pairs
			// separated by column delimiters, then a DATA element of rows.
			writer.WriteStartElement("TABLE");
			writer.Write(Key);
			writer.WriteEndElement("TABLE");
			
			writer.WriteStartElement("SCHEMA");
			for (int idx = 0; idx < mColumns.Count(); idx++) 
			{
				if (idx > 0) {
					writer.WriteColumnDelimeter();
				}
				DataColumn column = (DataColumn) mColumns.get(idx); 
				writer.WriteAttribute(column.Key, column.getResponseTypeName());
			}	
			writer.WriteEndElement("SCHEMA");
			writer.WriteStartElement("DATA");
			
			// Stored rows are used after a fetch; otherwise rows are streamed from the cursor,
			// which this method leaves open. If the flag is set but the cursor is null, DATA stays
			// empty.
			if (!mRecordSourceIsResultSet) {
				for (int r=0; r < mRows.size(); r++) 
				{
					for (int idx = 0; idx < mColumns.Count(); idx++) 
					{
						Object colValue = mRows.get(r).getData(mColumns.get(idx).Key);
						if (idx > 0) {
							writer.WriteColumnDelimeter();
						}
						writer.WriteData(colValue);
					}
					writer.WriteRowDelimeter();
					
					CHECK_ROW++;
					if ((CHECK_ROW) >= 10) {
						writer.CheckSize();
						CHECK_ROW = 0;
					}
				}
			} else if (resultSet != null) {
				while (resultSet.next()) 
				{
					for (int idx = 0; idx < mColumns.Count(); idx++) 
					{
						DataColumn col = (DataColumn) mColumns.get(idx);
						Object colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						if (idx > 0) {
							writer.WriteColumnDelimeter();
						}
						writer.WriteData(colValue);
					}
					writer.WriteRowDelimeter();
					
					CHECK_ROW++;
					if ((CHECK_ROW) >= 10) {
						writer.CheckSize();
						CHECK_ROW = 0;
					}
				}	
			}			
			
			writer.WriteEndElement("DATA");
		} 
		catch (IOException e) 
		{
			throw new DataException("Write dataTable fail!!(I/O)\n" + e.getMessage(), e);
		}
		catch (SQLException e) 
		{
			throw new DataException("Write dataTable fail!!!(SQL)\n" + e.getMessage(), e);
		}
		catch (Exception e) 
		{
			throw new DataException("Write dataTable fail!!!(ETC)\n" + e.getMessage(), e);
		}	
	}

	/**
	 * Counts rows stored by readFromIBIG. It is reset to -1 at the start and incremented once per
	 * stored row.
	 */
	int mReadedRow = 0;
	/**
	 * FUNCTION readFromIBIG
	 * @param reader
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public void readFromIBIG(BufferedReader reader) throws FileNotFoundException, IOException, Exception
	{
		CLoger loger = new CLoger();
		loger.info("DataTable.readFromIBIG(START)");
		
		// Columns and rows are replaced at the start; the row vector starts at capacity 10000 and
		// grows by 10000.
		mColumns = new KeyValueCollection();
		mRows = new Vector<DataRow>(10000, 10000);
		
		int columnSize = 0;
		int pos = 0;
		int end = 0;
		int idx = 0;
		int lastpos = 0;
		String cellValue = "";
		String[] columnNames = null;
		boolean[] numberColumns = null;
		boolean bFindedEOF = false;
		
		String inputText;
		
		doubleEx dblChecker = null;
		try
		{
			int len = 0;
			String[] cols;
			StringBuffer strBuff = new StringBuffer(2048);
			Boolean readSchema = false;
			DataRow newRow = null;
			
			mReadedRow = -1;
			// Lines are accumulated in strBuff until a line ends with a marker, so one row may
			// span several lines. readLine removes the line breaks themselves.
			while((inputText = reader.readLine()) != null) {
				strBuff.append(inputText);
				// The first line is treated as the schema. Columns are built only if that line
				// ends with EOF_SCHEMA, and readSchema is set either way, so the schema must fit
				// on the first line.
				if (!readSchema) {
					if (inputText.endsWith(EOF_SCHEMA)) {
						
						// scema 및 ready
						inputText = strBuff.substring(0, strBuff.length() - EOF_SCHEMA.length());
						strBuff.setLength(0);
						
						// Schema entries look like name<@c@>typecode and are separated by
						// TAB_DELIMETER. An empty entry ends the list, and entries with fewer than
						// two parts are skipped.
						String[] columns = inputText.split(TAB_DELIMETER);
						int i=0, cntofminusBytes, destidx, type, javaColumnType;
						byte[] bytes;
						
						for(i=0, len=columns.length; i < len; i++) { 
							
							if (Utility.IsNullOrEmpty(columns[i])) {
								break;
							}							
							
							cols = columns[i].split(COL_DELIMETER);
							if (cols.length >= 2) {
								type = 200;
								try {
									// A type code that does not parse falls back to 200, which the
									// switch below leaves as VARCHAR.
									type = Integer.parseInt(cols[1]);
								} catch(Exception e) {
									type = 200;
								}
								
								// 타입 코드를 숫자(DOUBLE) 또는 문자(VARCHAR)로 분류
								javaColumnType = Types.VARCHAR;
								// Only the listed codes make a column numeric (DOUBLE); every
								// other code leaves it as VARCHAR.
								switch(type) {
									case 2:
									case 3:
									case 16:
									case 129:
										javaColumnType = Types.DOUBLE;
										break;
									case 5:
									case 101:
										javaColumnType = Types.DOUBLE;
										break;
									case 11:
									case 135:
									case 200:
									case 201:
										javaColumnType = Types.VARCHAR;
										break;
								}
								
								String colName = cols[0].toUpperCase();
								// For the first column only, leading bytes whose signed value is 0
								// or negative are dropped before the name is rebuilt. Bytes {-1,
								// 0, 73, 68} become {73, 68}.
								if (i ==0) {
									bytes = StreamHelper.toByteArray(colName);
									cntofminusBytes = 0;
									if (bytes.length > 0) {
										int byteIdx = 0; 
										int byteLen = bytes.length;
										
										for (; byteIdx < byteLen; byteIdx++) {
											if (bytes[byteIdx] <= 0) cntofminusBytes++; else break; 
										}
										byte[] nByte = new byte[bytes.length - cntofminusBytes];
										
										destidx=0;
										for (byteIdx = cntofminusBytes; byteIdx < bytes.length; byteIdx++) {
											nByte[destidx] = bytes[byteIdx];
											destidx++;
										}
										colName = StreamHelper.byteArraytoString(nByte);
									}
								}
								// The only type information kept is whether the column is numeric,
								// which controls how its cells are parsed below.
								AddColumn(colName, javaColumnType == Types.DOUBLE);
								loger.debug("DataTable.readFromIBIG(AddColumn)name=" + colName + ", type=" + javaColumnType);
							}
						}

						// Parallel arrays hold keys and numeric flags by position, so each cell is
						// matched to a column by its place in the row.
						columnSize = mColumns.Count();
						columnNames = new String[columnSize];
						numberColumns = new boolean[columnSize];
						for (i=0; i < columnSize; i++) {
							columnNames[i] = mColumns.get(i).Key;
							numberColumns[i] = ((DataColumn) mColumns.get(i)).IsNumericType();
						}
					}
					readSchema = true;
					
					continue;
				}
				
				// At the end marker, the buffered text without the marker is parsed as a final row
				// by appending ROW_DELIMETER; if nothing remains, reading stops.
				if (inputText.endsWith(EOF_DOCUMENT)) {
					bFindedEOF = true;
					
					inputText = strBuff.toString();
					strBuff.setLength(0);
					inputText = inputText.substring(0, inputText.length() - EOF_DOCUMENT.length());
					if (inputText.length() == 0) {
						break;
					} else {
						// 마지막 row 처리를 위해 ROW_DELIMETER를 붙인다
						inputText += ROW_DELIMETER;
					}
				}
				
				boolean baddedColumns = false;
				// A row is complete when the current line ends with ROW_DELIMETER. The whole
				// buffer collected since the last row is then parsed.
				if (inputText.endsWith(ROW_DELIMETER)){	// Row EOF
					if (!bFindedEOF) {
						inputText = strBuff.toString();
						strBuff.setLength(0);
					}
					
					pos = 0;
					newRow = new DataRow(DataTable.this);
					idx = 0;
					
					lastpos = 0;
					// Cells are taken left to right up to each COL_DELIMETER; the scan stops after
					// columnSize cells, so extra cells are ignored.
					while((end = inputText.indexOf(COL_DELIMETER, pos)) >= 0) {
						cellValue = inputText.substring(pos, end);
						String colName = columnNames[idx];
					
						// NULL_VALUE becomes null and skips the security transform; any other cell
						// passes through DataSecurity keyed by its column.
						if (cellValue.equals(NULL_VALUE)) {
							cellValue = null;
						} else {
							if (mDataSecurity != null) {
		        				cellValue = mDataSecurity.getValue(colName, cellValue);
		        			}
						}
						
						// In a numeric column, text that doubleEx cannot parse is stored as null,
						// unlike SplitColumn, which keeps the raw string.
						if (numberColumns[idx]) {
							dblChecker = new doubleEx(cellValue);
							if (dblChecker.HasValue) {
								newRow.addColumn(colName, dblChecker.Value);
							} else {
								newRow.addColumn(colName, null);
							}
						} else {
							newRow.addColumn(colName, cellValue);
						}
						baddedColumns = true;
						
						pos = end + COL_DELIMETER_LEN;
						lastpos = pos;
						
						if (columnSize <= ++idx) {
							break;
						}
					}
					
					// EOF_DOCUMENT처리를 위해 앞에 넣어진 ROW_DELIMETER 만큼 값에서 빼줌
					if (columnSize > idx) {
						// The last cell runs from after the last column marker to the row marker.
						// With two columns, "a<@c@>b<@r@>" gives a and then b; a row with fewer
						// cells than columns leaves the remaining columns unset.
						cellValue = inputText.substring(lastpos, inputText.length() - COL_DELIMETER_LEN);
						String colName = columnNames[idx];
						
						
						if (cellValue.equals(NULL_VALUE)) {
							cellValue = null;
						} else {
							if (mDataSecurity != null) {
		        				cellValue = mDataSecurity.getValue(colName, cellValue);
		        			}
						}
				    				    		
						if (numberColumns[idx]) {
							dblChecker = new doubleEx(cellValue);
							if (dblChecker.HasValue) {
								newRow.addColumn(colName, dblChecker.Value);
							} else {
								newRow.addColumn(colName, null);
							}
						} else {
							newRow.addColumn(colName, cellValue);
						}
						baddedColumns = true;
					}
					
					// row에 데이타가 채워졌을 경우
					if (baddedColumns) {
						// Only rows that received at least one cell are stored and counted.
						mRows.add(newRow);
						mReadedRow++;
					}
				}
				
				// Text starting with ERROR_DELIMETER stops reading; the rest of that text becomes
				// the exception message.
				if (inputText.startsWith(ERROR_DELIMETER)) {	// Stream Error 일 경우 Attached Exception.
					throw new Exception(inputText.substring(ERROR_DELIMETER.length()));
				}
			}
			
			// Success requires the schema line and at least one column; otherwise the unconsumed
			// buffer goes into the exception message.
			if (readSchema && mColumns.Count() != 0) {
				loger.info("DataTable.readFromIBIG(END) + Rows=" + mReadedRow);
			} else {
				throw new Exception("Read Data - " + strBuff.toString());
			}
		}
		catch (FileNotFoundException e)
		{
			// Every catch logs the error and rethrows the same exception unchanged.
			loger.error("DataTable.readFromIBIG(ERROR) - " + e.toString());
			throw e;
		}
		catch (IOException e)
		{
			loger.error("DataTable.readFromIBIG(ERROR) - " + e.toString());
			throw e;
		}
		catch (Exception e)
		{
			loger.error("DataTable.readFromIBIG(ERROR) - " + e.toString());
			throw e;
		}
	}	

	/**
	 * Paging for the cursor path of WriteStreamJson, set by setPagingInfo; both values must be
	 * positive for paging to apply.
	 */
	int pageIdx= 0;
	int pageSize = 0;
	/**
	 * Staging buffer for the binary writer. WriteStreamDelimeter allocates it, its error path
	 * reuses it, and the finally block drops it.
	 */
	private ByteBuffer mDelimiterByteBuffer;
	
	public void setPagingInfo(int pageIndex, int pageSize) {
		this.pageIdx = pageIndex;
		this.pageSize = pageSize;
	}
	
	public void WriteStreamJson(PrintWriter writer) throws DataException {
		CLoger loger = new CLoger();
		loger.debug("Datatable - writer start ");
		
		// The quote character and the null literal come from DataSet constants.
		char dq = DataSet.WRITER_DQ;
		String nvl = DataSet.WRITER_NULL_STRING;
		
		DataColumn column = null;
		Object colValue = null;
		String text = "";
		int r = 0, idx = 0, c = 0;
		try
		{
			// Writes a fragment without outer braces: a SCHEMA array of {Name, DataType} objects,
			// a DATA array of row arrays, and an optional SQL member.
			writer.print(dq + "SCHEMA" + dq + ": [");
			for (c = 0; c < mColumns.Count(); c++) 
			{
				column = (DataColumn) mColumns.get(c);
				
				if (c != 0) {
					writer.print(", ");
				}
				writer.print(
					"{" + dq + "Name" + dq + ": " +
					dq + DataSet.toJS(column.Key) + dq
				);
				writer.print(
					", " + dq + "DataType" + dq + ": " +
					dq + column.getResponseTypeName() + dq + "}"
				);
			}
			writer.print("] ");
			writer.print(", ");
			writer.print(dq + "DATA" + dq + ": [");
	        // Source precedence: the tree from FetchTreeRows first, then stored rows, then the
	        // cursor.
	        if ( RootNode != null ) {
				RootNode.WriteJson(mColumns, mDataSecurity, writer, false);
	        } else if (!mRecordSourceIsResultSet) {
				for (r=0; r < mRows.size(); r++) 
				{
					if (r != 0) {
						writer.print(",");
					}
					writer.print("[");
					
					for (idx = 0; idx < mColumns.Count(); idx++) 
					{
						DataColumn col = (DataColumn) mColumns.get(idx);
						String colName = col.Key;
						colValue = mRows.get(r).getData(colName);
						if (idx != 0) {
							writer.print(",");
						}
						if (colValue == null) {
							writer.print(nvl);
						} else {
										
							text = colValue.toString();
							
							// text values were already transformed when they were read
							if (mDataSecurity != null && !(colValue instanceof String)) {
		        				text = mDataSecurity.getValue(colName, text);
		        			}
							
							text = DataSet.toJS(text);
							// Numbers are written without quotes; a masked or other non-numeric
							// text in a numeric column is quoted.
							if (col.IsNumericType() && new doubleEx(text).HasValue) {
								writer.print(text);
							} else {
								writer.print(dq + text + dq);
							}
						}
					}
					writer.print("]");
				}
			} else if (resultSet != null) {
				loger.debug("Datatable - writer start "); 
				
				int page = 0;
				int pageSize = 0;
				boolean usePaging = false;
				// Paging applies only when both fields are positive; the local pageSize shadows
				// the field.
				if ( pageIdx > 0 && this.pageSize > 0) {
					// use paging  start		
					usePaging = true;
					page = Math.max(pageIdx, 1);
					pageSize = Math.max(this.pageSize, 0);
				} 
				
				//** paging 관련 완료
				if (afterFilter != null) {
					afterFilter.chkTargetColumn(mColumns);
				}
				int rowNum = -1;
				int rowCount = 0;
				
				Iterator filterIter = null;
				while (resultSet.next()) {
					// Filtering happens before paging, so page boundaries count only rows that
					// pass. Page 2 of size 10 writes the 11th to 20th passing rows.
					if (afterFilter != null) {
						DataRow newRow = new DataRow(DataTable.this); 
						filterIter = afterFilter.getTargetColumns().iterator();
						while (filterIter.hasNext()) {
							String columnName = (String) filterIter.next();
							DataColumn newCol = (DataColumn) mColumns.get(columnName);
							// Target columns are read with ColumnIndex, as the output below is.
							newRow.addColumn(columnName, getRecordValue(newCol.ColumnType, newCol.ColumnIndex));
						}
						if (!afterFilter.filter(mColumns, newRow)) {
							continue;	// filter로 걸러내면
						}
					}
					
					if (usePaging) {
						rowNum++;
						if ((page-1) * pageSize > rowNum) continue;	// 페이지 시작 row가 아니면...
						if (page * pageSize <= rowNum) break;		// 마지막 row까지 읽으면
					}
					
					if (rowCount != 0) {
						writer.print(",");
					}
					writer.print("[");
					
					for (int idx2 = 0; idx2 < mColumns.Count(); idx2++) 
					{
						DataColumn col = (DataColumn) mColumns.get(idx2);
						// Every cell is read again from the cursor for output, including target
						// columns already read for the filter.
						colValue = getRecordValue(col.ColumnType, col.ColumnIndex);
						
						if (idx2 != 0) {
							writer.print(",");
						}
						if (colValue == null) {
							writer.print(nvl);
						} else {
							text = colValue.toString();
							
							// text values were already transformed when they were read
							if (mDataSecurity != null && !(colValue instanceof String)) {
		        				text = mDataSecurity.getValue(col.Key, text);
		        			}
							
							text = DataSet.toJS(text);
							if (col.IsNumericType() && new doubleEx(text).HasValue) {
								writer.print(text);
							} else {
								writer.print(dq + text + dq);
							}
						}
					}
					writer.print("]");					
					rowCount++;
				}
			}
			// Closes the DATA array, which is written even when there is neither a tree, stored
			// rows nor a cursor.
			writer.print("]");
			if (!Utility.IsNullOrEmpty(mExecutedSQL)) {
				writer.print(", ");
			 	writer.print(dq + "SQL" + dq + ":" + dq + DataSet.toJS(mExecutedSQL) + dq);
			}
			loger.debug("Datatable - writer end ");
		} 
		catch (Exception e) 
		{
			// Any failure is wrapped in a DataException, and the writer may already hold part of
			// the JSON.
			throw new DataException("WriteJson dataTable fail!!!(ETC)\n" + e.getMessage(), e);
		}
	}
	
	public void WriteStreamDelimeterError(OutputStream stream, String errMsg, boolean writedStartDocument) 
	{
		// Error record layout: the header bytes if they were not yet written, then the record's
		// total byte count, a flag byte, the message length and the ERROR_DELIMETER-prefixed
		// message. The stream is then committed, flushed and closed.
		byte ERR_FLAG = -1;
		int rowBytes = 0;
		Vector<byte[]> recordBytes = null;
		try 
		{
			// initialize
			if (mDelimiterByteBuffer == null) {
				mDelimiterByteBuffer = ByteBuffer.allocateDirect(2048);
			}
			
			// Document Header기록
			byte[] bytes = null;
			// The header is written only when the main writer had not yet written it.
			if (!writedStartDocument) {
				bytes = new byte[]{99, 99, 99};
				stream.write(bytes);
			}
			
			recordBytes = new Vector<byte[]>();
			
			rowBytes = 0;
			bytes = StreamHelper.toByteArray(ERR_FLAG);
			recordBytes.add(bytes);
			rowBytes += bytes.length;
			
			bytes = StreamHelper.toByteArray(ERROR_DELIMETER + errMsg);
			recordBytes.add(StreamHelper.toByteArray(bytes.length));
			rowBytes += StreamHelper.SIZE_INT;
			recordBytes.add(bytes);
			rowBytes += bytes.length;
			
			// rowBytes is the sum of the flag bytes, StreamHelper.SIZE_INT for the length field,
			// and the message bytes; it is written ahead of those parts.
			StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, rowBytes);
			for (byte[] b : recordBytes) {
				StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, b);
			}		
			
			StreamHelper.writeBufferCommit(stream, mDelimiterByteBuffer);
    		
    		stream.flush();
    		// The stream is closed here; an IOException is only logged.
    		stream.close();
    		stream = null;
		} 
		catch (IOException e) 
		{
			LogManager.WriteLog("DataTable.WriteStreamDelimeterError", e);
		} 
		
	}
	
	public void WriteStreamDelimeter(OutputStream stream) 
	{
		boolean writedStartDocument = false;
		byte NULL_FLAG = 0;
		byte NOT_NULL_FLAG = 1;	
		int rowBytes = 0;
		Vector<byte[]> recordBytes = new Vector<byte[]>();
		
		try 
		{
			// initialize
			mDelimiterByteBuffer = ByteBuffer.allocateDirect(2048);
			
			// document 시작 이미지 작성
			StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, new byte[]{99, 99, 99});
			// Tells the error path that the header bytes have already been written.
			writedStartDocument = true;
			
			DataColumn column;
			StringBuffer sbText = new StringBuffer();
			// The schema record holds key<@c@>type<@t@> for every column, including a trailing tab
			// marker. It is framed like a row: total length, NOT_NULL flag, text length, text.
			for (int idx = 0; idx < mColumns.Count(); idx++) 
			{
				column = (DataColumn)mColumns.get(idx); 
				sbText.append(column.Key + COL_DELIMETER + column.ColumnType + TAB_DELIMETER);
			}
			byte[] bytes = StreamHelper.toByteArray(NOT_NULL_FLAG);
			recordBytes.add(bytes);
			rowBytes += bytes.length;
			
			bytes = StreamHelper.toByteArray(sbText.toString());
			recordBytes.add(StreamHelper.toByteArray(bytes.length));
			rowBytes += StreamHelper.SIZE_INT;
			recordBytes.add(bytes);
			rowBytes += bytes.length;
			
			StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, rowBytes);
			for (byte[] b : recordBytes) {
				StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, b);
			}
			
			sbText = null;
			
			int currentRow = 0;
			// Streams from the cursor while it is the row source; otherwise walks the stored rows
			// by index.
			while (mRecordSourceIsResultSet ? resultSet.next() : currentRow < mRows.size()) 
			{
				int idx = 0;
				rowBytes = 0;
				recordBytes = new Vector<byte[]>();
				Iterator<KeyValueItem> col = mColumns.getIterator();
				while (col.hasNext()) {
					DataColumn dataCol = (DataColumn) col.next();
					Object colValue = null;
					try {
						// A failure reading one cell makes that cell null instead of ending the
						// stream.
						colValue = mRecordSourceIsResultSet ? getRecordValue(dataCol.ColumnType, dataCol.ColumnIndex) : mRows.get(currentRow).getData(dataCol.Key);
					} catch (Exception ex) {
						colValue = null;
					}
					idx++;
					
					boolean isNull = false;
					int intValue = 0;
					double dblValue = 0;
					
					if (dataCol.IsNumericType()) {		// 숫자 변환
							
						// INTEGER, TINYINT and SMALLINT cells are written as int; every other
						// numeric column type is written as double.
						if (dataCol.ColumnType == Types.INTEGER 					//	4
							|| dataCol.ColumnType == Types.TINYINT 					// -6
							|| dataCol.ColumnType == Types.SMALLINT) {				//	5
							// 이 식에 들어갔다는 의미는 이 column의 datatype은 integer라는 의미...				
							
							if (colValue == null) {	// Integer Type 결과가 없을 때
								isNull = true;
							} else {	
								try {
									// Numbers convert through Number. Other values are parsed as
									// double and truncated, so "12.7" is written as 12; text that
									// does not parse is written as null and logged.
									if (colValue instanceof BigDecimal) {
										BigDecimal decimal = (BigDecimal) colValue;
										intValue = decimal.intValue();
										
									// Integer는 그대로 integer로 변환
									} else if (colValue instanceof Double) {	
										intValue =  ((Number) colValue).intValue();
									} else if (colValue instanceof Integer) {	
										intValue = ((Integer) colValue).intValue();
									} else if (colValue instanceof Number) {
										intValue = ((Number) colValue).intValue(); 
									} else {
										Number dbl = Double.parseDouble("" + colValue);
										intValue = dbl.intValue();
									}
								} catch (Exception ex) {
									isNull = true;
									LogManager.WriteLog("DataTable.WriteStreamDelimeter(INTEGER)", ex);
								}
							}
							// A null cell is only NULL_FLAG. A non-null cell is NOT_NULL_FLAG
							// followed by the value bytes, and text cells also carry an int length
							// before their bytes.
							if (isNull) {
								bytes = StreamHelper.toByteArray(NULL_FLAG);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
							} else {
								bytes = StreamHelper.toByteArray(NOT_NULL_FLAG);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
								
								bytes = StreamHelper.toByteArray(intValue);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
							}
						} else {
							// Num 타입이지만 Int 타입이 아닐때 : double이거나 number 이거나 
							if (colValue == null) {
								isNull = true;
							} else {
								try {
									if (colValue instanceof BigDecimal) {
										BigDecimal decimal = (BigDecimal) colValue;
										dblValue = decimal.doubleValue();
									} else if (colValue instanceof Double) {	
										dblValue =  ((Double) colValue).doubleValue();
									} else if (colValue instanceof Integer) {	
										dblValue = ((Number) colValue).doubleValue();
									} else if (colValue instanceof Number) {
										dblValue = ((Number) colValue).doubleValue(); 
									} else {
										Number dbl = Double.parseDouble("" + colValue);
										dblValue = dbl.doubleValue();
									}
								} catch (Exception ex) {
									isNull = true;
									LogManager.WriteLog("DataTable.WriteStreamDelimeter(DOUBLE)", ex);
								}
							}
							
							if (isNull) {
								bytes = StreamHelper.toByteArray(NULL_FLAG);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
							} else {
								bytes = StreamHelper.toByteArray(NOT_NULL_FLAG);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
								
								bytes = StreamHelper.toByteArray(dblValue);
								recordBytes.add(bytes);
								rowBytes += bytes.length;
							}
						}
					}
					else
					{
						if (colValue == null) {
							bytes = StreamHelper.toByteArray(NULL_FLAG);
							recordBytes.add(bytes);
							rowBytes += bytes.length;
						} else {
							bytes = StreamHelper.toByteArray(NOT_NULL_FLAG);
							recordBytes.add(bytes);
							rowBytes += bytes.length;
							
							// Non-numeric values are written as their string form with a length
							// prefix, so dates arrive as the text getRecordValue formatted.
							bytes = StreamHelper.toByteArray("" + colValue);
							recordBytes.add(StreamHelper.toByteArray(bytes.length));
							rowBytes += StreamHelper.SIZE_INT;
							recordBytes.add(bytes);
							rowBytes += bytes.length;
						}
					}
				}
				// Every row is one record: its total byte count first, then the parts in column
				// order.
				StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, rowBytes);
				for (byte[] b : recordBytes) {
					StreamHelper.writeBuffer(stream, mDelimiterByteBuffer, b);
				}
			
				currentRow++;
				
				// flush after 1000 rows
				if (currentRow % 1000 == 0) {
					// The stream is flushed after every 1000 rows.
					stream.flush();
				}				
			}
			
			// After the last row the buffer is committed, and the stream is flushed and closed, so
			// the caller cannot reuse it.
			StreamHelper.writeBufferCommit(stream, mDelimiterByteBuffer);
    		
    		stream.flush();
    		stream.close();
    		stream = null;
		} 
		catch (Exception e) 
		{
			// Any failure is turned into an error record on the same stream instead of being
			// thrown, so this method does not throw.
			WriteStreamDelimeterError(stream, e.getMessage(), writedStartDocument);
		} finally {
			// Runs after the error path, which still needed the buffer.
			mDelimiterByteBuffer = null;
		}
	}
	/**
	 * FUNCTION WriteStreamDelimeter
	 * @param writer
	 * @throws DataException
	 * @throws RecodeLimitException
	 */
	public void WriteStreamDelimeter(PrintWriter writer) throws DataException, RecodeLimitException
	{
		try
		{
			DataColumn column;
			for (int idx = 0; idx < mColumns.Count(); idx++) 
			{
				// The schema pairs each key with its numeric JDBC ColumnType, which readFromIBIG
				// parses as the type code; WriteToFile writes the response type name instead.
				if (idx > 0) writer.write(TAB_DELIMETER);
				
				column = (DataColumn)mColumns.get(idx); 
				writer.write(column.Key + COL_DELIMETER + column.ColumnType);
			}
			writer.write(EOF_SCHEMA);
			writer.write("\n");
			
			int currentRow = 0;
			if (!mRecordSourceIsResultSet) {
				Iterator<DataRow> row = mRows.iterator();
		        while (row.hasNext()) {
		            DataRow dataRow = row.next(); 
		            
		            for (int i = 0; i < mColumns.Count(); i++) {
		                column = (DataColumn) mColumns.get(i);
		            	String colValue = dataRow.getString(i);
		                
		                if (i > 0) {
		                	writer.write(COL_DELIMETER);
		                }
		                if (colValue == null) {
		                	writer.write(NULL_VALUE);
		        		} else {
		        			// DataSecurity is applied to every non-null cell text just before it
		        			// is written.
		        			if (mDataSecurity != null) {
		        				colValue = mDataSecurity.getValue(column.Key, colValue);
		        			}
		        			writer.write(colValue);
		        		}
		            }
		        	writer.write(ROW_DELIMETER);
		        	// A newline follows each row marker, so readFromIBIG finds the marker at the
		        	// end of a line.
		        	writer.write("\n");
		        	currentRow++;
		    		
		    		// flush after 50 rows
		    		if (currentRow % 50 == 0) {
		    			// The writer is flushed after every 50 rows.
		    			writer.flush();
					}	
		        }
			} else if (resultSet != null) {
				while (resultSet.next()) {
					int idx = 0;
					
					DataColumn dataCol;
					Object colValue;
					
					Iterator<KeyValueItem> col = mColumns.getIterator();
	                
					while (col.hasNext()) {
						dataCol = (DataColumn) col.next();
						colValue = getRecordValue(dataCol.ColumnType, dataCol.ColumnIndex);

						if (idx > 0) {
							writer.write(COL_DELIMETER);
						}
						
						if (colValue == null) {
							writer.write(NULL_VALUE);
						} else {
							String val = colValue.toString();
							if (mDataSecurity != null) {
		        				val = mDataSecurity.getValue(dataCol.Key, val);
		        			}							
							
							writer.write(val);
						}
						idx++;
					}
					
					writer.write(ROW_DELIMETER);
	            	writer.write("\n");
					currentRow++;
					
					if (currentRow % 50 == 0) {
						writer.flush();
					}	
					
					// 레코드 제한 초과 시 예외
					if (limitRecordCount > 0 && limitRecordCount < currentRow) {
						// Thrown inside the try and passed on unchanged by the catch below; the
						// row that crossed the cap has already been written.
						throw new RecodeLimitException("Maximum number of records exceeded [" +  limitRecordCount + "]");
					}
				}
			}
			
			// The document marker is written last, and then the caller's writer is flushed and
			// closed.
			writer.write(EOF_DOCUMENT);
    		writer.flush();
    		writer.close();
    		writer = null;
		} 
		catch (RecodeLimitException e) {
			// RecodeLimitException keeps its type for the caller; every other exception is wrapped
			// in a DataException.
			throw e;
		}
		catch (Exception e) 
		{
			throw new DataException("WriteStreamDelimeter dataTable fail!!!(ETC)\n" + e.getMessage(), e);
		}	
	}
	/**
	 * export to file
	 * @param path - output fileName
	 * @throws DataException
	 */
	@SuppressWarnings("resource")
	public void WriteToFile(String path) throws DataException
	{
		BufferedWriter writer = null;
		try
		{
			// temp file 정리
			FileSystemHelper.RemoveFolder(new File(path + "_files"), "DataTable.WriteToFile(#1)");
		
			// The folder path + "_files" is removed first. FileWriter then truncates any existing
			// file and uses the platform default charset.
			writer = new BufferedWriter(new FileWriter(path), 1024);
			int cntOfColumns = mColumns.Count();
			
			DataColumn column;
			for (int idx = 0; idx < mColumns.Count(); idx++) 
			{
				if (idx > 0) writer.write(TAB_DELIMETER);
				
				column = (DataColumn)mColumns.get(idx); 
				writer.write(column.Key + COL_DELIMETER + column.getResponseTypeName());
			}
			writer.write(EOF_SCHEMA);
			writer.write("\n");
			
			if (!mRecordSourceIsResultSet) {
				Iterator<DataRow> row = mRows.iterator();
		        while (row.hasNext()) {
		            DataRow dataRow = row.next(); 
		            
		            for (int i=0; i < cntOfColumns; i++) {
		            	// Stored rows are read by position, and getString's default argument
		            	// supplies NULL_VALUE; this writer applies no DataSecurity.
		            	String colValue = dataRow.getString(i, NULL_VALUE);
		                
		                if (i > 0) {
		                	writer.write(COL_DELIMETER);
		                }
		        		writer.write(colValue);
		            }
		        	writer.write(ROW_DELIMETER);
		        	writer.write("\n");
		        }
			} else if (resultSet != null) {
				String colValue;
				while (resultSet.next()) {
					int idx = 0;
					DataColumn dataCol;
					Iterator<KeyValueItem> col = mColumns.getIterator();
	                
					while (col.hasNext()) {
						dataCol = (DataColumn) col.next();
						// Objects.toString writes NULL_VALUE for a null cell.
						colValue = Objects.toString(getRecordValue(dataCol.ColumnType, dataCol.ColumnIndex), NULL_VALUE);
						
						if (idx > 0) {
							writer.write(COL_DELIMETER);
						}
						
						writer.write(colValue);
						idx++;
					}
					
					writer.write(ROW_DELIMETER);
	            	writer.write("\n");
				}
			}
			
			writer.write(EOF_DOCUMENT);
    		writer.flush();
    		writer.close();
    		writer = null;
		} 
		catch (IOException e) 
		{
			throw new DataException("Write dataTable fail!!(I/O)\n" + e.getMessage(), e);
		}
		catch (SQLException e) 
		{
			throw new DataException("Write dataTable fail!!!(SQL)\n" + e.getMessage(), e);
		}
		catch (Exception e) 
		{
			throw new DataException("Write dataTable fail!!!(ETC)\n" + e.getMessage(), e);
		}
		finally {
			// Closes the writer after a failure; after success it is already closed and set to
			// null.
			if (writer != null) 
			{
				try {
					writer.close();
				} catch (IOException e) {}
				writer = null;	
			}
		}
	}
	
	/**
	 * @param jspWriter - jsp instance object of "<< PrintWriterout >>"
	 * @throws DataException
	 */
	public void WriteToJsp(PrintWriter jspWriter) throws DataException
	{
		try 
		{
			LogManager.WriteLog("DataTable.WriteToJsp(START)", "");
			// Uses the same text layout as WriteToFile (response type names in the schema and
			// NULL_VALUE for nulls), printed to the page writer.
			int cntOfColumns = mColumns.Count();
			
			DataColumn column;
			for (int idx = 0; idx < mColumns.Count(); idx++) 
			{
				if (idx > 0) jspWriter.print(TAB_DELIMETER);
				
				column = (DataColumn)mColumns.get(idx); 
				jspWriter.print(column.Key + COL_DELIMETER + column.getResponseTypeName());
			}
			jspWriter.print(EOF_SCHEMA);
			jspWriter.println();
			
			int maxRows = 100;
			if (!mRecordSourceIsResultSet) {
				LogManager.WriteLog("DataTable.WriteToJsp(WRITE-ROW-START)", "Rows Base");
				Iterator<DataRow> row = mRows.iterator();
		        while (row.hasNext()) {
		            DataRow dataRow = row.next(); 
		            
		            for (int i=0; i < cntOfColumns; i++) {
		            	String colValue = dataRow.getString(i, NULL_VALUE);
		                
		                if (i > 0) {
		                	jspWriter.print(COL_DELIMETER);
		                }
		                // The writer is not closed here.
		                jspWriter.print(colValue);
		            }
		            jspWriter.print(ROW_DELIMETER);
		            jspWriter.println();
		            if (maxRows < 1) {
		            	jspWriter.flush();
		            	maxRows = 100;
		            }
		        }
		        LogManager.WriteLog("DataTable.WriteToJsp(WRITE-ROW-END)", "Rows Base");
			} else if (resultSet != null) {
				LogManager.WriteLog("DataTable.WriteToJsp(WRITE-ROW-START)", "ResultSet Base");
				while (resultSet.next()) 
				{
					int idx = 0;
					
					DataColumn dataCol;
					String colValue;
					
					Iterator<KeyValueItem> col = mColumns.getIterator();
					while (col.hasNext()) {
						dataCol = (DataColumn) col.next();
						colValue = Objects.toString(getRecordValue(dataCol.ColumnType, dataCol.ColumnIndex), NULL_VALUE);
						
						if (idx > 0) {
							jspWriter.print(COL_DELIMETER);
						}
						
						jspWriter.print(colValue);
						
						idx++;
					}
					
					jspWriter.print(ROW_DELIMETER);
		            jspWriter.println();
		            if (maxRows < 1) {
		            	jspWriter.flush();
		            	maxRows = 100;
		            }
		        }
		        LogManager.WriteLog("DataTable.WriteToJsp(WRITE-ROW-END)", "ResultSet Base");
			}
	        
			// The end marker is printed last, and the writer is left open for the caller.
			jspWriter.print(EOF_DOCUMENT);
			LogManager.WriteLog("DataTable.WriteToJsp(END)", "");
		} 
		catch (SQLException e) 
		{
			LogManager.WriteLog("DataTable.WriteToJsp(SQLException)", e);
			throw new DataException("Write dataTable fail!!!(SQL)\n" + e.getMessage(), e);
		}
		catch (Exception e) 
		{
			LogManager.WriteLog("DataTable.WriteToJsp(Exception)", e);
			throw new DataException("Write dataTable fail!!!(ETC)\n" + e.getMessage(), e);
		}	
	}	
	
	
	
}
