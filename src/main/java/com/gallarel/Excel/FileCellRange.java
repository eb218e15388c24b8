/*
 * Spools a sheet range's cells to three temporary files under the report path, then streams them
 * back as CellRange objects. Fixed-size cell records go to one file, the text of String, Boolean
 * and DateTime cells to a second, and SingleBar condition colours to a third. Each file is written
 * through its own 2048-byte direct buffer. The expected call order is construction, then writeCell
 * and writeImageCell, then endFetchRows, then iteratorCellRange or iteratorCondition, and finally
 * Dispose. Each IOException caught on the write or read path calls Dispose before rethrowing, so
 * the temporary files are removed on failure.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.Excel.Drawing.FileImage;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.TreeMap;

public class FileCellRange extends CellRange 
{
	private WorkSheet mWorkSheet;
	
	public RangeArea mRangeArea;
	
	private FileChannel cellChannel;
	
	private RandomAccessFile cellFile;
	
	private ByteBuffer cellBuf;
	
	private String cellTempFilePath;
	
	private FileChannel valueChannel;
	
	private RandomAccessFile valueFile;
	
	private ByteBuffer valueBuf;
	
	private String valueTempFilePath;
	
	private FileChannel conditionChannel;
	
	private RandomAccessFile conditionFile;
	
	private ByteBuffer conditionBuf;
	
	private String conditionTempFilePath;
	
	/**
	 * Holds the row of the last cell written, not a count. It starts at the start row, and
	 * endFetchRows makes it the range's bottom.
	 */
	private int rowCount;
	
	/**
	 * Holds the column of the last cell written. endFetchRows makes it the right edge, and the
	 * cell iterator wraps to the next row after reaching it.
	 */
	private int columnCount;
	
	/**
	 * A single drawing object that receives every image cell of this range. It is created on the
	 * first image that passes its check.
	 */
	private FileImage fileImage;
	
	/**
	 * Caches image paths already checked. The value is true when Image.Calculate returned 1 and
	 * the image was placed. It is false when the check failed, and later cells with that path are
	 * then skipped.
	 */
	private TreeMap<String,Boolean> mFailCheckImageNames;
	
	public FileCellRange(WorkSheet workSheet,int startRow,int startColumn) throws IOException
	{
		mWorkSheet=workSheet;
		mRangeArea=new RangeArea(startRow,startColumn,startRow,startColumn);
		rowCount=startRow;
		columnCount=startColumn;
		this.setCellControlType(CellRange.enCellControlType.FileCelLRange);
		String path=XMatrix.PATH_REPORTPATH;
		path+=File.separatorChar;
		// Each of the three file names gets its own key from Utility.getUniqueKey with a distinct
		// prefix, inside the [EXPORT_DATA] folder of the report path.
		cellTempFilePath=path+"[EXPORT_DATA]";
		cellTempFilePath+=File.separatorChar;
		cellTempFilePath+=Utility.getUniqueKey("DATA_CELL_");
		valueTempFilePath=path+"[EXPORT_DATA]";
		valueTempFilePath+=File.separatorChar;
		valueTempFilePath+=Utility.getUniqueKey("DATA_VALUE_");
		conditionTempFilePath=path+"[EXPORT_DATA]";
		conditionTempFilePath+=File.separatorChar;
		conditionTempFilePath+=Utility.getUniqueKey("DATA_CONDITION_");
		// Opens all three files at once, so the constructor throws if any of them cannot be
		// created.
		startFetchRows();
	}
	
	public RangeArea getRangeArea()
	{
		return mRangeArea;
	}
	
	private void startFetchRows() throws FileNotFoundException
	{
		try
		{
			// Removes any leftover file at the path first. A "rw" open keeps existing bytes, so
			// writing from the start of an older, longer file would leave its tail behind.
			FileSystemHelper.RemoveFile(cellTempFilePath);
			FileSystemHelper.CreateFolder(cellTempFilePath, true);
			cellFile=new RandomAccessFile(cellTempFilePath,"rw");
			cellChannel=cellFile.getChannel();
			// StreamHelper.writeBuffer is given both the channel and this buffer for every field.
			// endFetchRows commits whatever the buffer still holds.
			cellBuf=ByteBuffer.allocateDirect(2048);
			FileSystemHelper.RemoveFile(valueTempFilePath);
			FileSystemHelper.CreateFolder(valueTempFilePath, true);
			valueFile=new RandomAccessFile(valueTempFilePath,"rw");
			valueChannel=valueFile.getChannel();
			valueBuf=ByteBuffer.allocateDirect(2048);
			FileSystemHelper.RemoveFile(conditionTempFilePath);
			FileSystemHelper.CreateFolder(conditionTempFilePath, true);
			conditionFile=new RandomAccessFile(conditionTempFilePath,"rw");
			conditionChannel=conditionFile.getChannel();
			conditionBuf=ByteBuffer.allocateDirect(2048);
		}
		catch(FileNotFoundException ex){this.Dispose();throw ex;}
	}
	
	/**
	 * Records the last written row and column; endFetchRows uses them as the bottom-right corner
	 * of the range. String, Boolean and DateTime cells store their text in the value file (Boolean
	 * and DateTime also their number in the record), and every other cell stores a double.
	 */
	public void writeCell(CellRange cellRange) throws IOException
	{
		try
		{
			// These values are overwritten on every call, so the range's bottom-right comes from
			// the last cell written, not from the largest row or column seen.
			this.rowCount=cellRange.getRow();
			this.columnCount=cellRange.getColumn();
			CellBinaryFormat cell=new CellBinaryFormat();
			cell.cellType=(byte)cellRange.getCellType().ordinal();
			cell.cellControlType=(byte)cellRange.getCellControlType().ordinal();
			cell.styleKey=cellRange.getCellStyle().getIndex();
			if(cellRange.getCellType()==enCellType.String || cellRange.getCellType()==enCellType.Boolean || cellRange.getCellType()==enCellType.DateTime)
			{
				// Records the value buffer's position before the text is written. getCellRange
				// never reads this back; it takes the texts in sequence instead.
				cell.textValueAddress=valueBuf.position();
				cell.textValue=cellRange.getCellText();
				// Boolean and DateTime cells also keep their number (1/0, date serial) in the record.
				if(cellRange.getCellType()!=enCellType.String)
					cell.numberValue=cellRange.getCellValue().doubleValue();
				cell.writeValue(valueChannel,valueBuf);
			}
			else
			{
				// Only cells that are not String, Boolean or DateTime reach this branch. A
				// SingleBar cell also appends a condition record that carries its own row and
				// column, so iteratorCondition can place the colour without reading the cell file.
				if(cellRange.getCellControlType()==enCellControlType.SingleBar)
				{
					ConditionBinaryFormat condition=new ConditionBinaryFormat();
					condition.rowIndex=cellRange.getRow();
					condition.columnIndex=cellRange.getColumn();
					condition.red=cellRange.getConditionBackgroundColor().Red;
					condition.green=cellRange.getConditionBackgroundColor().Green;
					condition.blue=cellRange.getConditionBackgroundColor().Blue;
					// Alpah is divided by 255.0, so 128 is stored as about 0.502.
					condition.alpha=cellRange.getConditionBackgroundColor().Alpah/255.0;
					condition.writeCondition(conditionChannel,conditionBuf);
				}
				cell.numberValue=cellRange.getCellValue().doubleValue();
			}
			// A cell record is written for every cell, after its value or condition record if it
			// has one.
			cell.writeCell(cellChannel,cellBuf);
		} 
		catch (IOException ex){this.Dispose();throw ex;}
	}
	
	public void writeImageCell(int row,int col,String value,int width,int height) throws IOException
	{
		// A null or empty path adds nothing.
		if(Utility.IsNullOrEmpty(value))return;
		if(mFailCheckImageNames==null)mFailCheckImageNames=new TreeMap<String, Boolean>();
		if(mFailCheckImageNames.containsKey(value))
		{
			// A path that failed an earlier check is skipped without loading the image again.
			if(!mFailCheckImageNames.get(value).booleanValue())return;
			if(fileImage==null)
			{
				fileImage=new FileImage(mWorkSheet);
				mWorkSheet.AddDrawingObject(fileImage);
				// The drawing area starts at the cell of the first placed image. Later cells are
				// handed to FileImage.writeImageCell.
				fileImage.setDrawingArea(new RangeArea(row,col,row,col));
			}
			fileImage.writeImageCell(row, col, value, width, height);
		}
		else
		{
			Image img=new Image();
			img.setFilePath(value);
			// Only a result of 1 from Calculate counts as usable. The result is cached under the
			// path, so each distinct path is probed at most once.
			if(img.Calculate()==1)
			{
				if(fileImage==null)
				{
					fileImage=new FileImage(mWorkSheet);
					mWorkSheet.AddDrawingObject(fileImage);
					fileImage.setDrawingArea(new RangeArea(row,col,row,col));
				}
				fileImage.writeImageCell(row, col, value, width, height);
				mFailCheckImageNames.put(value,true);
			}
			else
			{
				mFailCheckImageNames.put(value,false);
			}
			// The probe image is released in both branches; only its path is passed on.
			img.Dispose();
		}
	}
	
	public void endFetchRows() throws IOException
	{
		try
		{
			// Bottom and right come from the last cell written. Writes that start at (1,1) and end
			// at (3,2) give rows 1 to 3 and columns 1 to 2.
			mRangeArea.setBottom(rowCount);
			mRangeArea.setRight(columnCount);
			this.setRangeName(mRangeArea.getBottom(),mRangeArea.getRight());
			// Commits pending buffered bytes before the channels close. closeFileChannel only
			// clears the buffers, so anything not written out here would be lost.
			StreamHelper.writeBufferCommit(cellChannel,cellBuf);
			StreamHelper.writeBufferCommit(valueChannel,valueBuf);
			StreamHelper.writeBufferCommit(conditionChannel,conditionBuf);
			closeFileChannel();
			// The image object is finished only after the cell files are closed.
			if(fileImage!=null)fileImage.endWrite();
		}
		catch(IOException ex){this.Dispose();throw ex;}
	}
	
	private void startReadRows() throws IOException
	{
		try
		{
			cellFile=new RandomAccessFile(cellTempFilePath,"rw");
			cellChannel=cellFile.getChannel();
			// Reads the whole file into one direct buffer sized to the file. The flip then makes
			// position 0 the first record and the capacity the end of the data.
			cellBuf=ByteBuffer.allocateDirect((int)(cellChannel.size()));
			cellChannel.read(cellBuf);
			cellBuf.flip();
			
			// The value file is loaded with the cell file because getCellRange pulls one text from
			// it for each String, Boolean or DateTime record.
			valueFile=new RandomAccessFile(valueTempFilePath,"rw");
			valueChannel=valueFile.getChannel();
			valueBuf=ByteBuffer.allocateDirect((int)(valueChannel.size()));
			valueChannel.read(valueBuf);
			valueBuf.flip();
		}
		catch(IOException ex){this.Dispose();throw ex;}
	}
	
	private void startConditionReadRows() throws IOException
	{
		try
		{
			// Loaded on its own, so the condition iterator needs neither the cell file nor the
			// value file.
			conditionFile=new RandomAccessFile(conditionTempFilePath,"rw");
			conditionChannel=conditionFile.getChannel();
			conditionBuf=ByteBuffer.allocateDirect((int)(conditionChannel.size()));
			conditionChannel.read(conditionBuf);
			conditionBuf.flip();
		}
		catch(IOException ex){this.Dispose();throw ex;}
	}
	
	/**
	 * One fixed-length cell record. readCell consumes two bytes, an int, a double and an int, 18
	 * bytes in all, so writeCell's StreamHelper calls must emit the same widths in the same order.
	 */
	private class CellBinaryFormat
	{
		public byte cellType;
		
		public byte cellControlType;
		
		public int styleKey;
		
		public double numberValue=0D;
		
		/**
		 * -1 marks a cell that has no text entry.
		 */
		public int textValueAddress=-1;
		
		public String textValue;
		
		public CellBinaryFormat(){}
		
		public CellBinaryFormat(ByteBuffer buffer) throws IOException
		{
			readCell(buffer);
		}
		
		public void writeCell(FileChannel channel,ByteBuffer buffer) throws IOException
		{
			StreamHelper.writeBuffer(channel,buffer,this.cellType);
			StreamHelper.writeBuffer(channel,buffer,this.cellControlType);
			StreamHelper.writeBuffer(channel,buffer,this.styleKey);
			StreamHelper.writeBuffer(channel,buffer,this.numberValue);
			StreamHelper.writeBuffer(channel,buffer,this.textValueAddress);
		}
		
		public void writeValue(FileChannel channel,ByteBuffer buffer) throws IOException
		{
			StreamHelper.writeBuffer(channel,buffer,this.textValue);
		}
		
		public void readCell(ByteBuffer buffer)
		{
			this.cellType=buffer.get();
			this.cellControlType=buffer.get();
			this.styleKey=buffer.getInt();
			this.numberValue=buffer.getDouble();
			this.textValueAddress=buffer.getInt();
		}
		
		public void readValue(ByteBuffer buffer)
		{
			this.textValue=StreamHelper.ReadString(buffer);
		}
	}
	
	/**
	 * One condition record of five ints and a double, 28 bytes as read by readCondition.
	 * writeCondition must emit that same layout.
	 */
	private class ConditionBinaryFormat
	{
		public int rowIndex;
		
		public int columnIndex;
		
		public int red;
		
		public int green;
		
		public int blue;
		
		public double alpha;
		
		public ConditionBinaryFormat(){}
		
		public ConditionBinaryFormat(ByteBuffer buffer) throws IOException
		{
			readCondition(buffer);
		}
		
		public void writeCondition(FileChannel channel,ByteBuffer buffer) throws IOException
		{
			StreamHelper.writeBuffer(channel,buffer,this.rowIndex);
			StreamHelper.writeBuffer(channel,buffer,this.columnIndex);
			StreamHelper.writeBuffer(channel,buffer,this.red);
			StreamHelper.writeBuffer(channel,buffer,this.green);
			StreamHelper.writeBuffer(channel,buffer,this.blue);
			StreamHelper.writeBuffer(channel,buffer,this.alpha);
		}
		
		public void readCondition(ByteBuffer buffer)
		{
			this.rowIndex=buffer.getInt();
			this.columnIndex=buffer.getInt();
			this.red=buffer.getInt();
			this.green=buffer.getInt();
			this.blue=buffer.getInt();
			this.alpha=buffer.getDouble();
		}
	}
	
	private CellRange getCellRange(int row,int col) throws IOException
	{
		CellBinaryFormat cell=new CellBinaryFormat(cellBuf);
		CellRange cellRange=new CellRange(row,col);
		// Types are stored as ordinals, so reordering enCellType or enCellControlType would make
		// files that were already written decode wrongly.
		cellRange.setCellType(enCellType.values()[getByteToIntValue(cell.cellType)]);
		cellRange.setCellControlType(enCellControlType.values()[getByteToIntValue(cell.cellControlType)]);
		// The style key is resolved through the workbook's style table.
		cellRange.setCellStyle(mWorkSheet.getWorkBook().getStyle().getCellStyle(cell.styleKey));
		// String, Boolean and DateTime cells read their text from the value file, so strings must
		// be read in the same order they were written.
		if(cellRange.getCellType()!=enCellType.String && cellRange.getCellType()!=enCellType.Boolean && cellRange.getCellType()!=enCellType.DateTime)
			cellRange.setCellValue(cell.numberValue);
		else
		{
			cell.readValue(valueBuf);
			// DateTime keeps both its text and its number. Boolean is rebuilt from the stored
			// number, not the text, so any nonzero value becomes true.
			if(cellRange.getCellType()==enCellType.DateTime)
				cellRange.setDateValue(cell.textValue,cell.numberValue);
			else if(cellRange.getCellType()==enCellType.Boolean)
				cellRange.setCellValue(Boolean.valueOf(cell.numberValue!=0));
			else
				cellRange.setCellText(cell.textValue);
		}
		return cellRange;
	}
	
	private CellRange getConditionCellRange() throws IOException
	{
		ConditionBinaryFormat cell=new ConditionBinaryFormat(conditionBuf);
		// Each condition record carries its own position, so records come back in write order,
		// independent of the cell grid.
		CellRange cellRange=new CellRange(cell.rowIndex,cell.columnIndex);
		cellRange.setConditionBackgroundColor(cell.red,cell.green,cell.blue,cell.alpha);
		cellRange.setCellControlType(enCellControlType.SingleBar);
		return cellRange;
	}
	
	private void closeFileChannel()
	{
		if(this.cellChannel!=null)
		{
			// Close errors are logged, not thrown, and each field is set to null. A second call
			// therefore skips every block.
			try{this.cellChannel.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - cellChannel",ex);}
			this.cellChannel=null;
		}
		if(this.cellFile!=null)
		{
			try{this.cellFile.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - cellFile",ex);}
			this.cellFile=null;
		}
		if(this.cellBuf!=null)
		{
			try
			{
				// clear only resets position and limit; the finally block still drops the
				// reference if clear throws.
				this.cellBuf.clear();
			}
			finally
			{
				this.cellBuf=null;
			}
		}
		if(this.valueChannel!=null)
		{
			try{this.valueChannel.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - valueChannel",ex);}
			this.valueChannel=null;
		}
		if(this.valueFile!=null)
		{
			try{this.valueFile.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - valueFile",ex);}
			this.valueFile=null;
		}
		if(this.valueBuf!=null)
		{
			try
			{
				this.valueBuf.clear();
			}
			finally
			{
				this.valueBuf=null;
			}
		}
		if(this.conditionChannel!=null)
		{
			try{this.conditionChannel.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - conditionChannel",ex);}
			this.conditionChannel=null;
		}
		if(this.conditionFile!=null)
		{
			try{this.conditionFile.close();}catch(IOException ex){LogManager.WriteLog("FileCellRange.closeFileChannel - conditionFile",ex);}
			this.conditionFile=null;
		}
		if(this.conditionBuf!=null)
		{
			try
			{
				this.conditionBuf.clear();
			}
			finally
			{
				this.conditionBuf=null;
			}
		}
	}
	
	@Override
	public void Dispose()
	{
		// Channels are closed before the files are removed.
		closeFileChannel();
		FileSystemHelper.RemoveFile(cellTempFilePath);
		FileSystemHelper.RemoveFile(valueTempFilePath);
		FileSystemHelper.RemoveFile(conditionTempFilePath);
		if(mFailCheckImageNames!=null)
		{
			mFailCheckImageNames.clear();
			mFailCheckImageNames=null;
		}
		super.Dispose();
	}
	
	/**
	 * Masks off the sign so stored ordinals above 127 index correctly; the byte -56 becomes 200.
	 */
	private int getByteToIntValue(byte bytes) {return (bytes & 0x000000ff);}
	
	public boolean isContainsRange(String rangeName){return mRangeArea.IsContainRange(rangeName);}
	
	public boolean isFirstRange(String rangeName){return mRangeArea.IsFirstRange(rangeName);}

	public boolean isLastRange(String rangeName){return mRangeArea.IsLastRange(rangeName);}
	
	@Override
	public Iterator<CellRange> iteratorCellRange() throws IOException
    {
		return new FileCellRangeIterator(this);
    }
    
    class FileCellRangeIterator implements Iterator<CellRange>
    {
    	private int rowPos;
		
		private int colPos;
		
		private int rowIndex;
		
		private int channelSize;
		
		private FileCellRange mParent;
		
		public FileCellRangeIterator(FileCellRange parent) throws IOException
		{
			mParent=parent;
			// Starts at the range's top-left and walks the cells row by row, which matches the
			// order writeCell received them.
			rowPos=mParent.mRangeArea.getTop();
			colPos=mParent.mRangeArea.getLeft();
			
			mParent.startReadRows();
			// The end of the data is the buffer capacity, which equals the cell file's size.
			channelSize=mParent.cellBuf.capacity();
		}
		
		@Override
		public boolean hasNext()
		{
			// Stops when every record is consumed or the row passes the bottom. On stopping it
			// closes all three files, so hasNext must return false to release them.
			if (mParent.cellBuf.position() < channelSize && rowPos <= mParent.mRangeArea.getBottom()) 
			{
				return true;
			}
			mParent.closeFileChannel();
			return false;
		}
		
		@Override
		public CellRange next()
		{
			CellRange cellrange = new CellRange(rowPos, colPos);
			try
			{
				// On IOException the blank cell at this position is returned, and the position
				// still advances so that later cells stay aligned.
				cellrange = mParent.getCellRange(rowPos, colPos);
			} catch (IOException ex)
			{
				LogManager.WriteLog("FileCellRange.FileCellRangeIterator next() IOException - Row: "+rowPos+", Col: "+colPos);
			}
			updatePos();
			return cellrange;
		}
		
		private void updatePos()
		{
			// Columns advance up to columnCount, the last column written, then wrap to the left
			// edge. This assumes every row was written across the same columns; for example, left
			// 1 and columnCount 2 give (1,1), (1,2), (2,1).
			if (colPos < mParent.columnCount)
			{
				colPos++;
			}
			else
			{
				// Progress is logged every 50,000 rows, including the first wrap, when rowIndex is
				// 0.
				if (rowIndex % 50000 == 0)  LogManager.WriteLog("FileCellRange Iterator.next:" + rowIndex);
				colPos = mParent.mRangeArea.getLeft();
				rowPos++;
				rowIndex++;
			}
		}
		
		/**
		 * Removal does nothing.
		 */
		@Override
		public void remove(){}
    }
    
    @Override
    public Iterator<CellRange> iteratorCondition() throws IOException
    {
	    return new FileConditionIterator(this);
    }
    
    class FileConditionIterator implements Iterator<CellRange>
    {
    	private FileCellRange mParent;
		private int channelSize = 0;
		
		public FileConditionIterator(FileCellRange parent) throws IOException
		{
			mParent=parent;
			mParent.startConditionReadRows();
			channelSize=mParent.conditionBuf.capacity();
		}
		
		@Override
		public boolean hasNext()
		{
			// Exhaustion calls closeFileChannel, which also releases the cell and value buffers.
			// This iterator and the cell iterator therefore must not be interleaved.
			if (mParent.conditionBuf.position() >= channelSize)
			{
				mParent.closeFileChannel();
				return false;
			}
			return true;
		}

		@Override
		public CellRange next()
		{
			CellRange cellrange = new CellRange();
			try
			{
				cellrange = mParent.getConditionCellRange();
			} catch (IOException ex)
			{
				// On IOException an empty CellRange is returned.
				LogManager.WriteLog("FileCellRange.FileConditionIterator next() IOException - : "+ex.getStackTrace());
			}
			return cellrange;
		}
		
		@Override
		public void remove(){}
    }
}
