/*
 * Serves a line chart for a large query result by reducing the rows to pixel columns and caching
 * both stages on disk. Run parses the view JSON into series, viewport, X axis, zoom and cache
 * settings, then derives two hashes: one names the raw data folder and file, the other names the
 * rendered JSON. Depending on which cache files exist and whether the data file has expired, it
 * fetches the query into a binary data file plus an X-value index file, reduces that pair into
 * JSON, or streams an existing JSON back. parseViewInfo must run before hashing, since both hashes
 * read the fields it fills.
 */
package com.gallarel.services.chart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.BizBase;
import com.gallarel.Data.CancelConnection;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.canvas.report.DataSourceInfo;
import com.gallarel.canvas.report.Document;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Registers itself with CancelManager for each request; the fetch loop and the reduce loop poll
 * CancelManager every 100000 rows and abort with a DataException when a cancel is seen.
 */
public class BigLineChart extends BizBase implements ICancelSupport {
		
	
	private final String CACHE_ROOT_PATH = "[CONTROL_CACHE_DATA]";
	@Override
	public void Run(DataSet response, Packet request) throws DataException, InvalidateParameterException, UserCancelException {
		
		mCreateDate = new Date();
		mCancelKey = request.getCancelKey();
		// Registration happens before any parameter check, keyed by the request's cancel key,
		// which getExecuteKey returns.
		CancelManager.RegistCancelObject(this);
		
		String viewInfo = request.getParam("#VIEW_INFO#");
		String dataSource = request.getParam("#DATA_SOURCE#");
		
		
		if (Utility.IsNullOrEmpty(viewInfo)) throw new InvalidateParameterException("Parameter [#VIEW_INFO#] is null");
		if (Utility.IsNullOrEmpty(dataSource)) throw new InvalidateParameterException("Parameter [#DATA_SOURCE#] is null");
		
		parseViewInfo(viewInfo);
		
		DataSourceInfo sqlInfo = Document.getDataSourceSQL(request, dataSource);
		if (sqlInfo == null) throw new DataException("Data Source["+dataSource+"] not exists");
		String sql = sqlInfo.getSQL();
		String dbms = sqlInfo.getConnectionCode();
		if (Utility.IsNullOrEmpty(sql)) throw new DataException("SQL is empty ["+dataSource+"]");
		if (Utility.IsNullOrEmpty(dbms)) throw new DataException("Connection code is empty ["+dataSource+"]");
		
		String CACHE_ROOT = XMatrix.PATH_REPORTPATH+File.separator+CACHE_ROOT_PATH+File.separator+"BigLineChart";
		String HASH_ROOT;
		String hashKey;
		String dataFilePath;
		String jsonFilePath;
		
		// The data-file hash covers the connection, the SQL, the X axis and the series fields only, so view,
		// zoom and series-name changes reuse the same raw data.
		StringBuffer sbTextForHash = new StringBuffer();
		sbTextForHash.append(Utility.getHashSQLValue(dbms, sql));
		sbTextForHash.append("|");
		sbTextForHash.append(mXAxis.Field);
		sbTextForHash.append("|");
		// Series fields are appended in list order, the same order in which each row's Y values
		// are written to the data file, so reordering series yields a different data file rather
		// than a misread one.
		for (Series s : mSeriesList) {
			sbTextForHash.append(s.Field);
			sbTextForHash.append("|");
		}
		
		hashKey = Utility.getCommandHash(sbTextForHash.toString());
		HASH_ROOT = CACHE_ROOT+File.separator+hashKey;
		dataFilePath = HASH_ROOT + File.separator+hashKey+".DATA";
		
		// The buffer is reused for the second key. The JSON file sits inside the data hash folder,
		// so removing that folder also drops every JSON built from its data.
		sbTextForHash.delete(0, sbTextForHash.length());
		for (Series s : mSeriesList) {
			sbTextForHash.append(s.getHashCommand());
			sbTextForHash.append("|");
		}
		sbTextForHash.append(mViewPort.getHashCommand());
		sbTextForHash.append("|");
		sbTextForHash.append(mZoomArea.getHashCommand());
		sbTextForHash.append("|");
		hashKey = Utility.getCommandHash(sbTextForHash.toString());
		jsonFilePath = HASH_ROOT+File.separator+hashKey+".JSON";
		
		File f = new File(dataFilePath);
		if (f.exists() && f.isFile()) {
			
			Date fileDate = new Date(f.lastModified());
			// When CacheInfo judges the data file's modification time expired, the whole hash
			// folder is removed, so the check below finds no data file and the query is run again.
			if (mCacheInfo.IsExpired(fileDate)) {
				FileSystemHelper.RemoveFolder(HASH_ROOT, "BigScatterChart(Remove Cache, Expired)");
			}
		}

		// A fresh File is built so the existence test reflects a removal made just above.
		f = new File(dataFilePath);
		if (f.exists() && f.isFile()) {
			f = new File(jsonFilePath);
			if (f.exists() && f.isFile()) {
				//3 실제 데이타도 존재, Json 결과도 존재, 해당 Json을 그대로 전송
				makeResultTable(response, f.getAbsolutePath());
			}
			else {
				//2. RAW Data는 존재하지만, RAW Data를 이용해서 조건에 맞게 데이타를 변환한 Json 데이타가 존재하지 않는 경우
				calculate(request, dataFilePath, jsonFilePath);
				makeResultTable(response, jsonFilePath);
			}
		}
		else {
			//1. 실제 데이타 읽기
			executeReportDataSource(request, dbms, sql,dataFilePath);
			// The data file must exist before calculate, which reads both it and its index file at
			// the data path plus "X".
			calculate(request, dataFilePath, jsonFilePath);
			makeResultTable(response, jsonFilePath);
		}
	}

