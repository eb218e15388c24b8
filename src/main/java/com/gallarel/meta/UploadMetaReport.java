/*
 * Writes a report's design out to a file and records the report in the database inside a single
 * transaction. save and saveAs each open the default connection and begin a transaction. Each then
 * calls saveReportFile, followed by ReportUtil calls (an update for save; report, authority and
 * meta-report saves for saveAs), and commits, or rolls back and rethrows on any exception.
 * saveReportFile writes one entry, named after the report code, holding an XML MatrixDocument. Its
 * diagram and meta-field sections are separate XML documents wrapped in CDATA, filled row by row
 * from queries keyed on the report code. The conn and writer fields are shared by every helper, so
 * the helpers only work while save or saveAs has them set.
 */
package com.gallarel.meta;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.common.XMatrix;
import com.gallarel.meta.info.ReportInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UploadMetaReport
{
	/**
	 * Supplies the report code, folder code and path for every query and for the output file;
	 * saveReportFile also stores the file size back on it.
	 */
	private ReportInfo reportInfo = null;
	/**
	 * Open only while saveReportFile runs; every write helper appends to it, so they must be
	 * called in document order from there.
	 */
	private ExcelWriter writer = null;
	/**
	 * Set by save or saveAs for the length of one transaction and read by every query helper and
	 * ReportUtil call, so one instance should not run two saves at once.
	 */
	private DataBaseConnection conn = null;
	
	/**
	 * Only stores the report info; no connection or file is opened until save or saveAs.
	 */
	public UploadMetaReport(ReportInfo reportInfo)
	{
		this.reportInfo = reportInfo;
	}

	/**
	 * 레포트 업로드 (open => edit => save)
	 */
	public void save() throws Exception
	{
		try
		{
			LogManager.WriteLog("UploadMetaReport.save Start");
			// Kept in the field rather than a local so the private helpers can reuse the same
			// connection and transaction.
			conn = DataBaseConnection.getDefaultConnection();
			conn.BeginTransaction();
			
			// The file is written before the metadata so the size set at the end of saveReportFile
			// is already on reportInfo when updateReportInfo runs.
			saveReportFile();
			updateReportInfo();
			
			conn.CommitTransaction();
			// Closed and cleared here so the finally block does not close it a second time on
			// success.
			conn.Close();
			conn = null;
			
			LogManager.WriteLog("UploadMetaReport.save End");
		}
		catch(Exception e)
		{
			LogManager.WriteLog("UploadMetaReport.save Exception(#1)", e);
			try
			{
				// conn is still null if getDefaultConnection itself failed, so there is nothing to
				// roll back then.
				if(conn != null)
					conn.RollBackTransaction();
			}
			catch(SQLException ex)
			{
				LogManager.WriteLog("UploadMetaReport.save", e);
			}
			// The original exception is rethrown unchanged after rollback, so callers see the real
			// cause.
			throw e;
		}
		finally
		{
			// Only reached with a live connection on the failure path; on success the field was
			// already cleared.
			if(conn != null)
				conn.Close();
			
			conn = null;
		}
	}
	
	/**
	 * 레포트 업로드 (open => edit => save as)
	 */
	public void saveAs() throws Exception
	{
		try
		{
			LogManager.WriteLog("UploadMetaReport.saveAs Start");
			// Same transaction pattern as save; only the metadata step differs, calling
			// saveReportInfo to create records instead of updating one.
			conn = DataBaseConnection.getDefaultConnection();
			conn.BeginTransaction();
			
			saveReportFile();
			saveReportInfo();
			
			conn.CommitTransaction();
			conn.Close();
			conn = null;
			LogManager.WriteLog("UploadMetaReport.saveAs End");
		}
		catch(Exception e)
		{
			try
			{
				if(conn != null)
					conn.RollBackTransaction();
			}
			catch(SQLException ex)
			{
				LogManager.WriteLog("UploadMetaReport.saveAs", e);
			}
			throw e;
		}
		finally
		{
			if(conn != null)
				conn.Close();
			
			conn = null;
		}
	}
	
	/**
	 * Builds the whole report file in one pass, so the write helpers run in this exact order, each
	 * adding one top-level element under MatrixDocument.
	 */
	private void saveReportFile() throws IOException, SQLException
	{
		try
		{
			// The report path is taken relative to PATH_REPORTPATH, so the folder for the report's
			// folder code must exist before the file is created in it.
			FileSystemHelper.CreateFolder(XMatrix.PATH_REPORTPATH + File.separator + reportInfo.getFolderCode(), false);
			
			File file = new File(XMatrix.PATH_REPORTPATH + File.separator + reportInfo.getReportPath());
			
			// Only a regular file is deleted; a directory at the same path is left in place.
			if(file.exists() && file.isFile())
				file.delete();
			
			writer = new ExcelWriter(file);
			
			// The single entry is named from the report code plus ".mtm", independent of the file
			// name on disk.
			writer.BeginEntry(reportInfo.getReportCode() + ".mtm");
			LogManager.WriteLog("UploadMetaReport.saveReportFile savePath =" + reportInfo.getReportPath());
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			writer.write("<MatrixDocument>\n");
			writeDocumentInfo();
			writeDiagramInfo();
			writeMetaFieldInfo();
			writeFilterSQL();
			writer.write("</MatrixDocument>");
			
			// Commit comes before Dispose; clearing writer afterwards stops the finally block from
			// disposing it twice.
			writer.Commit();
			writer.Dispose();
			writer = null;
			
			// The size is read only after the writer is committed and disposed, so it measures the
			// finished file.
			reportInfo.setReportSize(file.length());
			}
		catch(IOException e)
		{
			LogManager.WriteLog("UploadMetaReport.saveReportFile", e);
			throw e;
		}
		catch(SQLException e)
		{
			LogManager.WriteLog("UploadMetaReport.saveReportFile", e);
			throw e;
		}
		finally
		{
			if(writer != null)
				writer.Dispose();
			
			writer = null;
		}
	}
	
	/**
	 * Key and Name both carry the report code, while Path and Description are always empty.
	 */
	private void writeDocumentInfo() throws IOException, SQLException
	{
		writer.write( "<MetaDocumentInfo Version=\"1.0\" "
					+ "Key=\"" + Utility.getXmlEscapeAttribute(reportInfo.getReportCode()) + "\" "
					+ "Name=\"" + Utility.getXmlEscapeAttribute(reportInfo.getReportCode()) + "\" "
					+ "EnableJoinLoop=\"False\" "
					+ "Path=\"\" "
					+ "Description=\"\" "
					+ "/>");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// The WHERE condition on T2 drops rows without a matching report, so this returns only
			// the DBMS linked to this report code.
			String sql = " SELECT T1.DBMS_CODE AS \"DBMS_CODE\" , T1.DBMS_ALIAS_NAME AS \"DBMS_NAME\", " +
					"        T1.DBMS_DESC \"DBMS_DESC\", T1.DBMS_SID AS \"DBMS_SID\" " +
					"   FROM MTX_DBMS T1 LEFT JOIN MTX_META_REPORT T2 " +
					"      ON T1.DBMS_CODE = T2.DBMS_CODE " +
					"  WHERE T2.REPORT_CODE = ? ";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportInfo.getReportCode());
			LogManager.WriteLog("UploadMetaReport.writeInfo Execute sql : ", sql);
			rs = stmt.executeQuery();
			
			// Only the first row is used; with no matching DBMS the ConnectionInfo element is
			// simply left out.
			if(rs.next())
			{
				writer.write( "<ConnectionInfo " 
						    + "Key=\"" + Utility.getXmlEscapeAttribute(rs.getString("DBMS_CODE")) + "\" "
							+ "Name=\"" + Utility.getXmlEscapeAttribute(rs.getString("DBMS_NAME")) + "\" "
							+ "Description=\"" + Utility.getXmlEscapeAttribute(rs.getString("DBMS_DESC")) + "\" "
							+ "SID=\"" + Utility.getXmlEscapeAttribute(rs.getString("DBMS_SID")) + "\" "
							+ "/>\n");
			}
			
			rs.close();
			stmt.close();
		}
		catch(SQLException sqlEx)
		{
			LogManager.WriteLog("UploadMetaReport.writeInfo", sqlEx);
			throw sqlEx;
		}
		finally
		{
			try{if(rs != null)rs.close();}catch(SQLException e){throw e;}
			try{if(stmt != null)stmt.close();}catch(SQLException e){throw e;}
			
			rs = null;
			stmt = null;
		}
	}
	
	/**
	 * The diagram is its own XML document inside CDATA, so its markup is stored as text of
	 * DiagramInfo rather than parsed as children.
	 */
	private void writeDiagramInfo() throws IOException, SQLException
	{
		writer.write("<DiagramInfo>");
			writer.write("<![CDATA[");
				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				writer.write("<DiagramDocument>");
					writer.write("<boolean>false</boolean>");
					writeTableInfo();
					writeLinkInfo();
				writer.write("</DiagramDocument>");
			writer.write("]]>");
		writer.write("</DiagramInfo>\n");
	}
	
	/**
	 * Emits one TableInfo per design table, ordered by name and then ALIAS_CUSTOM descending, each
	 * holding its own field list.
	 */
	private void writeTableInfo() throws IOException, SQLException
	{
		writer.write("<ArrayOfTableInfo xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"); 
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sql = " SELECT T1.TABLE_CODE AS \"TABLE_CODE\", T1.TABLE_NAME AS \"TABLE_NAME\", T1.PARENT_TABLE_CODE AS \"PARENT_TABLE_CODE\", " +
					"        T1.TABLE_COMMENTS AS \"TABLE_COMMENTS\","+
					"\tT1.PHYSICAL_CODE AS \"PHYSICAL_CODE\", T1.META_TYPE AS \"META_TYPE\", " +
					"        T1.OWNER_NAME AS \"OWNER_NAME\", T1.CRITERIA AS \"CRITERIA\", T1.POS_LEFT AS \"POS_LEFT\", T1.POS_TOP AS \"POS_TOP\", " +
					"        T1.POS_WIDTH AS \"POS_WIDTH\", T1.POS_HEIGHT AS \"POS_HEIGHT\", T1.COLLAPSED AS \"COLLAPSED\", " +
					"        T1.KEYFOLDER_COLLAPSED AS \"KEYFOLDER_COLLAPSED\", T1.NORMALFOLDER_COLLAPSED AS \"NORMALFOLDER_COLLAPSED\", " +
					"        T1.DISPLAY_ORDER AS \"DISPLAY_ORDER\", T1.ALIAS_CUSTOM AS \"ALIAS_CUSTOM\", T2.ENTITY_CODE AS \"ENTITY_CODE\" " +
					"   FROM MTX_META_D_TABLE T1 LEFT OUTER JOIN MTX_META_OBJECT T2 ON T1.TABLE_CODE = T2.ENTITY_CODE " +
					"  WHERE REPORT_CODE = ? " +
					"  ORDER BY TABLE_NAME, ALIAS_CUSTOM DESC";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportInfo.getReportCode());
			LogManager.WriteLog("UploadMetaReport.writeTableInfo Execute sql : ", sql);
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				int width, height, left, top;
				
				// 위치/크기 값을 읽지 못하면 기본값 사용
				try{width = rs.getInt("POS_WIDTH");}catch(Exception ex){width = 200;}
				try{height = rs.getInt("POS_HEIGHT");}catch(Exception ex){height = 400;}
				try{left = Math.max(0, rs.getInt("POS_LEFT"));}catch(Exception ex){left = 0;}
				try{top = Math.max(0, rs.getInt("POS_TOP"));}catch(Exception ex){top = 0;}
				
				if(width <= 0) width = 200;
				if(height <= 0) height = 400;
				
				// Code and Owner are escaped directly, while optional columns go through
				// escapeAttribute so NULL becomes an empty attribute. AuthNo and DrivingWeight are
				// fixed values.
				writer.write("<TableInfo Code=\"" + Utility.getXmlEscapeAttribute(rs.getString("TABLE_CODE")) + "\" "
								+ "Name=\"" + escapeAttribute(rs.getString("TABLE_NAME")) + "\" "
								+ "ParentCode=\"" + escapeAttribute(rs.getString("PARENT_TABLE_CODE")) + "\" "
								+ "Description=\"" + escapeAttribute(rs.getString("TABLE_COMMENTS")) + "\" "
								+ "PhysicalCode=\"" + escapeAttribute(rs.getString("PHYSICAL_CODE")) + "\" "
								+ "MetaType=\"" + escapeAttribute(rs.getString("META_TYPE")) + "\" "
								+ "AuthNo=\"3\" "
								+ "Owner=\"" + Utility.getXmlEscapeAttribute(rs.getString("OWNER_NAME")) + "\" "
								+ "Criteria=\"" + escapeAttribute(rs.getString("CRITERIA")) + "\" "
								+ "Left=\"" + left + "\" "
								+ "Top=\"" + top + "\" "
								+ "Width=\"" + width + "\" "
								+ "Height=\"" + height + "\" "
								+ "Collapsed=\"" + toBooleanSring(rs.getString("COLLAPSED")) + "\" "
								+ "KeyFolderCollapsed=\"" + toBooleanSring(rs.getString("KEYFOLDER_COLLAPSED")) + "\" "
								+ "NormalFolderCollapsed=\"" + toBooleanSring(rs.getString("NORMALFOLDER_COLLAPSED")) + "\" "
								+ "DisplayOrder=\"" + escapeAttribute(rs.getString("DISPLAY_ORDER")) + "\" "
								+ "AliasCustom=\"" + escapeAttribute(rs.getString("ALIAS_CUSTOM")) + "\" "
								+ "IsCopy=\"" + isCopy(rs.getString("ENTITY_CODE")) + "\" "
								+ "DrivingWeight=\"0\">");
				
				// Runs a second query on the same connection while this result set is still open,
				// one per table row.
				writeTableFieldInfo(rs.getString("TABLE_CODE"));
				
				writer.write("</TableInfo>");
			}
			
			rs.close();
			stmt.close();
		}
		catch(SQLException sqlEx)
		{
			LogManager.WriteLog("UploadMetaReport.writeTableInfo", sqlEx);
			throw sqlEx;
		}
		finally
		{
			try{if(rs != null)rs.close();}catch(SQLException e){throw e;}
			try{if(stmt != null)stmt.close();}catch(SQLException e){throw e;}
			
			rs = null;
			stmt = null;
		}
		writer.write("</ArrayOfTableInfo>");
	}
	
	/**
	 * ENTITY_CODE comes from a left join on TABLE_CODE, so it is null exactly when the table has
	 * no MTX_META_OBJECT row, which yields "True".
	 */
	private String isCopy(String entityCode)
	{
		return (entityCode == null) ? "True" : "False";
	}
	
	/**
	 * TableFieldInfo 정보를 기록한다.
	 */
	private void writeTableFieldInfo(String tableCode) throws IOException, SQLException
	{
		writer.write("<ArrayOfTableFieldInfo>"); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Fields are limited to one report and one table and ordered by FIELD_POSITION, so the
			// written order follows the stored positions.
			String sql = " SELECT FIELD_CODE, FIELD_NAME, PARENT_FIELD_CODE, FIELD_COMMENTS, PHYSICAL_CODE, " +
					"        META_TYPE, FIELD_POSITION, KEY_POSITION, DATA_TYPE, DATATYPE_DESCRIPTION, FIELD_LENGTH, " +
					"        FIELD_SCALE, FIELD_PRECISION, NULLABLE, CHECKED, ORDER_BY, GROUP_FUNCTION, FORMULA " +
					"   FROM MTX_META_D_FIELD " +
					"  WHERE REPORT_CODE = ? AND TABLE_CODE = ? " +
					"  ORDER BY FIELD_POSITION";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportInfo.getReportCode());
			stmt.setString(2, tableCode);
			LogManager.WriteLog("UploadMetaReport.writeTableFieldInfo Execute sql : ", sql);
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// Numeric attributes use getInt, so a NULL length, scale or position is written as
				// 0. NULLABLE and CHECKED become "True" only for "Y".
				writer.write("<TableFieldInfo Code=\"" + Utility.getXmlEscapeAttribute(rs.getString("FIELD_CODE")) + "\" "
								+ "Name=\"" + escapeAttribute(rs.getString("FIELD_NAME")) + "\" "
								+ "ParentCode=\"" + escapeAttribute(rs.getString("PARENT_FIELD_CODE")) + "\" "
						 		+ "Description=\"" + escapeAttribute(rs.getString("FIELD_COMMENTS")) + "\" "
						 		+ "PhysicalCode=\"" + escapeAttribute(rs.getString("PHYSICAL_CODE")) + "\" "
						 		+ "MetaType=\"" + escapeAttribute(rs.getString("META_TYPE")) + "\" "
						 		+ "AuthNo=\"3\" "
						 		+ "Position=\"" + rs.getInt("FIELD_POSITION") + "\" "
						 		+ "KeyPosition=\"" + rs.getInt("KEY_POSITION") + "\" "
						 		+ "DataType=\"" + escapeAttribute(rs.getString("DATA_TYPE")) + "\" "
						 		+ "DataTypeDesc=\"" + escapeAttribute(rs.getString("DATATYPE_DESCRIPTION")) + "\" "
						 		+ "Length=\"" + rs.getInt("FIELD_LENGTH") + "\" "
						 		+ "Scale=\"" + rs.getInt("FIELD_SCALE") + "\" "
						 		+ "Precision=\"" + rs.getInt("FIELD_PRECISION") + "\" "
						 		+ "Nullable=\"" + toBooleanSring(rs.getString("NULLABLE")) + "\" "
						 		+ "Checked=\"" + toBooleanSring(rs.getString("CHECKED")) + "\" "
						 		+ "OrderBy=\"" + escapeAttribute(rs.getString("ORDER_BY")) + "\" "
						 		+ "GroupFunction=\"" + escapeAttribute(rs.getString("GROUP_FUNCTION")) + "\" "
						 		+ "Formula=\"" + escapeAttribute(rs.getString("FORMULA")) + "\" "
						 		+ "/>");
			}
			
			rs.close();
			stmt.close();
		}
		catch(SQLException sqlEx)
		{
			LogManager.WriteLog("UploadMetaReport.writeTableFieldInfo", sqlEx);
			
			throw sqlEx;
		}
		finally
		{
			try{if(rs != null)rs.close();}catch(SQLException e){throw e;}
			try{if(stmt != null)stmt.close();}catch(SQLException e){throw e;}
			
			rs = null;
			stmt = null;
		}
		
		writer.write("</ArrayOfTableFieldInfo>");
	}
	
	/**
	 *  LinkInfo 정보를 기록한다.
	 */
	private void writeLinkInfo() throws IOException, SQLException
	{
		writer.write("<ArrayOfLinkInfo xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"); 
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sql = " SELECT LINK_CODE, LINK_NAME, PARENT_LINK_CODE, LINK_COMMENTS, PHYSICAL_CODE, META_TYPE, " +
					"        FROM_TABLE_CODE, FROM_FIELD_CODE, TO_TABLE_CODE, TO_FIELD_CODE, OPERATOR_TYPE, JOIN_TYPE " +
					"   FROM MTX_META_D_LINK " +
					"  WHERE REPORT_CODE = ? ";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportInfo.getReportCode());
			LogManager.WriteLog("UploadMetaReport.writeLinkInfo Execute sql : ", sql);
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// Unlike tables and fields, links get AuthNo "0". Their table and field codes are
				// escaped directly rather than through escapeAttribute.
				writer.write( "<LinkInfo Code=\"" + Utility.getXmlEscapeAttribute(rs.getString("LINK_CODE")) + "\" "
								+ "Name=\"" + escapeAttribute(rs.getString("LINK_NAME")) + "\" "
								+ "ParentCode=\"" + escapeAttribute(rs.getString("PARENT_LINK_CODE")) + "\" "
								+ "Description=\"" + escapeAttribute(rs.getString("LINK_COMMENTS")) + "\" "
								+ "PhysicalCode=\"" + escapeAttribute(rs.getString("PHYSICAL_CODE")) + "\" "
								+ "MetaType=\"" + escapeAttribute(rs.getString("META_TYPE")) + "\" "
								+ "AuthNo=\"0\" "
								+ "FromTableCode=\"" + Utility.getXmlEscapeAttribute(rs.getString("FROM_TABLE_CODE")) + "\" "
								+ "FromFieldCode=\"" + Utility.getXmlEscapeAttribute(rs.getString("FROM_FIELD_CODE")) + "\" "
								+ "ToTableCode=\"" + Utility.getXmlEscapeAttribute(rs.getString("TO_TABLE_CODE")) + "\" "
								+ "ToFieldCode=\"" + Utility.getXmlEscapeAttribute(rs.getString("TO_FIELD_CODE")) + "\" "
								+ "Operator=\"" + Utility.getXmlEscapeAttribute(rs.getString("OPERATOR_TYPE")) + "\" "
								+ "JoinType=\"" + Utility.getXmlEscapeAttribute(rs.getString("JOIN_TYPE")) + "\" "
								+ "/>");
			}
			
			rs.close();
			stmt.close();
		}
		catch(SQLException sqlEx)
		{
			LogManager.WriteLog("UploadMetaReport.writeLinkInfo", sqlEx);
			
			throw sqlEx;
		}
		finally
		{
			try{if(rs != null)rs.close();}catch(SQLException e){throw e;}
			try{if(stmt != null)stmt.close();}catch(SQLException e){throw e;}
			
			rs = null;
			stmt = null;
		}
		
		writer.write("</ArrayOfLinkInfo>"); 
	}
	
	/**
	 * MetaFieldInfo 정보를 기록한다.
	 */
	private void writeMetaFieldInfo() throws IOException, SQLException
	{
		// A second nested document inside CDATA, versioned 1.1, separate from the diagram
		// document.
		writer.write("<MetaFieldInfo>"); 
			writer.write("<![CDATA[");
				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				writer.write("<MetaFieldDocument xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" Version=\"1.1\">");
				writeMetaFieldCollection();
				writer.write("</MetaFieldDocument>");
			writer.write("]]>");
		writer.write("</MetaFieldInfo>\n");
	}
	
	/**
	 * MetaFieldCollection 정보를 기록한다.
	 */
	private void writeMetaFieldCollection() throws IOException, SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Both joins are outer, so a report field without a matching design field or table
			// still appears, and its TableName is written empty.
			String sql = " SELECT  T1.FIELD_CODE AS \"FIELD_CODE\", T1.FIELD_NAME AS \"FIELD_NAME\", T1.DATA_TYPE AS \"DATA_TYPE\",  " +
					"        T1.PARENT_FIELD_CODE AS \"PARENT_FIELD_CODE\", T1.FORMULA AS \"FORMULA\", T1.ROLLUP_TYPE AS \"ROLLUP_TYPE\",  " +
					"        T1.FIELD_TYPE AS \"FIELD_TYPE\", T1.CATEGORY AS \"CATEGORY\", T1.FIELD_COMMENTS AS \"FIELD_COMMENTS\",  " +
					"        T1.SUMMARY_TYPE AS \"SUMMARY_TYPE\", T1.GROUP_ORDER AS \"GROUP_ORDER\", T1.AFTER_ROLLUP_TYPE AS \"AFTER_ROLLUP_TYPE\",  " +
					"        T1.PERIOD_ROLLUP_TYPE AS \"PERIOD_ROLLUP_TYPE\", T1.PERIOD_CONVERT_TYPE AS \"PERIOD_CONVERT_TYPE\", T3.TABLE_NAME AS \"TABLE_NAME\" " +
					"   FROM MTX_META_R_FIELD T1\n" +
					"   LEFT OUTER JOIN MTX_META_D_FIELD T2 ON T1.REPORT_CODE = T2.REPORT_CODE AND T1.FIELD_CODE = T2.FIELD_CODE " +
					"   LEFT OUTER JOIN MTX_META_D_TABLE T3 ON T1.REPORT_CODE = T3.REPORT_CODE AND T2.TABLE_CODE = T3.TABLE_CODE " +
					"  WHERE T1.REPORT_CODE = ? " +
					"  ORDER BY FIELD_SEQ";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportInfo.getReportCode());
			LogManager.WriteLog("UploadMetaReport.writeMetaFieldCollection Execute sql : ", sql);
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// FIeldType escapes before mapping, so NULL becomes "", while DiagramFieldType
				// maps the raw value. Example: "CalcField" gives "Field" and "CalcField"; NULL
				// gives "" and "None".
				writer.write("<MetaFieldCollection xsi:type=\"MetaFieldItem\" Id=\"" + Utility.getXmlEscapeAttribute(rs.getString("FIELD_CODE")) + "\" "
								+ "Name=\"" + escapeAttribute(rs.getString("FIELD_NAME")) + "\" "
								+ "DataType=\"" + escapeAttribute(rs.getString("DATA_TYPE")) + "\" "
								+ "ParentID=\"" + escapeAttribute(rs.getString("PARENT_FIELD_CODE")) + "\" "
								+ "Formula=\"" + escapeAttribute(rs.getString("FORMULA")) + "\" "
								+ "RollUpType=\"" + escapeAttribute(rs.getString("ROLLUP_TYPE")) + "\" "
								+ "FIeldType=\"" + getFieldType(escapeAttribute(rs.getString("FIELD_TYPE"))) + "\" "
								+ "DiagramFieldType=\"" + getDiagramFieldType(rs.getString("FIELD_TYPE")) + "\" "
								+ "Category=\"" + escapeAttribute(rs.getString("CATEGORY")) + "\" "
								+ "Description=\"" + escapeAttribute(rs.getString("FIELD_COMMENTS")) + "\" "
								+ "SummaryType=\"" + escapeAttribute(rs.getString("SUMMARY_TYPE")) + "\" "
								+ "GroupOrder=\"" + rs.getInt("GROUP_ORDER") + "\" "
								+ "AfterRollUpType=\"" + escapeAttribute(rs.getString("AFTER_ROLLUP_TYPE")) + "\" "
								+ "PeriodRollUpType=\"" + escapeAttribute(rs.getString("PERIOD_ROLLUP_TYPE")) + "\" "
								+ "PeriodConvertCommand=\"" + escapeAttribute(rs.getString("PERIOD_CONVERT_TYPE")) + "\" "
								+ "TableName=\"" + escapeAttribute(rs.getString("TABLE_NAME")) + "\">"
								+ "<RelationFields /></MetaFieldCollection>");
			}
			
			rs.close();
			stmt.close();
		}
		catch(SQLException sqlEx)
		{
			LogManager.WriteLog("UploadMetaReport.writeMetaFieldCollection", sqlEx);
			
			throw sqlEx;
		}
		finally
		{
			try{if(rs != null)rs.close();}catch(SQLException e){throw e;}
			try{if(stmt != null)stmt.close();}catch(SQLException e){throw e;}
			
			rs = null;
			stmt = null;
		}
	}
	
	/**
	 * NULL and "Folder" both map to "None"; any other type passes through unchanged.
	 */
	private String getDiagramFieldType(String fieldType)
	{
		if(fieldType == null || "Folder".equals(fieldType))
			return "None";
		else
			return fieldType;
	}
	
	/**
	 * Only the exact value "CalcField" is renamed to "Field"; everything else, including "", is
	 * returned as given.
	 */
	private String getFieldType(String fieldType)
	{
		if("CalcField".equals(fieldType))
			return "Field";
		else
			return fieldType;
	}
	
	private void writeFilterSQL() throws IOException
	{
		// The filter section is always written as an empty CDATA block.
		writer.write("<FilterSQL><![CDATA[]]></FilterSQL>\n");
	}
	
	/**
	 * Only the exact string "Y" gives "True"; "y", "N", NULL and anything else give "False".
	 */
	private String toBooleanSring(String data)
	{
		return "Y".equals(data) ? "True" : "False";
	}
	
	/**
	 * null인 경우 빈 문자열 반환(Null Reference Exception 방어 목적)
	 */
	private String escapeAttribute(String data)
	{
		if(data == null)
			return "";
		else
			return Utility.getXmlEscapeAttribute(data);
	}
	
	/**
	 * All three saves share the open transaction, so a failure in any one is logged and rethrown,
	 * letting saveAs roll back all of them.
	 */
	private void saveReportInfo() throws SQLException
	{
		try
		{
			ReportUtil.saveReportInfo(conn, reportInfo);
			ReportUtil.saveAuthority(conn, reportInfo);	
			ReportUtil.saveMetaReportInfo(conn, reportInfo);	
		}
		catch(SQLException e)
		{
			LogManager.WriteLog("UploadMetaReport.saveReportInfo", e);
			throw e;
		}
	}
	
	/**
	 * Runs on the shared transaction; a failure is logged and rethrown so save rolls back and the
	 * caller still sees it.
	 */
	private void updateReportInfo() throws SQLException
	{
		try
		{
			ReportUtil.updateReportInfo(conn, reportInfo);
		}
		catch(SQLException e)
		{
			LogManager.WriteLog("UploadMetaReport.updateReportInfo", e);
			throw e;
		}
	}
}
