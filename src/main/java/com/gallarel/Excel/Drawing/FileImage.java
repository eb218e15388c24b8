/*
 * Spools per-cell image placements to a temporary binary file instead of holding an Image for each
 * one. writeImageCell turns each image path string into an index, so repeated paths share one
 * entry, and appends a record of row, column, width, height and index; endWrite flushes and closes
 * the file. iterator then reopens the file, reads it whole into one buffer and decodes one record
 * per next into an Image. An Image's path resolves against the report folder unless it contains a
 * URL scheme. The required order is construction, writeImageCell calls, endWrite, then iteration;
 * Dispose closes the file and deletes it.
 */
package com.gallarel.Excel.Drawing;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Large number of pictures
 * 
 */
public class FileImage extends Image {
	protected WorkSheet mWorkSheet;
	// File Cell
	private FileChannel cellChannel;
	private RandomAccessFile cellFile;
	private ByteBuffer cellBuf;
	private String cellTempFilePath;
	/**
	 * Stays false until an iteration runs to the end. While it is false, the iterator registers
	 * each image with the worksheet through AddInsertImage, so the images are added on the first
	 * complete pass only.
	 */
	private boolean isAddInsertImage = false;
	/**
	 * Entry i holds the path whose uniqueImageDic value is i; records store only that index.
	 */
	private Vector<String> uniqueImageList = new Vector<String>();
	private TreeMap<String, Integer> uniqueImageDic = new TreeMap<String, Integer>();

	public FileImage(WorkSheet workSheet) throws IOException {
		mWorkSheet = workSheet;
		// The temporary file sits under the report path in the [EXPORT_DATA] folder, with a unique
		// generated name.
		String path = XMatrix.PATH_REPORTPATH + File.separatorChar;
		cellTempFilePath = path + "[EXPORT_DATA]" + File.separatorChar
				+ Utility.getUniqueKey("IMAGE_CELL_");
		startWrite();
	}

	private void startWrite() throws FileNotFoundException {
		try {
			// Any leftover file at this path is removed before the path is opened for read-write.
			FileSystemHelper.RemoveFile(cellTempFilePath);
			FileSystemHelper.CreateFolder(cellTempFilePath, true);
			cellFile = new RandomAccessFile(cellTempFilePath, "rw");
			cellChannel = cellFile.getChannel();
			// A 2048-byte direct buffer stages the writes; endWrite commits whatever remains in
			// it.
			cellBuf = ByteBuffer.allocateDirect(2048);
		} catch (FileNotFoundException e) {
			// On failure the channel is closed and the temp file deleted before the exception is
			// rethrown.
			Dispose();
			throw e;
		}
	}


	public void writeImageCell(int row, int col, String value, int width,
			int height) throws IOException {
		int idx = addImage(row, col, value, width, height);
		BinaryFormat cell = new BinaryFormat(row, col, width, height, idx);
		cell.writeCell(cellChannel, cellBuf);
	}

	/**
	 * Paths are interned in first-seen order; for example, "a", "b", "a" yield 0, 1, 0.
	 */
	private int addImage(int row, int col, String value, int width, int height) {
		if (uniqueImageDic.containsKey(value)) {
			return uniqueImageDic.get(value);
		}
		// Entries are never removed, so the current size is always the next free index.
		int imageIdx = uniqueImageDic.size();
		uniqueImageDic.put(value, imageIdx);
		uniqueImageList.add(value);
		return imageIdx;
	}

	public void endWrite() throws IOException {
		try {
			StreamHelper.writeBufferCommit(cellChannel, cellBuf);
			closeFileChannel();
		} catch (IOException e) {
			Dispose();
			throw e;
		}
	}

	/**
	 * Each call reopens the file and loads all of it into a buffer sized to the channel; flip
	 * makes reading start at byte 0.
	 */
	public void startReadRows() throws IOException {
		try {
			cellFile = new RandomAccessFile(cellTempFilePath, "rw");
			cellChannel = cellFile.getChannel();
			cellBuf = ByteBuffer.allocateDirect((int) cellChannel.size());
			cellChannel.read(cellBuf);
			cellBuf.flip();
			// 注意，文件通道的read方法返回的是读取
			// 的字节数，可能为零，如果该通道已到达流的末尾，则返回-1 就是-1，读取到文件末尾返回-1
		} catch (IOException e) {
			Dispose();
			throw e;
		}
	}

	/**
	 * Decodes the record at the buffer's current position and advances it, which is how the
	 * iterator tracks progress.
	 */
	public Image getCellImage() throws IOException {
		BinaryFormat cell = new BinaryFormat(cellBuf);
		String value = uniqueImageList.get(cell.imageKey);
		return getCellImage(cell.rowIndex, cell.columnIndex, value, cell.width,
				cell.height);
	}