	@Override
	public boolean HasError()
	{
		return false ;
	}
	@Override
	public String getErrorMessage()
	{
		return null ;
	}
	

	
	private boolean mIsCanceled = false;
	private String mCancelKey;
	private Date mCreateDate;

	private Vector<Series> mSeriesList;
	private ViewPort mViewPort;
	private ZoomArea mZoomArea;
	private CacheInfo mCacheInfo;
	private Axis mXAxis;
	
	@Override
	public void Cancel() {
		mIsCanceled = true;
	}

	

	@Override
	public String getExecuteKey() {
		return mCancelKey;
	}

	@Override
	public Date getCreateDate() {
		return mCreateDate;
	}

	@Override
	public boolean IsExpired() {
		try{
			// SESSION_TIME is compared in seconds: with 600, an age of 601000 ms gives 601 > 600
			// and returns true. A value of zero or below disables expiry.
			long diff = new Date().getTime() - mCreateDate.getTime();
			if (XMatrix.SESSION_TIME <= 0)
				return false;

			if ((diff/1000) > XMatrix.SESSION_TIME) 
			{
				LogManager.WriteLog("BigLineChart.IsExpired("+XMatrix.SESSION_TIME+")");
				return true;
			}			
			return false;
		}
		catch (Exception ex)
		{  
			LogManager.WriteLog("BigLineChart.IsExpired(Exception)",ex);
			// Any failure, such as mCreateDate still null because Run has not started, counts as
			// expired.
			return true; 
		}
	}

	/**
	 * [ROOT] 
	 *  |- [CACHE_HASH]
	 *  |--- [DATA_HASH].DATA
	 *  |--- [DATA_HASH].DATAX
	 *  |--- [JSON_HASH].JSON
	 */
	
	
	private void makeResultTable( DataSet response, String filePath ) throws DataException {
		
		response.WriteJsonResponse(new File(filePath));
		LogManager.WriteLog("BigScatterChart.RESULT.JSON Write END(Job Completed)");
	}
	
