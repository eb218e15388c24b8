/*
 * Keeps the column width settings of one worksheet as Column objects, held both in an
 * insertion-ordered list and in a TreeMap keyed by 1-based column index. It writes them out either
 * as an XML <cols> element or onto an Apache POI Sheet. Add and update calls create a column the
 * first time an index is used and change it in place afterwards. Insert and remove calls renumber
 * columns and then rebuild the map from the list, so both collections stay in step. Write sorts
 * the list and merges adjacent equal widths into min..max ranges, while WriteHSSFWorkSheet sets
 * each column on its own.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Sheet;

public class ColumnList implements IDisposable
{
    /**
     * Holds every Column in the order it was added; Write sorts it by index in place.
     */
    private ArrayList<Column> mColumns = new ArrayList<Column>(256);
    /**
     * Maps each column index to the same Column objects that mColumns holds; every method that
     * changes indexes rebuilds it from the list.
     */
    private TreeMap<Integer,Column> mKeyIndex = new TreeMap<Integer,Column>();
    
    /**
     * Deletes columns begin..end inclusive and shifts later ones left by the removed count.
     * Example: with columns 1 to 5, RemoveColumns(2,3) drops 2 and 3, cnt is 2, and 4 and 5 become
     * 2 and 3.
     */
    public void RemoveColumns(int begin,int end)
    {
    	for(int i = begin;i <= end;i++)
    	{
    		if(mKeyIndex.containsKey(i))
    		{
    			Column col = mKeyIndex.get(i);
    			mColumns.remove(col);
    			mKeyIndex.remove(i);
    		}
    	}
    	int cnt = end - begin + 1;
    	for(Column c:mColumns)
    	{
    		if(c.getIndex() > end)
    			c.setIndex(c.getIndex() - cnt);
    	}
    	
    	// The map is rebuilt from scratch because shifted columns still sit under their old keys;
    	// setIndex has also reset each shifted column's min and max.
    	mKeyIndex.clear();
    	for(Column c:mColumns)
    	{
    		mKeyIndex.put(c.getIndex(), c);
    	}
    }
    
    /**
     * Shifts every column at or after index right by count without creating columns for the gap.
     * Example: InsertColumns(3,2) turns column 3 into 5 and leaves 1 and 2 as they are.
     */
    public void InsertColumns(int index,int count)
    {
    	for(Column c:mColumns)
    	{
    		if(c.getIndex() >= index)
    			c.setIndex(c.getIndex() + count);
    	}
    	
    	mKeyIndex.clear();
    	for(Column c:mColumns)
    	{
    		mKeyIndex.put(c.getIndex(), c);
    	}
    }
    
    /**
     * Indexes below 1 are raised to 1, so AddColumn(0, w) sets column 1. An existing column only
     * gets its width replaced; its width unit is kept.
     */
    public void AddColumn(int columnIndex,double width)
    {
    	columnIndex = Math.max(1, columnIndex);
        if(mKeyIndex.containsKey(columnIndex))
        {
        	Column col = mKeyIndex.get(columnIndex);
        	col.setWidth(width);
        }
        else
        {
        	Column col = new Column(columnIndex, width);
            mColumns.add(col);
            mKeyIndex.put(columnIndex, col);
        }
    }

    public void AddColumn(int startCol,int endCol,double width)
    {
    	// Argument order does not matter and the lower end is clamped to 1. Example:
    	// AddColumn(5,2,w) sets 2..5, while AddColumn(-3,0,w) gives min 1 and max 0 and sets
    	// nothing.
    	int min = Math.max(1,Math.min(startCol, endCol));
        int max = Math.max(startCol, endCol);
        for(int i = min;i <= max;i++)
        {
            AddColumn(i, width);
        }
    }

    /**
     * Sets the width unit, creating the column with width 8.38 if it is absent. Unlike AddColumn,
     * the index is not clamped here.
     */
    public void UpdateColumnWidthUnit(int columnIndex,eniGridSizeUnit unit)
    {
        if(mKeyIndex.containsKey(columnIndex))
        {
        	Column col = mKeyIndex.get(columnIndex);
        	col.setWidthUnit(unit);
        }
        else
        {
        	Column col = new Column(columnIndex, 8.38);
            mColumns.add(col);
            mKeyIndex.put(columnIndex, col);
            col.setWidthUnit(unit);
        }
    }

    public void UpdateColumnWidthUnit(int startCol,int endCol,eniGridSizeUnit unit)
    {
    	int min = Math.max(1,Math.min(startCol, endCol));
        int max = Math.max(startCol, endCol);
        for(int i = min;i <= max;i++)
        {
            UpdateColumnWidthUnit(i, unit);
        }
    }

    /// <summary>
    /// Column 속성을 출력한다.
    /// </summary>
    public void Write(ExcelWriter writer) throws IOException
    {
        //sample: <cols><col customWidth="1" min="1" max="68" width="2.6" /></cols>
        if(mColumns.size() > 0)
        {
        	// Sorting uses Column.compareTo, ascending by index, so the merge below sees columns
        	// in sheet order.
        	Collections.sort(mColumns);
        	for(Column c:mColumns)
        		c.setIndex(c.getIndex());
            //build column range list
            Column colFrom = null;
            Column colTo = null;
            Vector<Column> newColumns = new Vector<Column>();
            for(int i=0; i<mColumns.size(); i++)
            {
            	if(i==0)
                {
                    colFrom = mColumns.get(i);
                    newColumns.add(colFrom);
                    continue;
                }
                colTo = mColumns.get(i);
                // Adjacent columns of equal width are merged into one range by extending colFrom's
                // max. This changes the stored Column, so every range is first reset to its own
                // index above. Example: 1..3 at width 2.6 becomes min 1 max 3.
                if(colFrom.getWidth() == colTo.getWidth() && colFrom.getMax() + 1 == colTo.getMax())
                {
                    colFrom.setMax(colTo.getMax());
                }
                else
                {
                    //append
                    newColumns.add(colTo);
                    // colFrom moves to the new range, so later columns are compared against it; a
                    // width change or a gap in indexes starts a new range, and the width unit is
                    // not compared. Example: columns 1 and 2 at 2.6 plus 4 at 2.6 give ranges 1..2
                    // and 4..4.
                    colFrom = colTo;
                }
            }

            writer.write("<cols>");
            double width;
            for(Column col:newColumns)
            {
            	// A zero width is written as 0 with no padding added.
            	if(col.getWidth()==0)
            	{
            		writer.write("<col customWidth=\"1\" width=\"0\" max=\"" + col.getMax() + "\" min=\"" + col.getMin() + "\"/>");
            	}
            	else
            	{
                    // add 0.625 padding to the column width
            		width = col.getWidth()+0.625f;
            		// Example: a stored width of 2.6 is written as about 3.225.
            		writer.write("<col customWidth=\"1\" width=\"" + Utility.getNumberToString(width) + "\" max=\"" + col.getMax() + "\" min=\"" + col.getMin() + "\"/>");
            	}
            }

            writer.write("</cols>");
        }
    }
    /**
     * Sets each column width on a POI sheet one column at a time, using index minus 1 as the
     * zero-based column number. No sorting or merging happens here, and min and max are ignored.
     */
    public void WriteHSSFWorkSheet(Sheet sheet) throws IOException
    {
    	if(mColumns.size()>0)
    	{
    		Column col=null;
    		for(int i=0; i<mColumns.size(); i++)
    		{
    			col = mColumns.get(i);
    			{
    				if(col.getWidth()==0)
    					sheet.setColumnWidth(col.getIndex()-1, 0);
    				else
    				{
			            // Widths below 1 are raised to 1 before scaling. Example: 2.6 gives
			            // floor((18.2+5)/7*256), which is 848.
			            double width = Math.max(col.getWidth(), 1f);
			            // convert character width to 1/256 character units
			            width = Math.floor((width*7+5)/7*256);
			            
			            sheet.setColumnWidth(col.getIndex()-1, (int)width);
    				}
    			}
    		}
    	}
    }
    /**
     * Returns the live list rather than a copy, so adding or removing through it bypasses
     * mKeyIndex.
     */
    public ArrayList<Column> getColumns() {
        return mColumns;
    }

    /**
     * A non-static inner class, so each Column is created through a ColumnList instance. It orders
     * by index both as Comparable and as Comparator, and equal indexes compare as 0.
     */
    public class Column implements Comparable<Column>,Comparator<Column>
    {
        public Column()
        {
        }
        public Column(int index,double width)
        {
            mIndex = index;
            mWidth = width;
            mMax = index;
            mMin = index;
        }
        private int mIndex;

        public int getIndex() {
            return mIndex;
        }
        /**
         * Setting the index also collapses min and max onto it, which undoes any range merge that
         * Write made.
         */
        public void setIndex(int value) {
        	mIndex = value;
        	mMax = value;
        	mMin = value;
        }

        /**
         * The width unit is stored, but neither write method reads it.
         */
        private eniGridSizeUnit mWidthUnit = eniGridSizeUnit.Default;
        public eniGridSizeUnit getWidthUnit() {
            return mWidthUnit;
        }
        public void setWidthUnit(eniGridSizeUnit unit) {
            mWidthUnit = unit;
        }

        private double mWidth;
        public double getWidth() {
            return mWidth;
        }
        public void setWidth(double value, eniGridSizeUnit unit) {
            mWidth = value;
            mWidthUnit = unit;
        }
        public void setWidth(double value) {
            mWidth = value;
        }

        /**
         * mMin and mMax give the span this column covers in the <cols> output. They equal the
         * index except while Write has extended mMax over merged neighbours.
         */
        private int mMax;
        public int getMax() {
            return mMax;
        }
        public void setMax(int value) {
            mMax = value;
        }

        private int mMin;
        public int getMin() {
            return mMin;
        }
        public void setMin(int value) {
            mMin = value;
        }

        
    	@Override
    	public int compare(Column first, Column second) { 
    	    if (first.getIndex() > second.getIndex())
    	        return 1;
    	    else if (first.getIndex() < second.getIndex())
    	        return -1;
    	    else
    	        return 0;
    	}
    	
    	@Override
    	public int compareTo(Column another) {
    		return compare(this,another);
    	}
    }
    /// <summary>
    /// Column 길이 정보 Unit Type
    /// </summary>
    public enum eniGridSizeUnit
    {
        Default,
        Percent
    }

	/**
	 * Returns null when no column exists at idx.
	 */
	public Column getColumn(int idx) {
		if(mKeyIndex.containsKey(idx))
			return mKeyIndex.get(idx);
		
		return null;
	}

	/**
	 * Clears and nulls both collections, so any later call on this list throws
	 * NullPointerException.
	 */
	@Override
    public void Dispose() 
	{
        LogManager.Debug("ColumnList.Dispose()");
        mColumns.clear();
        mColumns = null;
        mKeyIndex.clear();
        mKeyIndex = null;
    }
}
