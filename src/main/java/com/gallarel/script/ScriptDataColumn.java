/*
 * Wraps one DataColumn so a script can read its name, numeric flag and maximum length, and read or
 * change its save mode, key type and data type. Every accessor goes straight to the wrapped
 * column, so changes show in the table that owns it.
 */
package com.gallarel.script;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataTable;

public class ScriptDataColumn {
    private DataColumn column = null;

    public ScriptDataColumn(DataTable table, DataColumn col) {
        column = col;
    }

    public DataColumn getColumn() {
        return this.column;
    }

    /**
     * Check Data Type is Number
     */
    public synchronized boolean IsNumeric() {
        return column.IsNumericType();
    }

    /**
     * Column name
     */
    public synchronized String getName() {
        return column.Key;
    }

    /**
     * Column save mode
     */
    public synchronized int getSaveMode() {
        return column.SaveMode;
    }

    /**
     * Column save mode
     */
    public synchronized void setSaveMode(int mode) {
        column.SaveMode = mode;
    }

    public synchronized int getMaxDataLength() {
        return column.DataMaxLength;
    }

    /**
     * Column key type
     */
    public synchronized int getKeyType() {
        return column.KeyType;
    }

    /**
     * Column key type
     */
    public synchronized void setKeyType(int mode) {
        column.KeyType = mode;
    }

    /**
     * Column data type
     */
    public synchronized int getDataType() {
        return column.DataType;
    }

    /**
     * Column data type
     */
    public synchronized void setDataType(int mode) {
        // Goes through the column's setDataType method, unlike the other setters, which write
        // fields directly.
        column.setDataType(mode);
    }

}
