/*
 * Wraps a DataTable for scripts, giving column and row access by index or name, row appends and
 * removal, per-cell reads and writes, and bulk row status changes. Filter builds a new table from
 * the rows that match a one-condition text expression. Column and row wrappers are made afresh on
 * each call and point at this table's underlying objects, so changes made through them land in
 * this table. Dispose disposes the underlying DataTable itself, which other wrappers of the same
 * table still reference.
 */
package com.gallarel.script;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;

import java.util.Iterator;
import java.util.Vector;

public class ScriptDataTable implements IDisposable {
    private DataTable mTable;

    public ScriptDataTable(DataTable table) {
        this.mTable = table;
    }

    /**
     * After this, mTable is null, so the other methods cannot be used on this wrapper.
     */
    public void Dispose() {
        if (this.mTable != null) {
            this.mTable.Dispose();
            this.mTable = null;
        }
    }

    public DataTable getTable() {
        return this.mTable;
    }

    /**
     * Get table name
     */
    public synchronized String getName() {
        return mTable.Key;
    }

    /**
     * Get all columns of the table
     */
    public synchronized ScriptDataColumn[] getColumns() {
        // Wrappers follow column index order, so result[i] wraps column i.
        KeyValueCollection columns = mTable.getColumns();
        ScriptDataColumn[] result = new ScriptDataColumn[columns.Count()];
        int len = columns.Count();
        for (int i = 0; i < len; i++) {
            result[i] = new ScriptDataColumn(mTable, (DataColumn) columns.get(i));
        }
        return result;
    }

    public synchronized ScriptDataColumn getColumn(String name) {
        return new ScriptDataColumn(mTable, mTable.getColumn(name));
    }

    public synchronized ScriptDataColumn getColumn(int idx) {
        return new ScriptDataColumn(mTable, mTable.getColumn(idx));
    }

    /**
     * Table name
     */
    public synchronized String getTableName() {
        return mTable.TableName;
    }

    public synchronized void setTableName(String name) {
        mTable.TableName = name;
    }

    /**
     * @param isnumber If true then numeric column if false then string type column
     */
    public synchronized ScriptDataColumn AddColumn(String key, boolean isnumber) {
        // The column is created inside the table from the key, so the wrapper is built by looking
        // it up again by that key.
        mTable.AddColumn(key, Boolean.valueOf(isnumber));
        DataColumn col = (DataColumn) mTable.getColumns().get(key);
        return new ScriptDataColumn(mTable, col);
    }

    /**
     * @param isnumber If true then numeric column if false then string type column
     * @param keyType  type of Column key
     * @param dataType type of Column data
     * @param saveMode Column save mode
     */
    public synchronized ScriptDataColumn AddColumn(String key, boolean isnumber, int keyType, int dataType, int saveMode) {
        // Key type, data type and save mode are set before the column is added, with DataType
        // written as a field rather than through setDataType.
        DataColumn col = new DataColumn(key, Boolean.valueOf(isnumber));
        col.KeyType = keyType;
        col.DataType = dataType;
        col.SaveMode = saveMode;
        mTable.AddColumn(col);
        return new ScriptDataColumn(mTable, col);
    }

    /**
     * get Row Count
     */
    public synchronized int getRowCount() {
        return mTable.getRecordCount();
    }

    /**
     * Get Column Count
     */
    public synchronized int getColumnCount() {
        return this.mTable.getColumnCount();
    }

    /**
     * Add Row Data
     */
    public synchronized ScriptDataRow AppendRow() {
        return new ScriptDataRow(mTable, mTable.AppendRow());
    }

    /**
     * Add Row Data
     *
     * @param nRow ScriptDataRow
     */
    public synchronized ScriptDataRow AppendRow(ScriptDataRow nRow) {
        return new ScriptDataRow(mTable, mTable.AppendRow(nRow.getRow()));
    }

    /**
     * @param table ScriptDataTable
     */
    public synchronized void AppendTableRows(ScriptDataTable table) {
        // Passes each row of the other table to this table's AppendRow, in the other table's
        // order.
        DataTable pTable = table.getTable();
        Vector<DataRow> nRows = pTable.getRows();
        for (DataRow drRow : nRows) {
            this.mTable.AppendRow(drRow);
        }
    }