	/**
	 * Series, ViewPort, XAxis and Zoom are required, and a missing one raises a DataException;
	 * Cache is optional and falls back to a default CacheInfo. Null entries in the Series array
	 * are skipped rather than rejected.
	 */
	private void parseViewInfo(String json) throws DataException {
		JsonArray jsonArray = null;
		JsonElement jEle;
		JsonObject root = new JsonParser().parse(json).getAsJsonObject();
		if (root.has("Series")) {
			jsonArray = root.getAsJsonArray("Series");
			mSeriesList = new Vector<Series>();
			
			for (JsonElement je : jsonArray) {
				jEle = je;
				if (jEle == null) continue;
				if (jEle.isJsonNull()) continue;
				Series nSer = new Series(jEle);
				mSeriesList.add(nSer);
			}
			
		}
		else {
			throw new DataException("Json Parse Fail Node[Series] not found");
		}
		
		if (root.has("ViewPort")) {
			mViewPort = new ViewPort(root.get("ViewPort"));
		}
		else {
			throw new DataException("Json Parse Fail Node[ViewPort] not found");
		}
		
		if (root.has("XAxis")) {
			mXAxis = new Axis(root.get("XAxis"));
		}
		else {
			throw new DataException("Json Parse Fail Node[XAxis] not found");
		}
		
		if (root.has("Zoom")) {
			mZoomArea = new ZoomArea(root.get("Zoom"));
		}
		else {
			throw new DataException("Json Parse Fail Node[Zoom] not found");
		}
		
		if (root.has("Cache")) {
			mCacheInfo = new CacheInfo(root.get("Cache"));
		}
		else {
			mCacheInfo = new CacheInfo();
		}
	}
		
