/*
 * Wraps a DataRow together with its table so a script can read and write cells by column name,
 * move a whole row to and from an array in column order, and manage the row status. Numbers
 * written from a script are stored as int when they have no fractional part. RowStatus keeps a
 * copy of the status that the status methods refresh.
 */
package com.gallarel.script;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.collection.KeyValueCollection;

import java.math.BigDecimal;

public class ScriptDataRow {
    private DataRow drRow = null;
    private DataTable dtTable = null;
    /**
     * Copy of the row status, taken at construction and refreshed only by getRowStatus,
     * setRowStatus and ClearRowStatus. A change made directly on the DataRow shows here only after
     * getRowStatus is called.
     */
    public String RowStatus;

    public ScriptDataRow(DataTable table, DataRow r) {
        this.dtTable = table;
        this.drRow = r;
        this.RowStatus = drRow.getRowStatus();
    }

    public DataRow getRow() {
        return this.drRow;
    }

    public synchronized String getRowStatus() {
        this.RowStatus = drRow.getRowStatus();
        return drRow.getRowStatus();
    }

    /**
     * Clear row status
     */
    public synchronized void ClearRowStatus() {
        this.RowStatus = "";
        drRow.setRowStatus("");
    }

    /**
     * Set row status
     */
    public synchronized void setRowStatus(String status) {
        this.RowStatus = status;
        drRow.setRowStatus(status);
    }

    /**
     * Get data by column name
     *
     * @param key Column name
     * @return data
     */
    public synchronized Object getData(String key) {
        return drRow.getData(key);
    }

    /**
     * Get data by column name
     *
     * @param colName Column name
     * @return data
     */
    public synchronized String getString(String colName) {
        return drRow.getString(colName, "");
    }

    /**
     * Get data by column name
     */
    public synchronized double getDouble(String colName) {
        return drRow.getDouble(colName, 0.0);
    }

    /**
     * Get data by column name
     */
    public synchronized int getInt(String colName) {
        // The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return (int) drRow.getDouble(colName, 0.0);
    }

    /**
     * Set data by column name
     *
     * @param key Column name
     */
    public synchronized void setData(String key, Object value) {
        // A BigDecimal or Double whose int value equals its double value is stored as an Integer,
        // so 5.0 becomes 5 and 5.5 stays 5.5. A BigDecimal with a fraction is stored as a double
        // rather than as a BigDecimal. Other types, a Double with a fraction, and any value whose
        // conversion throws are stored unchanged by the last line.
        try {
            if (value == null) {
                drRow.setData(key, value);
                return;
            } else if (value instanceof BigDecimal) {
                BigDecimal decimal = (BigDecimal) value;
                // Values outside the int range fail this test, because intValue saturates for
                // Double and wraps for BigDecimal, so 3e9 is stored as a double.
                if (decimal.intValue() == decimal.doubleValue()) {
                    drRow.setData(key, decimal.intValue());
                    return;
                } else {
                    drRow.setData(key, decimal.doubleValue());
                    return;
                }
            } else if (value instanceof Double) {
                Double dValue = (Double) value;
                if (dValue.intValue() == dValue.doubleValue()) {
                    drRow.setData(key, dValue.intValue());
                    return;
                }
            }
        } catch (Exception e) {
        }
        drRow.setData(key, value);
    }

    public synchronized Object[] getItemArray() {
        try {
            KeyValueCollection columns = dtTable.getColumns();
            // Cells are read in column index order, so array[i] holds column i. Any exception is
            // logged and null is returned.
            Object[] array = new Object[columns.Count()];
            int len = columns.Count();
            for (int i = 0; i < len; i++) {
                array[i] = this.getData(columns.get(i).Key);
            }
            return array;
        } catch (Exception ex) {
            LogManager.WriteLog("ScriptDataRow.getItemArray()", ex);
            return null;
        }
    }

    public synchronized void setItemArray(Object[] array) {
        try {
            KeyValueCollection columns = dtTable.getColumns();
            // The array is applied only when its length equals the column count; otherwise nothing
            // is written and nothing is reported. Each cell goes through setData, so the int
            // narrowing applies here too.
            if (columns.Count() == array.length) {
                int len = columns.Count();
                for (int i = 0; i < len; i++) {
                    this.setData(columns.get(i).Key, array[i]);
                }
            }
        } catch (Exception ex) {
            LogManager.WriteLog("ScriptDataRow.setItemArray()", ex);
        }
    }

    /**
     * Get data table
     */
    public synchronized ScriptDataTable getDataTable() {
        // Each call makes a new wrapper over the same DataTable.
        return new ScriptDataTable(dtTable);
    }

}