	private Image getCellImage(int row, int col, String value, int width,
			int height) {
		String reportFolderPath = (value.indexOf("http://") > -1 || value
				.indexOf("https://") > -1) ? "" : XMatrix.PATH_REPORTPATH
				+ File.separatorChar;
		String webDir = reportFolderPath.equals("") ? ""
				: "WEB_IMAGES";
		String path = reportFolderPath.equals("") ? value : reportFolderPath
				+ webDir + File.separatorChar + value;

		String ext = ImageUtility.getExtByPath(path);
		// Each image is anchored to a single-cell area at its row and column.
		return new Image(path, new RangeArea(row, col, row, col), width,
				height, ext);
	}

	/**
	 * Each resource is closed independently, with failures logged, and then nulled, so repeated
	 * calls do nothing.
	 */
	private void closeFileChannel() {
		if (cellChannel != null) {
			try {
				cellChannel.close();
			} catch (IOException ex) {
				LogManager.WriteLog("FileImage.closeFileChannel - cellChannel", ex);
			}
			cellChannel = null;
		}
		if (cellFile != null) {
			try {
				cellFile.close();
			} catch (IOException ex) {
				LogManager.WriteLog("FileImage.closeFileChannel - cellFile", ex);
			}
			cellFile = null;
		}
		if (cellBuf != null) {
			cellBuf.clear();
			cellBuf = null;
		}
	}

	/**
	 * Each record is five ints in the order row, column, width, height, image index; readCell must
	 * read them in the same order writeCell writes them.
	 */
	private class BinaryFormat {
		// rowIndex-4 columnIndex-4 width-4 height-4 imageKey-4
		public int rowIndex;
		public int columnIndex;
		public int width;
		public int height;
		public int imageKey;

		public BinaryFormat(int row, int col, int width, int height, int idx) {
			this.rowIndex = row;
			this.columnIndex = col;
			this.width = width;
			this.height = height;
			this.imageKey = idx;
		}

		public BinaryFormat(ByteBuffer buffer) throws IOException {
			readCell(buffer);
		}

		public void writeCell(FileChannel channel, ByteBuffer buffer)
				throws IOException {
			StreamHelper.writeBuffer(channel, buffer, rowIndex);
			StreamHelper.writeBuffer(channel, buffer, columnIndex);
			StreamHelper.writeBuffer(channel, buffer, width);
			StreamHelper.writeBuffer(channel, buffer, height);
			StreamHelper.writeBuffer(channel, buffer, imageKey);
		}

		public void readCell(ByteBuffer buffer) {
			rowIndex = buffer.getInt();
			columnIndex = buffer.getInt();
			width = buffer.getInt();
			height = buffer.getInt();
			imageKey = buffer.getInt();
		}
	}

	@Override
	public void Dispose() {
		closeFileChannel();
		FileSystemHelper.RemoveFile(cellTempFilePath);
		super.Dispose();
	}

	@Override
	public Iterator<DrawingObject> iterator() throws IOException {
		return new FileImageIterator(this);
	}

	class FileImageIterator implements Iterator<DrawingObject> {
		private FileImage mParent;
		private int channelSize = 0;
		private int position = 0;
		private int imageFileIndex = 1;
		private boolean isAddInsertImage = true;

		/**
		 * Each iterator reloads the file through startReadRows. File indexes continue after the
		 * workbook's existing images; for example, 3 existing images give 4, 5 and so on.
		 */
		public FileImageIterator(FileImage parent) throws IOException {
			mParent = parent;
			mParent.startReadRows();
			channelSize = (int) mParent.cellChannel.size();
			imageFileIndex = mParent.mWorkSheet.getWorkBook().getImages().size() + 1;
			if (!mParent.isAddInsertImage) {
				isAddInsertImage = false;
			}
		}

		@Override
		public boolean hasNext() {
			// Once every byte has been consumed, the channel and buffer are closed. If this pass
			// was registering images, the parent is then marked so later passes skip registration.
			if (position >= this.channelSize) {
				mParent.closeFileChannel();
				if (!this.isAddInsertImage) {
					mParent.isAddInsertImage = true;
				}
				return false;
			}
			return true;
		}

		@Override
		public DrawingObject next() {
			Image image =new Image();
			try {
				image = mParent.getCellImage();
				image.setFileIndex(imageFileIndex++);
				if (!this.isAddInsertImage) {
					mParent.mWorkSheet.AddInsertImage(image);
				}
				// Syncing position with the buffer after each record lets hasNext compare bytes
				// consumed against the file size.
				position = mParent.cellBuf.position();
			} catch (IOException e) {
				LogManager.WriteLog("FileCellRange.FileConditionIterator next() IOException - : " + e.getStackTrace());
			}
			return image;
		}

		@Override
		public void remove() {
		}
	}
}
