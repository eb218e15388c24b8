/*
 * Builds SQL text for saving a data row: INSERT, UPDATE, DELETE and MERGE statements with values
 * written in as literals, SELECT statements for row counts and CLOB locking, and parameterized
 * statements with '?' placeholders for batch use. Literal paths render each column value through
 * getQueryValue. It picks the form from the column's DataType and KeyType, doubles single quotes
 * in strings, and passes non-numeric Numeric text through the replacement list loaded by
 * InitSQLInjectionFilters. The Packet supplies the current user code. The mMergeQuery field is
 * shared state: getDMLCommand and getBatahCommand clear it, getMergeCommand sets it, and it
 * decides whether CLOB values become literals or '?'; getClobForUpdateCommand and
 * getRecordCountCommand leave it as the last command set it.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.core.DatabaseInfo;

import java.util.Vector;

public class QueryGenerator
{
	/**
	 * Every user-code path reads packet.UserCode directly, so those paths need a Packet whose
	 * UserCode is set.
	 */
	private Packet packet = null;
	
	public QueryGenerator(Packet pkt)
	{
		packet = pkt;
	}
	

	/**
	 * Ordered find/replace pairs; while this is null or empty, getSQLInjectionFilterValue returns
	 * values unfiltered.
	 */
	private KeyValueCollection mInjectionFilterList;	
	/**
	 * Rebuilds the filter list from filters, or from the SQL_INJECTION_FILTER option when filters
	 * is null or empty. The text is comma-separated key:value pairs, and each side goes through
	 * replaceEscapeString. For example "--:" gives key "--" with value "" because split drops the
	 * trailing empty part, and "a:b:c" keeps only a mapped to b. An exception is logged and leaves
	 * the list partly built.
	 */
	public void InitSQLInjectionFilters(String filters) {
		try {
			mInjectionFilterList = new KeyValueCollection();
			// key:value,key:value 형식으로 작성 한다.
			String filterText = "";
			if(!Utility.IsNullOrEmpty(filters)) {
				filterText = filters;
			}
			else {
				filterText = XMatrix.getRepOption("SQL_INJECTION_FILTER");
			}
			
			if(!Utility.IsNullOrEmpty(filterText)) {
				// Neither keys nor values can contain ',', and values cannot contain ':'. After
				// loading, Descending() reorders the list, and getSQLInjectionFilterValue applies
				// entries in that order.
				String[] rows = filterText.split(",");
				int len = rows.length;
				for(int i = 0; i < len; i++) {
					// 이스케이프 문자는 실제 문자로 변환 한다.
					if(!Utility.IsNullOrEmpty(rows[i])) {
						String[] cols = rows[i].split(":");
						if(cols.length >= 2) {
							mInjectionFilterList.Add(replaceEscapeString(cols[0]), replaceEscapeString(cols[1]));
						}
						else {
							mInjectionFilterList.Add(replaceEscapeString(cols[0]), "");
						}
					}
				}
				// 내림차순으로 정렬 한다.
				mInjectionFilterList.Descending();				
			}
		}
		catch(Exception ex) {
			LogManager.WriteLog("QueryGenerator.InitSQLInjectionFilters(" + filters + ")", ex);
		}
	}
	
	/**
	 * Maps a token to the character it names only when the whole token matches: the two characters
	 * \n become a newline and &apos; becomes '. Anything else, such as a\n, is returned unchanged.
	 */
	private static String replaceEscapeString(String t) {
		if("\\n".equals(t)) return "\n";
		if("\\r".equals(t)) return "\r";
		if("\\t".equals(t)) return "\t";
		if("&apos;".equals(t)) return "'";
		if("\\'".equals(t)) return "'";
		if("&quot;".equals(t)) return "\"";
		if("\\\"".equals(t)) return "\"";
		if("\\b".equals(t)) return "\b";
		if("\\f".equals(t)) return "\f";

		return t;		
	}
	
	public String getSQLInjectionFilterValue(String value)
	{
		String result = value;
		
		if(value != null) {
			result = value.trim();
			if(result.startsWith("<@") && result.endsWith("@>")) {
				return result.substring(2, result.length() - 2);
			}
		}
		
		try {
			// Filtering uses the untrimmed value; the trim above serves only the marker check.
			result = value;
			if((mInjectionFilterList != null) && (mInjectionFilterList.Count() > 0)) {
				KeyValueItem item = null;
				int len = mInjectionFilterList.Count();
				for(int i = 0; i < len; i++) {
					item = mInjectionFilterList.get(i);
					result = Utility.ReplaceAll(result, item.Key, item.Value, true);
				}				
			}
						
			return result;
		}
		catch(Exception ex) {
			LogManager.WriteLog("QueryGenerator.getSQLInjectionFilterValue(" + value + ")", ex);
			return value;
		}
	}
	
	/**
	 * True while getMergeCommand builds a statement; getQueryValue and the SET/VALUES builders
	 * then inline CLOB values as quoted literals instead of '?'.
	 */
	protected boolean mMergeQuery = false;
	public Packet getPacket()
	{
		return packet;
	}
	
	/**
	 * SQL의 특수 변수(<@USER_CODE@>, <@SYS_DATE@>)를 치환 한다.
	 * @param sql 원문 SQL
	 * @param dbms_code DBMS 코드
	 * @return 치환된 SQL
	 */
	public String getSpecialVariableBinding(String sql, String dbms_code)
	{
		try
		{
			String cmd = sql;
			
			// Embedded single quotes are doubled, so a'b becomes 'a''b'.
			cmd =  Utility.ReplaceAll(cmd, "<@USER_CODE@>", "'" + packet.UserCode.replaceAll("'", "''") + "'");
			// getDbType resolves dbms_code and falls back to Oracle, whose expression is SYSDATE.
			cmd = Utility.ReplaceAll(cmd, "<@SYS_DATE@>", this.getDateTimeNowString(getDbType(dbms_code, DBType.DBOracle)));
			return cmd;
		}
		catch(Exception e)
		{
			LogManager.WriteLog("QueryGenerator.getSpecialVariableBinding", e);
			// The original SQL is returned, so a first replacement that already completed is
			// discarded too.
			return sql;
		}
	}
	
	/**
	 * DBMS 형식을 알아 온다.
	 * @param dbms_code DBMS 코드
	 * @param dbType 기본DBMS 유형
	 * @return DBMS 유형
	 */
	public static int getDbType(String dbms_code, int dbType)
	{
		try
		{
			// A false lookup is turned into an exception so that it shares the logging path and
			// returns the caller's default dbType.
			DatabaseInfo info = new DatabaseInfo();
			if(info.getDatabaseInfoMap(dbms_code) == false)
			{
				throw new Exception("QueryGenerator.getDbType NG");
			}
			else
			{
				return info.getProductNo();
			}
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("QueryGenerator.getDbType", ex);
			return dbType;
		}
	}	

	/**
	 * 데이터 Column의 정의 내용을 기초로 해서 쿼리 값 구문을 생성 한다.
	 * @param colValue 입력 대상 값
	 * @param column 입력을 하는 대상 Table의 입력 대상 조회된 Row안에 포함된 Column 내용 
	 * @param dbType 입력 대상 DB의 타입
	 * @param rState 입력되는 행이 Insert인지 Update인지 여부 DataRow.RowStatus [U /N]
	 * @return Null 처리된 쿼리
	 */
	public String getQueryValue(Object colValue, DataColumn column, int dbType, String rState)
	{
		String whereValue = "";
		boolean notReplace = false;
		String strColValue = Utility.ToString(colValue, "");
		// notReplace marks a user-defined column whose value is wrapped in parentheses or single
		// quotes, such as (SELECT 1) or 'X'. The Numeric, DateTime8, String and inlined CLOB
		// branches then emit it without added quotes; DateTime8 still strips dashes and cuts it to
		// 8 characters first.
		if(column.UserDefined && (strColValue.startsWith("(") && strColValue.endsWith(")") ||
				strColValue.startsWith("'") && strColValue.endsWith("'"))) {
			notReplace = true;
		}
		
		switch (column.DataType)
		{
		case DataType.Numeric:
		    try
		    {
		        // 숫자형으로 변환 처리 한다.
		        if(Utility.IsNullOrEmpty(colValue))
		        { 
		            // Empty values give 0 for NotNull columns and NULL otherwise; NaN or infinite
		            // values and exceptions below follow the same rule.
		            return ((column.KeyType == KeyType.NotNull) ? "0" : "NULL");
		        }

		        if(notReplace) return strColValue;
		        
		        // A value that doubleEx can read is written as its unquoted number string.
		        doubleEx safeVal = new doubleEx(colValue);
		        if(safeVal.HasValue)
		        {
		            return safeVal.getNumberString();
		        }
		        
		        if(!Utility.IsNullOrEmpty(colValue)) {
		        	String text = strColValue.trim();
		        	// A parenthesized expression passes through even on columns that are not
		        	// user-defined; other text that is not NaN or infinite is emitted unquoted
		        	// after filtering.
		        	if(text.startsWith("(") && text.endsWith(")")) {
		        		return text;
		        	}
		        }
		        
		        if (safeVal.IsNanOrInfinite())
		        {
		            return ((column.KeyType == KeyType.NotNull) ? "0" : "NULL");
		        }
		        else
		        {
		            return getSQLInjectionFilterValue(strColValue);
		        }
		    }
		    catch(Exception e)
		    {
		        return ((column.KeyType == KeyType.NotNull) ? "0" : "NULL");
		    }
		case DataType.DateTime8:
			
			if(Utility.IsNullOrEmpty(colValue))
			{
				// Empty dates give '' for NotNull columns and NULL otherwise.
				return ((column.KeyType == KeyType.NotNull) ? "''" : "NULL");
			}
			// '-' 을 제거 한다.
			whereValue = strColValue.replace("-", "");
			// YYYY-MM-DD hh:mm becomes YYYYMMDD hh:mm and is then cut to YYYYMMDD.
			if(whereValue.length() > 8)
			{
				whereValue = whereValue.substring(0, 8);
			}
			
			if(notReplace) return whereValue;
			
			return "'" + whereValue.replace("'", "''") + "'";
			
		// The row value is ignored in favour of the DBMS current-time expression.
		case DataType.DateTimeNow:
			// DB의 현재시간 함수로 처리시간 설정
			
			return getDateTimeNowString(dbType);
		
		case DataType.UserCode:
			
			// A primary-key user code keeps the row's own value when rState is not N; new rows and
			// other columns take packet.UserCode.
			if(column.KeyType == KeyType.Primary && !"N".equals(rState))
			{
				return "'" + strColValue.replace("'", "''") + "'";
			}
			else
			{
				whereValue = packet.UserCode;
			}
			
			return "'" + whereValue.replace("'", "''") + "'";

		case DataType.CLOB:
			// merge일 경우 변경 Parameter를 쓸 수 있도록 함
			if(mMergeQuery || (!"N".equals(rState) && !"U".equals(rState))) {
				if(notReplace) return strColValue;

				whereValue = strColValue;
				return "'" + whereValue.replace("'", "''") + "'";
			}
			else {
				return "?";
			}
		default: // String
			
			if(Utility.IsNullOrEmpty(colValue))
			{
			    // Empty strings become NULL only for NullAble columns; Primary, NotNull and other
			    // key types get ''. Numeric and DateTime8 test NotNull instead.
			    return ((column.KeyType == KeyType.NullAble) ? "NULL" : "''");
			}

			if(notReplace) return strColValue;
			
			whereValue = strColValue;
			
			return "'" + whereValue.replace("'", "''") + "'";
		}
		
	}

	/**
	 * Counterpart of getQueryValue that returns bare values, with no quotes, no quote doubling and
	 * no notReplace check. Strings, dates, unparsable numbers and primary user codes on existing
	 * rows pass through the filter list, while other user-code columns return packet.UserCode as
	 * is. There is no CLOB case, so CLOB columns take the string branch, and empty values give ""
	 * where getQueryValue gives ''.
	 */
	public String getBatchQueryValue(Object colValue, DataColumn column, int dbType, String rState)
	{
		String whereValue = "";
		String strColValue = Utility.ToString(colValue, "");
		switch (column.DataType)
		{
		case DataType.Numeric:
		    try
		    {
		        // 숫자형으로 변환 처리 한다.
		        if(Utility.IsNullOrEmpty(colValue))
		        { 
		            return ((column.KeyType == KeyType.NotNull) ? "0" : "NULL");
		        }
		        
		        doubleEx safeVal = new doubleEx(colValue);
		        if(safeVal.HasValue)
		        {
		            return safeVal.getNumberString();
		        }
		        else
		        {
		            return getSQLInjectionFilterValue(strColValue);
		        }
		    }
		    catch(Exception e)
		    {
		        return ((column.KeyType == KeyType.NotNull) ? "0" : "NULL");
		    }
		case DataType.DateTime8:
			
			if(Utility.IsNullOrEmpty(colValue))
			{
				return ((column.KeyType == KeyType.NotNull) ? "" : "NULL");
			}
			// '-' 을 제거 한다.
			whereValue = strColValue.replace("-", "");
			if(whereValue.length() > 8)
			{
				whereValue = whereValue.substring(0, 8);
			}
			return getSQLInjectionFilterValue(whereValue);
			
		case DataType.DateTimeNow:
			// DB의 현재시간 함수로 처리시간 설정
			return getDateTimeNowString(dbType);
		
		case DataType.UserCode:
			if(column.KeyType == KeyType.Primary && !"N".equals(rState))
			{
				return getSQLInjectionFilterValue(strColValue);
			}
			else
			{
				return packet.UserCode;
			}

		default: // String
			if(Utility.IsNullOrEmpty(colValue))
			{
			    return ((column.KeyType == KeyType.NullAble) ? "NULL" : "");
			}

			return getSQLInjectionFilterValue(strColValue);
		}
	}
	
	/**
	 * 조회된 Row를 Where 구문으로 생성 한다.
	 * @param row 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param dbType 입력 대상 DB의 타입
	 * @return where 구문
	 */
	protected String getWhere(DataRow row, KeyValueCollection colummns, int dbType)
	{
		// Joins KEY = value for each Primary column in column order, rendering values with the
		// row's own status. Keys A=1 and B='x' give " WHERE  A = 1 AND B = 'x'"; with no Primary
		// column the result is " WHERE " alone.
		String result = "";

		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);
			if(fld.KeyType != KeyType.Primary)
				continue;
			
			Object colValue = row.getData(fld.Key);
			String value = getQueryValue(colValue, fld, dbType, row.getRowStatus());

			if("".equals(result))
			{
				result = result + " " + fld.Key + " = " + value;
			}
			else
			{
				result = result + " AND " + fld.Key + " = " + value;
			}
		}
		
		return " WHERE " + result;
	}

	/**
	 * Same key condition as getWhere without the WHERE prefix, used for the ON clause of the USING
	 * DUAL merge.
	 */
	protected String getMergeOn(DataRow row, KeyValueCollection colummns, int dbType)
	{
		String result = "";
		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);
			if(fld.KeyType != KeyType.Primary)
				continue;

			Object colValue = row.getData(fld.Key);
			String value = getQueryValue(colValue, fld, dbType, row.getRowStatus());

			if("".equals(result))
			{
				result = result + " " + fld.Key + " = " + value;
			}
			else
			{
				result = result + " AND " + fld.Key + " = " + value;
			}
		}

		return result;
	}

	/**
	 * One-row source SELECT for the SQL Server MERGE, aliasing each key value by its quoted column
	 * name: SELECT  1 AS "A" , 'x' AS "B".
	 */
	protected String getMergeUsing(DataRow row, KeyValueCollection colummns, int dbType)
	{
		String result = "";
		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);
			if(fld.KeyType != KeyType.Primary)
				continue;
			
			Object colValue = row.getData(fld.Key);
			String value = getQueryValue(colValue, fld, dbType, row.getRowStatus());

			if("".equals(result))
			{
				result = result + " " + value + " AS \"" + fld.Key + "\"";
			}
			else
			{
				result = result + " , " + value + " AS \"" + fld.Key + "\"";
			}
		}
		
		return "SELECT " + result;
	}
	
	/**
	 * Key condition against the target alias TT, for example TT."A" = 1; it compares with literal
	 * values rather than with the columns of ST.
	 */
	protected String getMergeOnSQL(DataRow row, KeyValueCollection colummns, int dbType)
	{
		String result = "";
		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);
			if(fld.KeyType != KeyType.Primary)
				continue;
			
			Object colValue = row.getData(fld.Key);
			String value = getQueryValue(colValue, fld, dbType, row.getRowStatus());

			if("".equals(result))
			{
				result = result + " TT.\"" + fld.Key + "\" = " + value;
			}
			else
			{
				result = result + " AND TT.\"" + fld.Key + "\" = " + value;
			}
		}
		
		return result;
	}
	/**
	 * Column 목록을 Update set의 = 구문으로 변경 한다.
	 * @param row 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param dbType 입력 대상 DB의 타입
	 * @return set 구문
	 */
	protected String getUpdateSetValues(DataRow row, KeyValueCollection colummns, int dbType)
	{
		// Pairs are joined with " , " after a leading space, giving " A = 1 , B = 'x'". If no
		// column qualifies the result is empty, leaving nothing after SET.
		String result = "";
		
		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);

			if(fld.KeyType == KeyType.None || fld.KeyType == KeyType.Primary || fld.SaveMode == SaveMode.InsertOnly)
				continue;

			Object colValue = row.getData(fld.Key);
			// Rendered with status U whatever the row's status, so CLOB columns give '?' outside a
			// merge and literals inside one.
			String value = getQueryValue(colValue, fld, dbType, "U");
			if((fld.DataType == DataType.CLOB) && !mMergeQuery) { // MSSQL Merge 문 사용 시 subquery의 경우는 변환 한다.
				value = "?";
			}
			
			if("".equals(result))
			{
				result = result + " " + fld.Key + " = " + value;
			}
			else
			{
				result = result + " , " + fld.Key + " = " + value;
			}

		}

		return result;
	}

	/**
	 * Takes the same columns as getUpdateSetValues, written as TT."col" =value for the SQL Server
	 * MERGE. Without a '?' override, CLOB values are inlined while mMergeQuery is set.
	 */
	protected String getMergeUpdateSQL(DataRow row, KeyValueCollection colummns, int dbType)
	{
		String result = "";

		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);

			if(fld.KeyType == KeyType.None || fld.KeyType == KeyType.Primary || fld.SaveMode == SaveMode.InsertOnly)
				continue;

			Object colValue = row.getData(fld.Key);
			String value = getQueryValue(colValue, fld, dbType, "U");

			if("".equals(result))
			{
				result = result + " TT.\"" + fld.Key + "\" =" + value;
			}
			else
			{
				result = result + " , TT.\"" + fld.Key + "\" =" + value; 
			}

		}

		return result;
	}
	/**
	 * Column 목록을 Insert 의 values 구문으로 변경 한다.
	 * @param row 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param dbType 입력 대상 DB의 타입
	 * @return values 구문
	 */
	protected String getInsertValues(DataRow row, KeyValueCollection colummns, int dbType)
	{
		Vector<String> fieldNames = new Vector<String>();
		Vector<String> fieldValues = new Vector<String>();
		for(int i = 0; i < colummns.Count(); i++)
		{
			DataColumn fld = (DataColumn)colummns.get(i);

			// Columns with KeyType None and update-only columns are skipped; the two vectors stay
			// parallel, so index i names and values the same column.
			if(fld.KeyType == KeyType.None || fld.SaveMode == SaveMode.UpdateOnly)
				continue;

			Object colValue = row.getData(fld.Key);
			// Status N gives primary user-code columns packet.UserCode.
			String value = getQueryValue(colValue, fld, dbType, "N");

			fieldNames.add(fld.Key);
			if((fld.DataType == DataType.CLOB) && !mMergeQuery) { // MSSQL Merge 문 사용 시 subquery의 경우는 변환 한다.
				value = "?";
			}
			fieldValues.add(value);
		}

		String fldDefine = "";
		String valueDefine = "";
		for(int i = 0; i < fieldNames.size(); i++)
		{
			if(i == 0)
			{
				fldDefine = fldDefine + fieldNames.get(i);
				valueDefine = valueDefine + fieldValues.get(i);
			}
			else
			{
				fldDefine = fldDefine + "," + fieldNames.get(i);
				valueDefine = valueDefine + "," + fieldValues.get(i);
			}
		}

		// Columns A and B give (A,B) VALUES (1,'x'); with no qualifying column the text is ()
		// VALUES ().
		return "(" + fldDefine + ") VALUES " + "(" + valueDefine + ")";
	}
	
	public String getDateTimeNowString(int dbType) {
		return getDateTimeNow(dbType);
	}

	/**
	 * DBMS 형식에 맞게 현재시간을 가져 온다.
	 * @param dbType DBMS 유형
	 * @return 현재 시스템 시간값
	 */
	public static String getDateTimeNow(int dbType) {
		// Any dbType not listed, including unknown codes, falls back to SYSDATE.
		switch (dbType) {
			case DBType.DBOracle:		return "SYSDATE";
			case DBType.DBSQLServer:
			case DBType.DBSybaseIQ:
			case DBType.DBSQLServer2005:
			case DBType.DBAnalysisService:
			case DBType.DBSQLServer2008:
				return "GETDATE()";
			case DBType.DBDB2:		return "SYSDATE";
			case DBType.DBTeradata:
			case DBType.DBTeraONE:
				return "CURRENT_TIMESTAMP";
			case DBType.DBMySQL:
			case DBType.DBMaria:
				return "NOW()";
			case DBType.DBPostgreSQL:	return "NOW()";
			case DBType.DBNetezza:	return "current_date";
			case DBType.DBAS400:	return "CURRENT TIMESTAMP";
			case DBType.DBSybaseASE:	return "GETDATE()";
			default: return "SYSDATE";
		}
	}
	
	/**
	 * Builds a parameterized statement in which SET and VALUES write current-time and user-code
	 * columns in directly, every other value is '?', and unknown statuses give "". Parameters bind
	 * in placeholder order, which for U means all SET columns and then all keys, each in column
	 * order. Columns K1 (Primary), C1, K2 (Primary), C2 give UPDATE T SET C1 = ?,C2 = ? WHERE K1 =
	 * ?  AND K2 = ? , bound as C1, C2, K1, K2.
	 */
	public String getBatahCommand(KeyValueCollection colummns, String tableName, int dbType, String rowState) {
		// Clears the shared flag so later getQueryValue calls render CLOBs as '?' again.
		mMergeQuery = false;

		if("N".equals(rowState)) {
			String fields = "";
			String values = "";

			for(int i = 0; i < colummns.Count(); i++) {
				DataColumn fld = (DataColumn)colummns.get(i);
				if(fld.KeyType == KeyType.None || fld.SaveMode == SaveMode.UpdateOnly)
					continue;

				if(fields.length() > 0) {
					values = values + ","; 
					fields = fields + ",";
				}
				
				if(fld.DataType == DataType.DateTimeNow) {
					values = values + getDateTimeNowString(dbType);
				}
				else if(fld.DataType == DataType.UserCode) {
					values = values + "'" + packet.UserCode.replaceAll("'", "''") + "'";
				}
				else {
					values = values + "?";
				}
				
				fields = fields + fld.Key;
			}
			
			return "INSERT INTO " + tableName + "(" + fields + ") VALUES (" + values + ")";
		}
		else if("U".equals(rowState)) {
			String setFields = "";
			String whereInfo = "";
			
			for(int i = 0; i < colummns.Count(); i++) {
				DataColumn fld = (DataColumn)colummns.get(i);

				if(fld.KeyType != KeyType.None && fld.KeyType != KeyType.Primary && fld.SaveMode != SaveMode.InsertOnly) {
					if(setFields.length() > 0) {
						setFields = setFields + ",";
					}

					if(fld.DataType == DataType.DateTimeNow) {
						setFields = setFields + fld.Key + " = " + getDateTimeNowString(dbType);
					}
					else if(fld.DataType == DataType.UserCode) {
						setFields = setFields + fld.Key + " = '" + packet.UserCode.replaceAll("'", "''") + "'";
					}
					else {
						setFields = setFields + fld.Key + " = ?";
					}
				}

				if(fld.KeyType == KeyType.Primary) {
					if(whereInfo.length() > 0) {
						whereInfo = whereInfo + " AND ";
					}

					// A primary user-code key always matches the current packet user here, whereas
					// getQueryValue keeps the row's value for rows that are not new.
					if(fld.DataType == DataType.UserCode) {
						whereInfo = whereInfo + fld.Key + " = '" + packet.UserCode.replaceAll("'", "''") + "'";
					}
					else {
						whereInfo = whereInfo + fld.Key + " = ? ";
					}
				}
			}
			return "UPDATE " + tableName + " SET " + setFields + " WHERE " + whereInfo;
		}
		else if("D".equals(rowState)) {
			String whereInfo = "";
			
			for(int i = 0; i < colummns.Count(); i++) {
				DataColumn fld = (DataColumn)colummns.get(i);
				if(fld.KeyType == KeyType.Primary) {
					if(whereInfo.length() > 0) {
						whereInfo = whereInfo + " AND ";
					}
					
					if(fld.DataType == DataType.UserCode) {
						whereInfo = whereInfo + fld.Key + " = '" + packet.UserCode.replaceAll("'", "''") + "'";
					}
					else {
						whereInfo = whereInfo + fld.Key + " = ? ";
					}
				}
			}
			
			return "DELETE FROM " + tableName + " WHERE " + whereInfo;
		}
		
		return "";
	}
	
	/**
	 * CLOB 데이터를 저장 하기 위한 SELECT 구문 생성 한다.
	 * @param drRow 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param tableName 입력 대상 테이블
	 * @param dbType 입력 대상 DB의 타입
	 * @param clobColumn CLOB 컬럼명
	 * @return CLOB 데이터를 저장 하기 위한 SELECT구문
	 */
	public String getClobForUpdateCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType, String clobColumn)
	{
		// Keys render as literals via getWhere with the row's own status; FOR UPDATE locks the
		// matched row for the transaction.
		String strWhere = getWhere(drRow, colummns, dbType);
		return "SELECT " + clobColumn + " FROM " + tableName + "  " + strWhere + " FOR UPDATE ";
	}
	
	/**
	 * Colum 내용으로 조회된 Row의 수 조회 구문 생성 한다.
	 * @param drRow 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param tableName 입력 대상 테이블
	 * @param dbType 입력 대상 DB의 타입
	 * @return 조회된 Row의 수 조회 구문
	 */
	public String getRecordCountCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType) {
		return "SELECT COUNT(*) FROM " + tableName + " " + getWhere(drRow, colummns, dbType);
	}
	
	public String getDMLCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType) {
		return getDMLCommand(drRow, colummns, tableName, dbType, drRow.getRowStatus());
	}
	
	/**
	 * I / U / D 명령어를 생성하여 반환 한다.
	 * @param drRow 조회된 Row
	 * @param colummns 조회된 Row안에 포함된 Column 내용
	 * @param tableName 입력 대상 테이블
	 * @param dbType 입력 대상 DB의 타입
	 * @param rowStatus Row의 상태
	 * @return 생성된 I / U / D 쿼리문
	 */
	public String getDMLCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType, String rowStatus)
	{
		// Cleared so CLOB columns become '?' in SET and VALUES; statuses other than N, D and U
		// return "".
		mMergeQuery = false;

		String strWhere = "";

		if("N".equals(rowStatus)) {
			strWhere = getInsertValues(drRow, colummns, dbType);
			return "INSERT INTO " + tableName + " " + strWhere;
		}
		else if("D".equals(rowStatus)) {
			strWhere = getWhere(drRow, colummns, dbType);
			return "DELETE FROM " + tableName + " " + strWhere;
		}
		else if("U".equals(rowStatus)) {
			String setValues = getUpdateSetValues(drRow, colummns, dbType);
			// SET renders values with status U, while the WHERE uses the row's own status.
			strWhere = getWhere(drRow, colummns, dbType);
			return "UPDATE " + tableName + " SET " + setValues + " " + strWhere;
		}

		return "";
	}
	
	public String getMergeCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType)
	{
			return getMergeCommand(drRow, colummns, tableName, dbType, drRow.getRowStatus());
	}
	
	public String getMergeCommand(DataRow drRow, KeyValueCollection colummns, String tableName, int dbType, String rowStatus)
	{
		String strWhere = "";
		// Set first so every helper below inlines CLOB values as literals.
		mMergeQuery = true;

		// D yields a plain DELETE; any status other than N, U or D returns the empty strWhere.
		if(!"N".equals(rowStatus) && !"U".equals(rowStatus))
		{
			if("D".equals(rowStatus))
			{
				strWhere = getWhere(drRow, colummns, dbType);
				return "DELETE FROM " + tableName + " " + strWhere;
			}
		}
		else
		{
			// The three SQL Server types get a MERGE with source ST from getMergeUsing and target
			// TT, ended by ';'. Every other type, whether SupportMergeSQL lists it or not, gets
			// the MERGE INTO ... USING DUAL form.
			switch (dbType)
			{
				case DBType.DBSQLServer:
				case DBType.DBSQLServer2005:
				case DBType.DBSQLServer2008:
				{
						String mergeMSSQL = " MERGE " + tableName + " AS TT " +
											" USING ( " + getMergeUsing(drRow, colummns, dbType) + " ) AS ST " +
											"    ON ( " + getMergeOnSQL(drRow, colummns, dbType) + " ) " +
											" WHEN MATCHED THEN    UPDATE SET " + getMergeUpdateSQL(drRow, colummns, dbType) +
											" WHEN NOT MATCHED BY TARGET THEN  INSERT  " + getInsertValues(drRow, colummns, dbType) + ";";
						return mergeMSSQL;
				}
				
				default:
					
						String mergeOn = getMergeOn(drRow, colummns, dbType);
						// The rowStatus argument only selects this branch: both WHEN clauses are
						// always emitted, so N and U give the same text for the same row.
						String mergeUpdate = getUpdateSetValues(drRow, colummns, dbType);
						String mergeInsert = getInsertValues(drRow, colummns, dbType);
						String mergeSQL = "MERGE INTO " + tableName + " USING DUAL ON (" + mergeOn + ") " +
										  " WHEN MATCHED THEN UPDATE SET " + mergeUpdate +
										  "   WHEN NOT MATCHED THEN  INSERT  " + mergeInsert;
						return mergeSQL;
			}
		}
		return strWhere;
	}
	
	/**
	 * True only for Oracle and the three SQL Server types; getMergeCommand does not consult it.
	 */
	public static boolean SupportMergeSQL(int dbType) {
		switch (dbType)	{
		case DBType.DBOracle:
		case DBType.DBSQLServer:
		case DBType.DBSQLServer2005:
		case DBType.DBSQLServer2008:
			return true;
		default:
			return false;
		}
	}
}