    /**
     * Remove a Row Data
     */
    public synchronized void RemoveRow(int idx) {
        this.mTable.RemoveRow(idx);
    }

    /**
     * Clear a All Row Data in table
     */
    public synchronized void ClearRows() {
        this.mTable.ClearRows();
    }

    public synchronized void setData(int rowIdx, String fieldName, Object val) {
        this.mTable.setData(rowIdx, fieldName, val);
    }

    public synchronized Object getData(int row, String colName) {
        return this.mTable.getData(row, colName);
    }

    public synchronized String getString(int rowIdx, String colName) {
        return mTable.getRow(rowIdx).getString(colName, "");
    }

    public synchronized double getDouble(int rowIdx, String colName) {
        // Unlike ScriptDataRow.getDouble, no default is passed here.
        return mTable.getRow(rowIdx).getDouble(colName);
    }

    public synchronized int getInt(int rowIdx, String colName) {
        // The cast truncates toward zero, so 7.8 gives 7.
        return (int) mTable.getRow(rowIdx).getDouble(colName);
    }

    public synchronized ScriptDataRow getRow(int rowIdx) {
        return new ScriptDataRow(mTable, this.mTable.getRow(rowIdx));
    }

    /**
     * Set Row status
     */
    public synchronized void setRowStatus(String status) {
        // Applies the same status to every row. ClearRowStatus reuses this with an empty status.
        Vector<DataRow> rows = mTable.getRows();
        int len = rows.size();
        for (int i = 0; i < len; i++) {
            rows.get(i).setRowStatus(status);
        }
    }

    /**
     * Clear row status
     */
    public synchronized void ClearRowStatus() {
        this.setRowStatus("");
    }