	/**
	 * Writes two files under temporary names. The data file holds an int row count and a double
	 * min and max Y header, then one double per series per row in series order. The index file
	 * holds one X string per row. Both are renamed to filePath and filePath plus "X" once fetching
	 * ends.
	 */
	private void executeReportDataSource(Packet request, String dbmsCode, String sql,String filePath) throws DataException {
		
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		FileChannel channel = null;
		ByteBuffer 	byteBuffer = null;
		RandomAccessFile file = null;
		
		FileChannel channelIdx = null;
		ByteBuffer 	byteBufferIdx = null;
		RandomAccessFile fileIdx = null;
		try {
			String temp_cache_FilePath = filePath+Utility.getUniqueKey("");
			String temp_index_FilePath = filePath+Utility.getUniqueKey("");
			LogManager.WriteLog("BigLineChart.executeReportDataSource(SQL EXECUTE START)",filePath);

			conn = new DataBaseConnection(dbmsCode, request.UserCode);
			if(conn != null)
				CancelManager.RegistCancelObject(new CancelConnection(conn.getConnection() , request.getCancelKey()));
				
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// A positive #PATCH_SIZE# sets the JDBC fetch size; zero or below leaves the driver's
			// default.
			int fetchSize = Utility.ToInteger(request.getParam("#PATCH_SIZE#"), 0);
			if (fetchSize > 0)
				rs.setFetchSize(fetchSize);
			
			LogManager.WriteLog("BigLineChart.executeReportDataSource(SQL EXECUTE END)",filePath);
			
			//임시파일에 취합 결과 작성
			FileSystemHelper.CreateFolder(temp_cache_FilePath, true);
			FileSystemHelper.RemoveFile(temp_cache_FilePath);
			FileSystemHelper.RemoveFile(temp_index_FilePath);

			file = new RandomAccessFile(temp_cache_FilePath, "rw");
			channel = file.getChannel();
			byteBuffer = ByteBuffer.allocateDirect(2048);
			
			fileIdx = new RandomAccessFile(temp_index_FilePath, "rw");
			channelIdx = fileIdx.getChannel();
			byteBufferIdx = ByteBuffer.allocateDirect(2048);
		
			LogManager.WriteLog("BigScatterChart.executeReportDataSource(FETCH ROW START)",filePath);
			
			// Placeholders reserve the header space; the real values are written over them after
			// all rows are fetched, when the count and Y range are known.
			StreamHelper.writeBuffer(channel, byteBuffer, 0); //결과 데이타건수 헤더
			StreamHelper.writeBuffer(channel, byteBuffer, 0d); //좌표간 최소값 Y
			StreamHelper.writeBuffer(channel, byteBuffer, 0d); //좌표간 최대값 Y
			
			int recordCnt = 0;
			// With zero rows these extremes stay as they are and are written into the header
			// unchanged.
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			
			DataTable table = new DataTable("",rs);
			table.setConnectionCode(dbmsCode);
			// The X column's type and index are resolved once by field name, then reused for every
			// row.
			int columnType = table.getColumn(mXAxis.Field).ColumnType;
			int columnIdx= table.getColumn(mXAxis.Field).ColumnIndex;
			
			while (rs.next()) {
				Object xValue = DataTable.getRecordValue(rs, columnType, columnIdx, table.getDateFormat(),table.getDateTimeStampFormat(), table.IsAsciiCharSet, table.ConnectionInfo);

				StreamHelper.writeBuffer(channelIdx, byteBufferIdx, Utility.ToString(xValue, ""));

				for( Series ser : mSeriesList) {
					// JDBC getDouble returns 0 for SQL NULL, so a null Y is stored as 0 and takes
					// part in the min and max.
					double y = rs.getDouble(ser.Field);
					StreamHelper.writeBuffer(channel, byteBuffer, y);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
				
				recordCnt++;
				if ((recordCnt % 100000) == 0 ) {
					LogManager.WriteLog("BigLineChart.Read RecordSet : "+recordCnt);
					if (CancelManager.CheckCanceled(this)) {
						Cancel();
						throw new DataException("canceled...");
					}
				}
			}
			
			rs.close();rs = null;
			stmt.close();
			conn.Close();conn=null;
			
			// Buffered rows are committed to both channels before the data channel is moved back
			// to the start to overwrite the header.
			StreamHelper.writeBufferCommit(channelIdx, byteBufferIdx);
			StreamHelper.writeBufferCommit(channel, byteBuffer);
			
			channel.position(0);
			StreamHelper.writeBuffer(channel, byteBuffer, recordCnt); //결과 데이타건수 헤더
			StreamHelper.writeBuffer(channel, byteBuffer, minY); //좌표간 최소값 Y
			StreamHelper.writeBuffer(channel, byteBuffer, maxY); //좌표간 최대값 Y
			StreamHelper.writeBufferCommit(channel, byteBuffer);
			
			LogManager.WriteLog("BigLineChart.executeReportDataSource(FETCH ROW END)",filePath);
			
			if (channel != null) {
				channel.close();
				channel = null;
			}
			if (file != null) {
				file.close();
			}
			
			byteBuffer = null;
			
			if (channelIdx != null) {
				channelIdx.close();
				channelIdx = null;
			}
			
			if (fileIdx != null) {
				fileIdx.close();
			}
			byteBufferIdx = null;
			
			
			
			// Deletes the other files in the hash folder, including stale .JSON results that were
			// built from older data, but keeps every data, index and temporary file of this hash.
			File f = new File(temp_cache_FilePath);
			File f2 = new File(temp_index_FilePath);
			File folder = f.getParentFile();
			File[] files = folder.listFiles();
			
			for (int i = files.length -1;i >= 0; i--) {
				if (files[i].getName().equals(f.getName())) continue;
				if (files[i].getName().equals(f2.getName())) continue;
				if (files[i].getName().startsWith(new File(filePath).getName())) continue;
				files[i].delete();
			}
			
			
			// The data path only appears through this rename, after both files are fully written
			// and closed.
			new File(temp_cache_FilePath).renameTo(new File(filePath));
			new File(temp_index_FilePath).renameTo(new File(filePath+"X"));
		}
		catch(SQLException e) {
			if (stmt != null) try {stmt.close();} catch (Exception e1) {};
			if (rs != null) try {rs.close();} catch (Exception e1) {};
			if (conn != null) conn.Close();
			
			throw new DataException(e.getMessage(),e);
		}
		catch(IOException e) {
			if (stmt != null) try {stmt.close();} catch (Exception e1) {};
			if (rs != null) try {rs.close();} catch (Exception e1) {};
			if (conn != null) conn.Close();
			
			throw new DataException(e.getMessage(),e);
		}
		catch(DataException e) {
			if (stmt != null) try {stmt.close();} catch (Exception e1) {};
			if (rs != null) try {rs.close();} catch (Exception e1) {};
			if (conn != null) conn.Close();
			
			throw e;
		}
		finally {
			if (stmt != null) try {stmt.close();} catch (Exception e) {};
			if (rs != null) try {rs.close();} catch (Exception e) {};
			if (conn != null) conn.Close();
			if (channel != null) try {channel.close();} catch (Exception e1) {};channel = null;
			if (file != null) try {file.close();} catch (Exception e1) {};file = null;
			
			if (channelIdx != null) try {channelIdx.close();} catch (Exception e1) {};channelIdx = null;
			if (fileIdx != null) try {fileIdx.close();} catch (Exception e1) {};fileIdx = null;
			byteBuffer = null;
			byteBufferIdx = null;
		}
	}
	/**
	 * Reduces the cached rows to one min/max bucket per pixel column of the viewport, per series,
	 * and writes the result as JSON to outPath. Both files are read whole into heap buffers whose
	 * size is cast to int.
	 */
	private void calculate(Packet request, String dataFilePath, String outPath) throws DataException {
		FileChannel channel = null;
		ByteBuffer 	buffer = null;
		FileInputStream file = null;
		
		FileChannel channelIdx = null;
		ByteBuffer 	bufferIdx = null;
		FileInputStream fileIdx = null;
		
		
		
		try {
			LogManager.WriteLog("BigLineChart.ReadCacheData(START)",dataFilePath);
			file = new FileInputStream(dataFilePath);

			channel =file.getChannel();
			buffer = ByteBuffer.allocate((int)channel.size());
		    channel.read(buffer);
		    
		    // Reading advanced the position to the end, so it is reset before the header and rows
		    // are decoded.
		    buffer.position(0);
		    
		    fileIdx = new FileInputStream(dataFilePath+"X");
			channelIdx = fileIdx.getChannel();
			bufferIdx = ByteBuffer.allocate((int)channelIdx.size());
		    channelIdx.read(bufferIdx);
		    
		    bufferIdx.position(0);
		    
		    
		    int recordCount = buffer.getInt();
		    double minY = buffer.getDouble();
		    double maxY = buffer.getDouble();
		    double Y = 0d;
		    
		    LinkedList<String> xValues = new LinkedList<String>();
		    
		    
		    
		    LogManager.WriteLog("BigLineChart.Calculate(START)  Min="+minY+", Max="+maxY+", ItemCount="+recordCount);
		    
		    double valueDiffY = maxY - minY;
		    // Y value units per pixel: minY 0, maxY 100 and Height 200 give 0.5.
		    double viewRateY = valueDiffY / mViewPort.Height;
		    double viewRateX = mViewPort.Width;
		    
		    if (recordCount > 1) //1개일때는 무조건 0빵 
		    	viewRateX = (recordCount-1) / (double)mViewPort.Width;
		    int posX ;
		    int posY ;
		    int idx = -1;
		    int dispCnt = 0;
		    int beforePosX = -1;
		    
		    boolean zoom = !mZoomArea.IsEmpty();

		    String xValue;
		    if (zoom) {
		    	// Zoom bounds are row indexes, compared against idx. With X1 100, X2 300 and Width
		    	// 100, viewRateX is 2. dispCnt starts at zero on row X1, so the zoomed range
		    	// begins at column 0.
		    	viewRateX = (mZoomArea.X2-mZoomArea.X1) / (double)mViewPort.Width;
		    }
		    while (recordCount > 0) {
			    recordCount--;
			    idx++;
			    
			    
			    // The index string is read for every row, including rows skipped by zoom, so the
			    // index buffer stays in step with the row count.
			    xValue = StreamHelper.ReadString(bufferIdx);
			    if (zoom) {
			    	if (mZoomArea.X2 < idx) break;
			    	if (mZoomArea.X1 > idx) {
			    		// A skipped row's Y values are still consumed, one double per series, to
			    		// keep the data buffer aligned with the next row.
			    		for( Series ser : mSeriesList) {
							Y = buffer.getDouble();
						}
			    		continue;
			    	}
			    }
			
			    if (dispCnt == 0) {
			    	posX = 0;
			    }
			    else {
			    	// Continuing the 2 rows per pixel example, dispCnt 3 gives round(1.5) = 2, so
			    	// rows 3 and 4 share column 2.
			    	posX = Math.max(0, (int)Math.round(dispCnt / viewRateX));
			    }
				
				for( Series ser : mSeriesList) {
					Y = buffer.getDouble();
					// Screen Y grows downward: with the 0.5 rate above, Y 25 maps to 200 - 50 =
					// 150, and maxY maps to 0.
					posY = mViewPort.Height - (int)Math.round((Y - minY)/viewRateY);
					ser.ReadPoint(new Point(posX, posY, idx, Y,xValue));
				
				}
				
				// beforePosX starts at -1, so the first row always adds a label; after that, one X
				// label is kept per new pixel column.
				if (beforePosX != posX) {
					xValues.add(xValue);
				}
				
				beforePosX = posX;
				dispCnt++;
				
				// idx starts at 0, so the first poll happens on the very first row.
				if ((idx % 100000) == 0 ) {
					LogManager.WriteLog("BigLineChart.Read Cache : "+idx);
					if (CancelManager.CheckCanceled(this)) {
						Cancel();
						throw new DataException("canceled...");
					}
				}
			}
			
			if (buffer != null) { buffer.clear(); buffer = null;}
			if (channel != null) { channel.close(); channel = null;}
			if (file != null) { file.close(); file = null;}
			
			if (bufferIdx != null) { bufferIdx.clear(); bufferIdx = null;}
			if (channelIdx != null) { channelIdx.close(); channelIdx = null;}
			if (fileIdx != null) { fileIdx.close(); fileIdx = null;}
			
			LogManager.WriteLog("BigScatterChart.WriteSliceFile(START) ");
			StringBuffer sbJson = new StringBuffer();
			sbJson.append("{\n");
			// Output shape: VIEW with the Y range, XValues with one label per column, and SERIES
			// with one object per series in list order.
			sbJson.append("\n\t\"VIEW\": {\"YMin\" : " + Utility.getNumberToString(minY) + ", \"YMax\":"+Utility.getNumberToString(maxY)+"}");
			sbJson.append("\n\t , \"XValues\": [");
			boolean first = true;
			
			Iterator<String> xList = xValues.iterator();
			while(xList.hasNext()) {
				if (!first) {
					sbJson.append(",");
				}
				else {
					first = false;
				}
				sbJson.append("\""+DataSet.toJS(xList.next())+"\"");
			}
			sbJson.append("]");
			
			
			sbJson.append("\n\t , \"SERIES\":[");
			first = true;
			for( Series ser : mSeriesList) {
				sbJson.append("\n\t\t");
				
				if (first) {
					sbJson.append(ser.getSliceJson(mXAxis));
					first = false;
				}
				else {
					sbJson.append(","+ser.getSliceJson(mXAxis));
				}
			}
			sbJson.append("\n\t]");
			
			sbJson.append("\n}");
			
			TextFileHelper.WriteTextFile(outPath, sbJson.toString());
			
			LogManager.WriteLog("BigScatterChart.WriteSliceFile(END) ");
			
			
		}
		catch (Exception ex) {
			LogManager.WriteLog("BigScatterChart.ReadCacheData",ex);
			throw new DataException(ex.getMessage(),ex);
		}
		finally {
			if (channel != null) { try {channel.close();}catch(Exception e) {}; channel = null;}
			if (file != null) { try {file.close();}catch(Exception e) {}; file = null;}
			if (buffer != null) { buffer.clear(); buffer = null;}
			
			if (channelIdx != null) { try {channelIdx.close();}catch(Exception e) {}; channelIdx = null;}
			if (fileIdx != null) { try {fileIdx.close();}catch(Exception e) {}; fileIdx = null;}
			if (bufferIdx != null) { bufferIdx.clear(); bufferIdx = null;}
		}
	}
	
	/**
	 * Holds one series' settings and its reduced points. The TreeMap keys points by pixel column,
	 * so the slice JSON comes out in ascending column order.
	 */
	private class Series {
	
		public String Name;
		public String Field;
		public int Size;
		
		private TreeMap<Integer,PointEx> PointList;
		
		public Series(JsonElement ele) throws DataException {
			if (ele == null) throw new DataException("[Series]Json Element Is Null");
			if (ele.isJsonNull()) throw new DataException("[Series]Json Element Is Null");
			
			JsonObject jObject = ele.getAsJsonObject();
			
			Name = Utility.JsonToString(jObject.get("Name"), "");
			Field = Utility.JsonToString(jObject.get("Field"), "");
			Size = Utility.JsonToInteger(jObject.get("Size"), 1);
			PointList = new TreeMap<Integer, PointEx>();
		}

		/**
		 * Points landing in an already used column are merged into that column's bucket instead of
		 * adding a new entry.
		 */
		public void ReadPoint(Point pt) {
			if (PointList.containsKey(pt.PositionX)) {
				PointEx ptEx = PointList.get(pt.PositionX);
				ptEx.Update(pt);
			}
			else {
				PointEx ptEx = new PointEx(pt);
				
				PointList.put(pt.PositionX, ptEx);
			}
		}
		
		public String getSliceJson(Axis xAxis) {
			StringBuffer sbText = new StringBuffer();
			sbText.append("{\"Name\":\""+Name+"\", \"Data\":[");
			Iterator<Integer> ptList = PointList.keySet().iterator();
			
			PointEx px;
			Integer idx;
			boolean first = true;
			while(ptList.hasNext()) {
				idx =  ptList.next();
				px = PointList.get(idx);
				if (first) {
					// X1 is the pixel column, Y1 and Y2 are the raw min and max Y of the bucket,
					// and X2 is the X field of the last point merged into it.
					sbText.append("{\"X1\":"+Utility.getNumberToString(px.Point.PositionX)+",\"Y1\":"+Utility.getNumberToString(px.Min)+",\"Y2\":"+Utility.getNumberToString(px.Max)+",\"X2\":"+Utility.getNumberToString(px.Point.X)+"}");
					first = false;
				}
				else {
					sbText.append(",{\"X1\":"+Utility.getNumberToString(px.Point.PositionX)+",\"Y1\":"+Utility.getNumberToString(px.Min)+",\"Y2\":"+Utility.getNumberToString(px.Max)+",\"X2\":"+Utility.getNumberToString(px.Point.X)+"}");
				}
			}
			
			sbText.append("]}");
			return sbText.toString();
		}

		/**
		 * Name, field and size all feed the JSON hash, so changing any of them renders a new JSON
		 * from the same data file.
		 */
		public String getHashCommand() {
			return Name+"|"+Field+"|"+Size+"|";
		}
	}

	private class Axis {
		
		public String Field;
		
		public Axis(JsonElement ele) throws DataException {
			if (ele == null) throw new DataException("[Axis]Json Element Is Null");
			if (ele.isJsonNull()) throw new DataException("[Axis]Json Element Is Null");
			
			JsonObject jObject = ele.getAsJsonObject();
			
			Field = Utility.JsonToString(jObject.get("Field"), "");

		} 
	}
	
	/**
	 * Tracks the lowest and highest raw Y among the points merged into one column, and keeps the
	 * most recent point.
	 */
	private class PointEx {
		public double Min;
		public double Max;
		public Point Point;
		
		public PointEx(Point p) {
			Point = p;
			Min = p.Y;
			Max = p.Y;
		}
		
		public void Update(Point p) {
			Min = Math.min(Min, p.Y);
			Max = Math.max(Max, p.Y);
			Point = p;
		}
		
	}

	
	
	
}
