/*
 * Searches for the reports a user may open whose name, description or field metadata contain any
 * of several semicolon-separated keywords, and writes the hits to a JSP writer as a JSON table.
 * One query joins report, folder, owner and a permission subquery, and ranks reports by how many
 * rows match. It loads the requested page into a DataTable. Then, for each row, a second query
 * lists the report's field labels for the last column. splitCodeList turns the department list
 * into bound parameters, and WriteCellData escapes every cell. Failures are written as a JSON
 * error through the MatrixUtil instance.
 */
package com.gallarel.services;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.common.jco.Generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

public class bizCanvas {

  /**
   * Takes deptCode as a comma-separated list, which may be quoted, and keyword as a list separated
   * by semicolons. An IOException produces error code 100 and any other exception produces 101.
   */
  public void WriteMetaSearch(String userCode, String deptCode, String keyword, int page, int pageCount, JspWriter out) throws Exception {
    Connection conn      = null;
    PreparedStatement    stmt      = null;
    ResultSet   result    = null;
    MatrixUtil  util      = null;
    DataSet     dataSet   = null;
    DataTable   dtList    = null;
    String      sql       = null;

    try {
      dataSet = new DataSet();
      util = new MatrixUtil();

      // Doubling single quotes lets the user code sit inside the quoted literals at 64 and 69.
      userCode = userCode.replace("'", "''");

      // A blank department list is filled in from util.SetDeptInfo for the user.
      if (deptCode == null || deptCode.trim().length() == 0) deptCode = util.SetDeptInfo(userCode);

      Generator gen = new Generator( );
      conn = gen.getConnectionDefault();

      StringBuffer sql2 = new StringBuffer(2500);

      sql2.append(" SELECT T1.REPORT_CODE     , T1.REPORT_NAME     , T1.REPORT_DESC   ");
      sql2.append("      , T1.FOLDER_CODE     , T2.FOLDER_NAME     , T2.PARENT_FOLDER_CODE ");
      sql2.append("      , T1.REPORT_SIZE     , T1.MODULE_CODE     , T1.OWNER_CODE ");
      sql2.append("      , T4.USER_NAME       , T1.MODIFY_DATE          ");

      sql2.append("  FROM MTX_REPORT T1 ");

      sql2.append("  INNER JOIN  MTX_FOLDER T2 ON T1.FOLDER_CODE = T2.FOLDER_CODE ");

      sql2.append("  INNER JOIN (   ");
      // ROW_CNT counts the report-with-field rows that pass the keyword filter, so reports with
      // more matching rows sort first at 114.
      sql2.append("         SELECT V1.REPORT_CODE, COUNT(*) AS ROW_CNT ");
      sql2.append("          FROM MTX_REPORT V1 ");
      sql2.append("          LEFT OUTER JOIN MTX_META_R_FIELD V2 ON V1.REPORT_CODE = V2.REPORT_CODE ");

      sql2.append("          INNER JOIN ( ");
      sql2.append("                 SELECT AUTH.AUTH_OBJECT_CODE, MAX(AUTH.AUTHORITY_NO) AS AUTHORITY_NO  ");
      sql2.append("                 FROM (  ");
      sql2.append("                     SELECT AUTH_OBJECT_CODE, AUTHORITY_NO  FROM MTX_AUTHORITY   ");
      sql2.append("                     WHERE SUBJECT_CODE ='G0'  ");
      sql2.append("                       AND AUTH_SUBJECT_CODE IN (  ");
      sql2.append("                         SELECT   A.GROUP_CODE FROM MTX_GROUP A  ");
      sql2.append("                         INNER JOIN MTX_GROUP_LINK B ON A.GROUP_CODE = B.GROUP_CODE  ");
      sql2.append("                         AND B.USER_CODE = '" + userCode + "'   ");
      sql2.append("                       )  ");
      sql2.append("                     UNION   ");
      sql2.append("                     SELECT AUTH_OBJECT_CODE, AUTHORITY_NO  FROM MTX_AUTHORITY   ");
      sql2.append("                     WHERE SUBJECT_CODE ='U0'   ");
      sql2.append("                     AND AUTH_SUBJECT_CODE  = '" + userCode + "'  ");
      sql2.append("                     UNION  ");
      sql2.append("                     SELECT AUTH_OBJECT_CODE, AUTHORITY_NO  FROM MTX_AUTHORITY   ");
      sql2.append("                     WHERE SUBJECT_CODE = 'O0'  ");
      // Each department code gets its own placeholder. For example, "'D1','D2'" becomes
      // ["D1","D2"] and "?, ?".
      List<String> deptCodes = splitCodeList(deptCode);
      StringBuffer deptParams = new StringBuffer();
      for (int i = 0; i < deptCodes.size(); i++) {
        if (i > 0) deptParams.append(", ");
        deptParams.append("?");
      }
      // An empty list gives IN(NULL), which matches no row, so only group and user grants apply.
      if (deptParams.length() == 0) deptParams.append("NULL");
      sql2.append("                     AND AUTH_SUBJECT_CODE IN(" + deptParams.toString() + ")   ");
      sql2.append("                 ) AUTH GROUP BY AUTH.AUTH_OBJECT_CODE  ");
      sql2.append("          ) V3 ON V3.AUTH_OBJECT_CODE = V1.REPORT_CODE AND V3.AUTHORITY_NO > 0 ");

      sql2.append("         WHERE V1.MODULE_CODE IN('M0', 'MV') ");
      sql2.append("         AND (  ");

      // Each non-blank trimmed keyword adds four ORed LIKE terms. "sales; ;cost" gives two
      // keywords and eight terms.
      String[] keywords = keyword.split(";");
      String text;
      boolean first = true;
      for (int i = 0; i < keywords.length; i++) {
        text = "" + keywords[i];
        text = text.trim();

        if (!"".equals(text)) {
          text = text.replace("'", "''");
          if (first) {
        	    sql2.append("                  V1.REPORT_NAME LIKE '%" + text + "%' ");
        	    first = false;
          } else {
        	    sql2.append("                  OR V1.REPORT_NAME LIKE '%" + text + "%' ");
          }
          sql2.append("                      OR V1.REPORT_DESC  LIKE '%"  + text + "%' ");
          sql2.append("                      OR V2.FIELD_NAME LIKE '%"     + text + "%' ");
          sql2.append("                      OR V2.FIELD_COMMENTS LIKE '%" + text + "%' ");
  		}
      }

      // With no usable keyword, "1 = 0" makes the filter false, so ROWS comes out empty.
      if (first) sql2.append("                  1 = 0 ");
      sql2.append("                 ) ");
      sql2.append("         GROUP BY  V1.REPORT_CODE ");
      sql2.append(" ) T3 ON T3.REPORT_CODE = T1.REPORT_CODE ");

      sql2.append(" LEFT OUTER JOIN MTX_USER T4 ON  T4.USER_CODE = T1.OWNER_CODE ");
      sql2.append(" ORDER BY T3.ROW_CNT  DESC  ");
      sql = sql2.toString();
      stmt = conn.prepareStatement(sql);
      // These are the only placeholders in this query, numbered 1..n in the order of the list.
      for (int i = 0; i < deptCodes.size(); i++) {
        stmt.setString(i + 1, deptCodes.get(i));
      }
      result = stmt.executeQuery();

      dtList = dataSet.CreateTable("DATA", result);
      dtList.FetchRows(page, pageCount);

      out.clear();

      // The header must list the nine columns in the same order as the WriteCellData calls below,
      // with REPORT_FIELD last.
      out.print("{\"COLUMNS\":[");
      out.print("[\"REPORT_CODE\",\"String\"],");
      out.print("[\"REPORT_NAME\",\"String\"],");
      out.print("[\"REPORT_DESC\",\"String\"],");
      out.print("[\"FOLDER_NAME\",\"String\"],");
      out.print("[\"MODULE_CODE\",\"String\"],");

      out.print("[\"REPORT_SIZE\",\"String\"],");
      out.print("[\"USER_NAME\",\"String\"],");
      out.print("[\"MODIFY_DATE\",\"String\"],");
      out.print("[\"REPORT_FIELD\",\"String\"]]");

      out.print(", \"ROWS\":[");

      DataRow drRow;
      String fields;

      for (int r = 0; r < dtList.getRecordCount(); r++) {

        // Every row array after the first is preceded by a comma.
        if (r > 0) out.print(",[");
        else out.print("[");

        drRow = dtList.getRow(r);
        WriteCellData(out, drRow.getString("REPORT_CODE", ""), ",");
        WriteCellData(out, drRow.getString("REPORT_NAME", ""), ",");
        WriteCellData(out, drRow.getString("REPORT_DESC", ""), ",");
        WriteCellData(out, drRow.getString("FOLDER_NAME", ""), ",");
        WriteCellData(out, drRow.getString("MODULE_CODE", ""), ",");

        WriteCellData(out, drRow.getString("REPORT_SIZE", ""), ",");
        WriteCellData(out, drRow.getString("USER_NAME", ""), ",");
        WriteCellData(out, drRow.getString("MODIFY_DATE", ""), ",");

        // The buffer is reused for the per-report field query. This loop only runs when at least
        // one keyword was usable, so the "AND ( ... )" below is never empty.
        sql2.setLength(0);

        sql2.append(" SELECT FIELD_NAME, FIELD_COMMENTS  FROM MTX_META_R_FIELD ");
        sql2.append(" WHERE REPORT_CODE = ? ");
        sql2.append("  AND (    ");

        first = true;
        for (int i = 0; i < keywords.length; i++) {
          text = "" + keywords[i];
          text = text.trim();

          if (!"".equals(text)) {
            text = text.replace("'", "''");
            if (first) {
              sql2.append("  FIELD_NAME     LIKE '%" + text + "%' ");
              first = false;
            } else {
            	sql2.append("  OR FIELD_NAME     LIKE '%" + text + "%' ");
            }
            sql2.append(" OR FIELD_COMMENTS LIKE '%" + text + "%' ");
          }
        }
        sql2.append(" ) ");
        // The second SELECT returns every field of the report and UNION drops duplicates, so the
        // result holds each distinct field once, matching or not.
        sql2.append(" UNION ");
        sql2.append(" SELECT FIELD_NAME, FIELD_COMMENTS  FROM MTX_META_R_FIELD ");
        sql2.append(" WHERE REPORT_CODE = ? ");
        sql = sql2.toString();
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, drRow.getString("REPORT_CODE", ""));
        stmt.setString(2, drRow.getString("REPORT_CODE", ""));

        result = stmt.executeQuery();

        fields = "";
        // cap the number of field names listed per report
        int maxCntOfRow = 100;
        while (result.next()) {


          // The comment is preferred as the label. When it is blank the field name is used, and a
          // null name becomes the text "null" through the string concatenation.
          String fldName = result.getString("FIELD_COMMENTS");
          if (fldName == null || "".equals(fldName)) {
        	  fldName = "" + result.getString("FIELD_NAME");
          }

          if (fields.length() == 0) {
        	  fields = fldName;
          } else {
        	  fields = fields + "," + fldName;
          }
          // The counter starts at 100 and is decremented before the test, so the loop breaks after
          // the 101st label is appended.
          if (--maxCntOfRow < 0) break;
        }
        // An empty suffix leaves no trailing comma before the row's closing bracket.
        WriteCellData(out, fields, "");
        out.print("]");
      }
      out.print("], \"_type\":\"MatrixDataTable\"}");

      sql2 = null;

    } catch (IOException ex) {
      // These error writes can follow JSON that was already printed before the failure.
      util.WriteJsonError(out, "100", "Server Error !! Code:[100]");
    } catch (Exception ex) {
      util.WriteJsonError(out, "101", "Server Error !! Code:[101]");
    } finally {
      // Cursor, statement and connection are closed in that order, and any exception raised while
      // closing is swallowed.
      try {
        if (result != null) {
          result.close();
        }
        if (stmt != null) {
          stmt.close();
        }

        if (!conn.isClosed()) {
          conn.close();
        } else if (conn != null) {
          conn.close();
        }

        result = null;
        stmt = null;
        conn = null;
        dtList = null;
        dataSet = null;
      } catch (Exception ke) {
      }
      util = null;
    }

  }

  /**
   * Splits on commas, trims each part and drops empty parts. It strips one pair of enclosing
   * single quotes and turns doubled quotes back into single ones. For example, " 'A''B' , C,"
   * gives ["A'B", "C"], and null gives an empty list.
   */
  private static List<String> splitCodeList(String codes) {
    List<String> list = new ArrayList<String>();
    if (codes == null) return list;
    for (String part : codes.split(",")) {
      String v = part.trim();
      if (v.length() == 0) continue;
      if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
        v = v.substring(1, v.length() - 1).replace("''", "'");
      }
      list.add(v);
    }
    return list;
  }

  /**
   * The cell is printed inside double quotes and followed by ext, and null prints as "". Double
   * quotes are removed rather than escaped.
   */
  protected void WriteCellData(JspWriter out, String colValue, String ext) throws IOException {
    if (colValue != null) {
      colValue = colValue.replaceAll("\"", "");
      // Backslashes are doubled before the \r, \n and \t escapes are added, so the new escape
      // backslashes are not doubled again. For example, a"b\ becomes "ab\\".
      colValue = colValue.replaceAll("\\\\", "\\\\\\\\");
      colValue = colValue.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
      // The remaining control characters are dropped only after CR, LF and tab have become escape
      // text, so those three survive.
      colValue = colValue.replaceAll("[\\x00-\\x1f]", "");
    } else
      colValue = "";
    out.print("\"" + colValue + "\"" + ext);
  }


}