    /**
     * Filter Table Contents<br>
     * Result table has the same columns as this table
     */
    public synchronized ScriptDataTable Filter(String filterText) throws DataException {
        // The result starts with a copy of every column definition, so a filter that matches
        // nothing still returns a table with this table's columns.
        DataTable table = new DataTable();
        DataColumn column = null;
        DataColumn nColumn = null;
        String fieldName = "";
        String operator = "";
        String filterValue = "";
        boolean hasFilter = false;
        KeyValueCollection columns = mTable.getColumns();
        int len = columns.Count();
        for (int i = 0; i < len; i++) {
            column = (DataColumn) columns.get(i);
            nColumn = new DataColumn(column.Key, column.Value, column.ColumnType, column.ColumnIndex);
            table.AddColumn(nColumn);
        }
        filterText = filterText.trim();
        // A blank filter leaves hasFilter false, so every row is copied.
        if (Utility.IsNullOrEmpty(filterText) == false) {
            char[] arrFilter = filterText.toCharArray();
            boolean hasFieldName = false;
            boolean hasOperator = false;
            int cLen = arrFilter.length;
            // The first operator character ends the field name. Later characters not in the
            // operator set become part of the value, and so do operator characters once the value
            // has begun, so "a<b" gives field "a", operator "<" and value "b", and "a='x=y'"
            // gives value "'x=y'".
            for (int c = 0; c < cLen; c++) {
                switch (arrFilter[c]) {
                    case '>':
                    case '=':
                    case '!':
                    case '<':
                        // The trim means spaces after the operator do not start the value. "amount
                        // >= 100" gives field "amount ", operator ">=" and value " 100", all
                        // trimmed below.
                        if (filterValue.trim().length() > 0) {
                            filterValue += arrFilter[c];
                            break;
                        }
                        if (hasFieldName == false) {
                            hasFieldName = true;
                        }
                        operator += arrFilter[c];
                        hasOperator = true;
                        break;
                    default:

                        if (hasFieldName == false) {
                            fieldName += arrFilter[c];
                        } else if (hasOperator == false) {
                            operator += arrFilter[c];
                        } else {
                            filterValue += arrFilter[c];
                        }
                        break;
                }
            }
            fieldName = fieldName.trim();
            operator = operator.trim();
            filterValue = filterValue.trim();
            // A bracketed name is unwrapped, so "[unit price] = 5" filters on the column "unit
            // price".
            if (fieldName.startsWith("[") && fieldName.endsWith("]")) {
                fieldName = fieldName.substring(1, fieldName.length() - 1);
            }

            // A field name and an operator are both needed. A text such as "abc" has no operator
            // character, sets no filter, and so returns all rows.
            hasFilter = Utility.IsNullOrEmpty(fieldName) == false && Utility.IsNullOrEmpty(operator) == false;
        }
        double filterDoubleValue = Double.NaN;
        if (hasFilter) {
            // A field that is not a column leaves column null, so no row passes and the result has
            // the columns but no rows.
            if (columns.ContainsKey(fieldName)) {
                column = (DataColumn) columns.get(fieldName);
                if (column.IsNumericType()) {
                    // Numeric columns compare as doubles, with 0.0 passed to the conversion as its
                    // default.
                    filterDoubleValue = Utility.ToDouble(filterValue, 0.0);
                } else {
                    // Text values lose one pair of surrounding single quotes, so "'abc'" compares
                    // as abc. Utility.ReplaceAll is then asked to turn each doubled single quote
                    // into one.
                    if (filterValue.startsWith("'") && filterValue.endsWith("'")) {
                        filterValue = filterValue.substring(1, filterValue.length() - 1);
                    }
                    filterValue = Utility.ReplaceAll(filterValue, "''", "'");
                }
            } else {
                column = null;
            }
        }
        double value;
        Iterator<DataRow> rows = mTable.getRows().iterator();
        while (rows.hasNext()) {

            DataRow row = rows.next();
            if (hasFilter) {
                if (column != null) {
                    // Only =, <>, !=, <, >, <= and >= are recognised. Any other operator, such as
                    // "==" or "!", lets no row through.
                    if ("=".equals(operator)) {
                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            // Numeric equality is exact, so a stored 0.30000000000000004 does not
                            // match "= 0.3".
                            if (filterDoubleValue == value) {
                                table.AppendRow(row);
                            }
                        } else {
                            if (Utility.StringEquals(filterValue, row.getString(fieldName, ""))) {
                                table.AppendRow(row);
                            }
                        }
                    } else if ("<>".equals(operator) || "!=".equals(operator)) {
                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            if (filterDoubleValue != value) {
                                table.AppendRow(row);
                            }
                        } else {
                            if (Utility.StringEquals(filterValue, row.getString(fieldName, "")) == false) {
                                table.AppendRow(row);
                            }
                        }
                    } else if ("<".equals(operator)) {
                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            if (value < filterDoubleValue) {
                                table.AppendRow(row);
                            }
                        } else {
                            // Text ordering uses String.compareTo, which compares character codes,
                            // so "10" sorts before "9" and upper case before lower case.
                            if (row.getString(fieldName, "").compareTo(filterValue) < 0) {
                                table.AppendRow(row);
                            }
                        }
                    } else if (">".equals(operator)) {
                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            if (value > filterDoubleValue) {
                                table.AppendRow(row);
                            }
                        } else {
                            if (row.getString(fieldName, "").compareTo(filterValue) > 0) {
                                table.AppendRow(row);
                            }
                        }
                    } else if ("<=".equals(operator)) {

                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            if (value <= filterDoubleValue) {
                                table.AppendRow(row);
                            }
                        } else {
                            if (row.getString(fieldName, "").compareTo(filterValue) <= 0) {
                                table.AppendRow(row);
                            }
                        }
                    } else if (">=".equals(operator)) {

                        if (column.IsNumericType()) {
                            value = row.getDouble(fieldName);
                            if (value >= filterDoubleValue) {
                                table.AppendRow(row);
                            }
                        } else {
                            if (row.getString(fieldName, "").compareTo(filterValue) >= 0) {
                                table.AppendRow(row);
                            }
                        }
                    }
                }
            } else {
                // Reached only when no filter was parsed, so every row is appended.
                table.AppendRow(row);
            }
        }
        return new ScriptDataTable(table);
    }

}
