/*
 * Provides the shared base for drawings placed on a sheet. It holds the anchoring range area, a
 * file index and a relation id, while subclasses supply writing to the various output parts, image
 * data and size. Drawings are ordered by the top row of their area and then by the left column,
 * through both Comparator and Comparable, so a sort places them top to bottom, then left to right.
 * The default iterator yields the drawing itself exactly once; FileImage overrides it to stream
 * many images.
 */
package com.gallarel.Excel.Drawing;

import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

public abstract class DrawingObject implements Comparable<DrawingObject>, Comparator<DrawingObject>
{
	public abstract void Dispose();
	
	/**
	 * compare dereferences this area, so it must be set on every drawing before sorting.
	 */
	private RangeArea mDrawingArea;
	public RangeArea getDrawingArea()
	{
		return this.mDrawingArea;
	}

	public void setDrawingArea(RangeArea value)
	{
		this.mDrawingArea = value;
	}
	
	private int mFileIndex;
	public int getFileIndex() {
		return mFileIndex;
	}

	public void setFileIndex(int value) {
		mFileIndex = value;
	}
	private String mRelationId;
	public String getRelationId()
    {
        return mRelationId;
    }
	public void setRelationId(String value)
    {
		mRelationId = value;
    }

	public abstract void Write(ExcelWriter writer) throws IOException;
	public abstract void WriteWord(ExcelWriter writer) throws IOException;
	public abstract void WriteTwoCellAnchor(ExcelWriter writer,int anchorId) throws IOException;
	/**
	 * 
	 * @param writer
	 * @param id
	 * @throws IOException
	 */
	public abstract void WriteDrawingRels(ExcelWriter writer, int id) throws IOException;
    /**
     *
     * @param writer
     * @param id
     * @throws IOException
     */
    public abstract void WriteWordChartRels(ExcelWriter writer, int id) throws IOException;
	/**
	 * Drawing type name.
	 */
	public abstract String getDrawingTypeName();
	public abstract String getImageBase64Str();
	public abstract int getWidth();
	public abstract int getHeight();
	
	/**
	 * Top rows decide first, and left columns break ties. For example, top 3 left 5 against top 3
	 * left 2 returns 1, and equal top and left return 0 even for different drawings.
	 */
	@Override
    public int compare(DrawingObject o1, DrawingObject o2) {
        if (o1.getDrawingArea().getTop() > o2.getDrawingArea().getTop())
            return 1;
        else if (o1.getDrawingArea().getTop() < o2.getDrawingArea().getTop())
            return -1;
        else
        {
            if (o1.getDrawingArea().getLeft() > o2.getDrawingArea().getLeft())
                return 1;
            else if (o1.getDrawingArea().getLeft() < o2.getDrawingArea().getLeft())
                return -1;
            else
                return 0;
        }
    }
	/**
	 * compare this object for the order with right object
	 * return 1 -1 or 0
	 */
	@Override
	public int compareTo(DrawingObject o) {
		return compare(this,o);
	}
	
	/**
     * Iterator that yields this drawing once.
     */
	public Iterator<DrawingObject> iterator() throws IOException{
		return new DrawingIterator(this);
	}
	/**
	 * pos counts calls to next, so hasNext is true only until next has been called once. next does
	 * not check pos and keeps returning the same drawing, and remove does nothing.
	 */
	class DrawingIterator implements Iterator<DrawingObject>
	{
		DrawingObject drawingObject;
		private int pos = 0;
		public DrawingIterator(DrawingObject drawingObject){
			this.drawingObject=drawingObject;
		}
		@Override
		public boolean hasNext() {
			if (pos >= 1) return false;
			return true;
		}

		@Override
		public DrawingObject next() {
			pos++;
			return drawingObject;
		}

		@Override
		public void remove() {
		}
	}
}
