package com.gallarel.script;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;

/**
 * Synchronized wrapper over a DataSet. Table accessors return new ScriptDataTable wrappers on each
 * call, so comparing them by identity fails even for the same table.
 */
public class ScriptDataSet {
    private DataSet mDataSet;

    public ScriptDataSet(DataSet ds) {
        mDataSet = ds;
    }

    public DataSet getDataSet() {
        return mDataSet;
    }

    public synchronized int getTableCount() {
        return mDataSet.getTableCount();
    }

    /**
     * Create a new data table in data set
     */
    public synchronized ScriptDataTable CreateTable(String key) {
        try {
            return new ScriptDataTable(mDataSet.CreateTable(key));
        } catch (DataException e) {
            return null;
        }
    }

    /**
     * Get All Table in Data Set
     */
    public synchronized ScriptDataTable[] getTables() {
        ScriptDataTable[] tables = new ScriptDataTable[mDataSet.getTableCount()];
        int len = mDataSet.getTableCount();
        for (int i = 0; i < len; i++) {
            tables[i] = new ScriptDataTable(mDataSet.getTable(i));
        }
        return tables;
    }

    /**
     * Gets the DataTable for the specified index
     *
     * @param idx Data table index
     * @return DataTable
     */
    public synchronized ScriptDataTable getTable(int idx) {
        DataTable dtList = mDataSet.getTable(idx);
        if (dtList == null)
            return null;
        return new ScriptDataTable(dtList);

    }

    public synchronized ScriptDataTable getTable(String name) {
        DataTable dtList = mDataSet.getTable(name);
        if (dtList == null)
            return null;
        return new ScriptDataTable(dtList);
    }

    /**
     * Clear all tables in Data Set
     */
    public synchronized void ClearTables() {
        mDataSet.ClearTables();
    }

    /**
     * A new table of DataSet is added under the given name
     *
     * @param table ScriptDataTable
     * @param name  A table name
     */
    public synchronized void AddTable(ScriptDataTable table, String name) {
        table.getTable().Key = name;
        mDataSet.AddTable(table.getTable());
    }

}
