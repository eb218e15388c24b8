/*
 * Serves a scatter chart over a possibly very large query result by keeping at most one point per
 * pixel cell. Run parses the view JSON into series, viewport, zoom and cache settings, then builds
 * two cache files in one hash folder: a binary data file of every fetched x/y pair, keyed by the
 * SQL and field names, and a JSON file of thinned points, keyed by series, viewport and zoom.
 * executeReportDataSource fills the data file from the database, calculate maps its values to
 * pixel cells and writes the JSON, and makeResultTable sends that JSON as the response. The long
 * loops poll CancelManager with this object, which Run registers first.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

public class BigScatterChart extends BizBase implements ICancelSupport  {
	/**
	 * Literal folder name, brackets included, joined under XMatrix.PATH_REPORTPATH to form the
	 * cache root.
	 */
	private final String CACHE_ROOT_PATH = "[CONTROL_CACHE_DATA]";

	/**
	 * Filled by parseViewInfo in JSON order, skipping null entries; that order fixes the pair
	 * order in the data file and which series wins a shared pixel cell.
	 */
	private ArrayList<Series> mSeriesList;
	private ViewPort mViewPort;
	private ZoomArea mZoomArea;
	/**
	 * Holds ExpireMinutes -1 when the view JSON has no Cache node, so the data file is then kept
	 * regardless of age.
	 */
	private CacheInfo mCacheInfo;
	private String mCancelKey;
	private Date mCreateDate;

	private boolean mIsCanceled = false;

	public BigScatterChart() {

	}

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

	/**
	 * Expired once older than the session time (never by time when it is 0 or less); CancelManager
	 * still times it out after an hour or more.
	 */
	@Override
	public boolean IsExpired() {
		try {
			// Before Run sets mCreateDate it is null, so getTime throws here and the catch below
			// reports the object as expired.
			long diff = (new Date()).getTime() - mCreateDate.getTime();
			if (XMatrix.SESSION_TIME > 0) {
				// diff is in milliseconds and integer-divided to seconds; with SESSION_TIME 600, a
				// diff of 600 999 ms gives 600, which is not greater, so expiry starts at 601 000
				// ms.
				if ((diff / 1000) > XMatrix.SESSION_TIME) {
					LogManager.WriteLog("BigScatterChart.IsExpired(" + XMatrix.SESSION_TIME + ")");
					return true;
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("BigScatterChart.IsExpired(Exception)", ex);
			return true;
		}
		return false;
	}

	@Override
	public void Run(DataSet response, Packet request) throws DataException, InvalidateParameterException,
			UserCancelException {
		// Set before RegistCancelObject so getCreateDate and getExecuteKey already return values
		// when this object is registered.
		mCreateDate = new Date();
		mCancelKey = request.getCancelKey();

		CancelManager.RegistCancelObject(this);

		String viewInfo = request.getParam("#VIEW_INFO#");
		String dataSource = request.getParam("#DATA_SOURCE#");

		if (Utility.IsNullOrEmpty(viewInfo))
			throw new InvalidateParameterException("Parameter [#VIEW_INFO#] is null");

		if (Utility.IsNullOrEmpty(dataSource))
			throw new InvalidateParameterException("Parameter [#DATA_SOURCE#] is null");

		// Must run before the hash keys are built, because they read mSeriesList, mViewPort and
		// mZoomArea.
		parseViewInfo(viewInfo);
		DataSourceInfo sqlInfo = Document.getDataSourceSQL(request, dataSource);

		if (sqlInfo == null)
			throw new DataException("Data Source[" + dataSource + "] not exists");

		String sql = sqlInfo.getSQL();
		String dbms = sqlInfo.getConnectionCode();

		if (Utility.IsNullOrEmpty(sql))
			throw new DataException("SQL is empty [" + dataSource + "]");
		if (Utility.IsNullOrEmpty(dbms))
			throw new DataException("Connection code is empty [" + dataSource + "]");

		String CACHE_ROOT = XMatrix.PATH_REPORTPATH + File.separator + CACHE_ROOT_PATH + File.separator
				+ "BigScatterChart";

		String hashKey;
		String dataFilePath;
		String jsonFilePath;

		StringBuffer sbTextForHash = new StringBuffer();

		// The data key covers the connection code and SQL plus each series' X and Y fields, so
		// series that differ only in Name or Size share one data file.
		sbTextForHash.append(Utility.getHashSQLValue(dbms, sql));
		sbTextForHash.append("|");

		for (Series s : mSeriesList) {
			sbTextForHash.append(s.XField);
			sbTextForHash.append("|");
			sbTextForHash.append(s.YField);
			sbTextForHash.append("|");
		}

		hashKey = Utility.getCommandHash(sbTextForHash.toString());

		// Data File Path
		String HASH_ROOT = CACHE_ROOT + File.separator + hashKey;
		// Both cache files live in the folder named after the data hash, as root/H/H.DATA and
		// root/H/J.JSON, so removing that folder drops the data together with every JSON view
		// built from it.
		dataFilePath = HASH_ROOT + File.separator + hashKey + ".DATA";

		// JSON File Path
		sbTextForHash.delete(0, sbTextForHash.length());
		// The JSON key covers series Name, X, Y and Size plus viewport size and zoom bounds; the
		// SQL is not in it, but the file sits inside the data hash folder, which ties it to the
		// query.
		for (Series s : mSeriesList) {
			sbTextForHash.append(s.getHashCommand());
			sbTextForHash.append("|");
		}

		sbTextForHash.append(mViewPort.getHashCommand());
		sbTextForHash.append("|");
		sbTextForHash.append(mZoomArea.getHashCommand());
		sbTextForHash.append("|");

		hashKey = Utility.getCommandHash(sbTextForHash.toString());
		jsonFilePath = HASH_ROOT + File.separator + hashKey + ".JSON";

		File f = new File(dataFilePath);

		// =======================================================================
		// Check Data Cache Expire
		if (f.exists() && f.isFile()) {
			Date fileDate = new Date(f.lastModified());
			// An expired data file removes the whole hash folder, so the checks below find nothing
			// and the query runs again; with ExpireMinutes 0 this happens on every request that
			// finds a data file.
			if (mCacheInfo.IsExpired(fileDate)) {
				FileSystemHelper.RemoveFolder(HASH_ROOT, "BigScatterChart(Remove Cache, Expired)");
			}
		}
		// =======================================================================
		// Read Data Cache from FS
		f = new File(dataFilePath);
		// Data and JSON both cached: send the JSON; data cached only: compute the JSON for this
		// view; no data: query, compute, then send.
		if (f.exists() && f.isFile()) {
			f = new File(jsonFilePath);
			if (f.exists() && f.isFile()) {
				makeResultTable(response, f.getAbsolutePath());
			} else {
				calculate(request,dataFilePath, jsonFilePath);
				makeResultTable(response, jsonFilePath);
			}
		} else {
			executeReportDataSource(request, dbms, sql, dataFilePath);
			calculate(request,dataFilePath, jsonFilePath);
			makeResultTable(response, jsonFilePath);
		}
	}

	@Override
	public boolean HasError() {
		return false;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	/**
	 * filePath is either a cached JSON file or the one calculate has just written.
	 */
	private void makeResultTable(DataSet response, String filePath) throws DataException {
		response.WriteJsonResponse(new File(filePath));
		LogManager.WriteLog("BigScatterChart.RESULT.JSON Write END(Job Completed)");
	}

	/**
	 * Series, ViewPort and Zoom are required and raise DataException when absent, while Cache is
	 * optional.
	 */
	private void parseViewInfo(String json) throws DataException {
		JsonArray jsonArray = null;

		JsonParser jParser = new JsonParser();
		JsonObject root = jParser.parse(json).getAsJsonObject();

		if (!root.has("Series"))
			throw new DataException("Json Parse Fail Node[Series] not found");

		jsonArray = root.getAsJsonArray("Series");

		mSeriesList = new ArrayList<Series>();

		for (JsonElement jEle : jsonArray) {
			if ((jEle == null) || (jEle.isJsonNull()))
				continue;

			mSeriesList.add(new Series(jEle));
		}

		if (!root.has("ViewPort"))
			throw new DataException("Json Parse Fail Node[ViewPort] not found");

		mViewPort = new ViewPort(root.get("ViewPort"));

		if (!root.has("Zoom"))
			throw new DataException("Json Parse Fail Node[Zoom] not found");

		mZoomArea = new ZoomArea(root.get("Zoom"));

		if (root.has("Cache")) {
			mCacheInfo = new CacheInfo(root.get("Cache"));
		} else {
			mCacheInfo = new CacheInfo();
		}

	}

	/**
	 * Streams the query result into a temporary file beside filePath and renames it to filePath
	 * only after the header is rewritten and the handles are closed, so the cache name appears
	 * only with complete contents.
	 */
	private void executeReportDataSource(Packet request, String dbmsCode, String sql, String filePath)
			throws DataException {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;
		RandomAccessFile file = null;

		try {
			// The unique suffix keeps concurrent fetches of the same query apart; their temp names
			// still begin with the data file name, which the cleanup below relies on.
			String temp_cache_FilePath = filePath + Utility.getUniqueKey("");
			LogManager.WriteLog("BigScatterChart.executeReportDataSource(SQL EXECUTE START)", filePath);
			conn = new DataBaseConnection(dbmsCode, request.UserCode);

			// 쿼리 취소 시
			if (conn != null) {
				// Registers the JDBC connection with CancelManager under the request's cancel key,
				// alongside this object registered in Run.
				CancelManager.RegistCancelObject(new CancelConnection(conn.getConnection(), request.getCancelKey()));
			}

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();

			// #PATCH_SIZE# sets the JDBC fetch size; a result of 0 or less leaves the driver
			// default.
			int fetchSize = Utility.ToInteger(request.getParam("#PATCH_SIZE#"), 0);

			if (fetchSize > 0) {
				rs.setFetchSize(fetchSize);
			}

			LogManager.WriteLog("BigScatterChart.executeReportDataSource(SQL EXECUTE END)", filePath);

			FileSystemHelper.CreateFolder(temp_cache_FilePath, true);
			FileSystemHelper.RemoveFile(temp_cache_FilePath);

			file = new RandomAccessFile(temp_cache_FilePath, "rw");
			channel = file.getChannel();
			byteBuffer = ByteBuffer.allocateDirect(2048);

			// Counts rows, not points: each row adds one x/y pair per series.
			int recordCnt = 0;

			// Start at the opposite extremes so the first value read replaces both bounds.
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;

			LogManager.WriteLog("BigScatterChart.executeReportDataSource(FETCH ROW START)", filePath);

			// Placeholder header of one int and four doubles, the layout calculate reads back; the
			// real count and bounds are known only after the last row, when the channel returns to
			// position 0 and overwrites it.
			StreamHelper.writeBuffer(channel, byteBuffer, 0);
			StreamHelper.writeBuffer(channel, byteBuffer, 0.00);
			StreamHelper.writeBuffer(channel, byteBuffer, 0.00);
			StreamHelper.writeBuffer(channel, byteBuffer, 0.00);
			StreamHelper.writeBuffer(channel, byteBuffer, 0.00);

			while (rs.next()) {

				double x;
				double y;

				// Pairs go out per row in mSeriesList order and calculate reads them in the same
				// order; the data hash includes every X and Y field, so a cached file always
				// matches the list. JDBC getDouble returns 0 for SQL NULL, so such values also
				// move the bounds, which are shared by all series.
				for (Series ser : mSeriesList) {
					x = rs.getDouble(ser.XField);
					StreamHelper.writeBuffer(channel, byteBuffer, x);

					y = rs.getDouble(ser.YField);
					StreamHelper.writeBuffer(channel, byteBuffer, y);

					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}

				recordCnt++;

				// Cancellation is polled every 100 000 rows; the DataException lands in the catch
				// below, which closes the JDBC objects and rethrows, leaving the temp file
				// unrenamed.
				if (recordCnt % 100000 == 0) {
					LogManager.WriteLog("BigScatterChart.Read RecordSet : " + recordCnt);

					if (CancelManager.CheckCanceled(this)) {
						this.Cancel();
						throw new DataException("canceled...");
					}
				}
			}

			rs.close();
			rs = null;
			stmt.close();
			conn.Close();
			conn = null;

			StreamHelper.writeBufferCommit(channel, byteBuffer);

			channel.position(0);
			// Overwrites the placeholder with the row count and the combined bounds; rows with x
			// values 3 and 7 give minX 3 and maxX 7.
			StreamHelper.writeBuffer(channel, byteBuffer, recordCnt);
			StreamHelper.writeBuffer(channel, byteBuffer, minX);
			StreamHelper.writeBuffer(channel, byteBuffer, maxX);
			StreamHelper.writeBuffer(channel, byteBuffer, minY);
			StreamHelper.writeBuffer(channel, byteBuffer, maxY);

			StreamHelper.writeBufferCommit(channel, byteBuffer);

			LogManager.WriteLog("BigScatterChart.executeReportDataSource(FETCH ROW END)", filePath);

			if (channel != null) {
				channel.close();
				channel = null;
			}

			if (file != null) {
				file.close();
			}

			byteBuffer = null;

			File f = new File(temp_cache_FilePath);
			File folder = f.getParentFile();

			File[] files = folder.listFiles();
			String dataFileName = new File(filePath).getName();

			// 동일한 쿼리 실행 시, 이 해시의 데이터 파일과 다른 요청의 임시 파일을 제외하고 모두 삭제
			for (int i = files.length - 1; i >= 0; i--) {
				String name = files[i].getName();
				if (!name.equals(f.getName()) && !name.startsWith(dataFileName))
					files[i].delete();
			}

			new File(temp_cache_FilePath).renameTo(new File(filePath));

		} catch (SQLException e) {
			// SQL and I/O failures are closed out and wrapped in DataException; the finally block
			// repeats the closes, each guarded by its own catch.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e2) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				conn.Close();
			}

			throw new DataException(e.getMessage(), e);
		} catch (IOException e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e2) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				conn.Close();
			}

			throw new DataException(e.getMessage(), e);
		} catch (DataException e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e2) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				conn.Close();
			}

			// A DataException, including the cancel one, is rethrown as is.
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.Close();
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception e) {
				}
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
				file = null;
			}
			byteBuffer = null;
		}
	}

	/**
	 * Loads the whole data file, maps every pair to an integer pixel cell of the viewport, keeps
	 * the first point per cell across all series, and writes the kept points with the data bounds
	 * as JSON to outPath.
	 */
	private void calculate(Packet request, String dataFilePath, String outPath) throws DataException {

		FileChannel channel = null;
		ByteBuffer buffer = null;
		FileInputStream file = null;
		
		try {
			LogManager.WriteLog("BigScatterChart.ReadCacheData(START)", dataFilePath);

			file = new FileInputStream(dataFilePath);
			channel = file.getChannel();

			buffer = ByteBuffer.allocate((int) channel.size());
			channel.read(buffer);

			// The buffer is then read in write order: header first, then pairs row by row.
			buffer.position(0);

			int recordCount = buffer.getInt();

			double minX = buffer.getDouble();
			double maxX = buffer.getDouble();
			double minY = buffer.getDouble();
			double maxY = buffer.getDouble();

			LogManager.WriteLog("BigScatterChart.Calculate(START) " + " Min=" + minX + "," + minY + ", Max=" + maxX
					+ "," + maxY + ", ItemCount=" + recordCount);

			double valueDiffX = maxX - minX;
			double valueDiffY = maxY - minY;

			// Data units per pixel: minX 0, maxX 100 and Width 200 give 0.5, so x 25 lands in
			// column round(25 / 0.5) = 50; if every x is equal, 0 / 0 is NaN and Math.round gives
			// 0, so all points fall in column 0.
			double viewRateX = (valueDiffX / mViewPort.Width);
			double viewRateY = (valueDiffY / mViewPort.Height);

			double x = 0;
			double y = 0;

			// One map for all series in this call, column to row to first point, so a cell taken
			// by one series is skipped for later series and later rows.
			TreeMap<Integer, TreeMap<Integer, Point>> checkTable = new TreeMap<Integer, TreeMap<Integer, Point>>();

			// IsEmpty is true when either zoom side has zero extent, and then nothing is filtered.
			boolean zoom = !mZoomArea.IsEmpty();
			int rowIndex = 0;
			
			while (recordCount > 0) {
				for (Series ser : mSeriesList) {
					x = buffer.getDouble();
					y = buffer.getDouble();

					// Both values are read before the test so a skipped pair still advances the
					// buffer; zoom bounds are compared with raw data, while pixel cells still use
					// the full-data min and max.
					if ( zoom && (mZoomArea.X1 > x ||  mZoomArea.X2 < x || mZoomArea.Y1 > y || mZoomArea.Y2 < y)) continue;

					int posX = (int) Math.round((x - minX) / viewRateX);
					// Rows are flipped so larger y sits higher: minY 10, maxY 60 and Height 100
					// give a rate of 0.5, so y 35 maps to 100 - round(25 / 0.5) = 50 and y 60 to
					// row 0.
					int posY = mViewPort.Height - (int) Math.round((y - minY) / viewRateY);
					ser.ReadPoint(checkTable, new Point(posX, posY, x, y));
				}
				recordCount--;
				rowIndex++;

				if ((rowIndex % 100000) == 0) {
					LogManager.WriteLog("BigScatterChart.Read Cache : " + rowIndex);

					// Polled every 100 000 rows; the DataException is caught below and wrapped
					// again.
					if (CancelManager.CheckCanceled(this)) {
						this.Cancel();
						throw new DataException("canceled...");
					}
				}
			}

			if (buffer != null) {
				buffer.clear();
				buffer = null;
			}
			if (channel != null) {
				channel.close();
				channel = null;
			}

			if (file != null) {
				file.close();
				file = null;
			}

			// =======================================================================
			// JSON File Write

			LogManager.WriteLog("BigScatterChart.WriteSliceFile(START) ");

			// VIEW carries the full-data bounds and SERIES one object per series in list order;
			// with zero rows the header keeps the start values (minX = Double.MAX_VALUE, maxX =
			// -Double.MAX_VALUE), which go into VIEW, and each Data array is empty.
			StringBuffer sbJson = new StringBuffer();
			sbJson.append("{\n");

			// VIEW INFO
			sbJson.append("\n	\"VIEW\": {\"XMin\":" + Utility.getNumberToString(minX) + ", \"YMin\" : "
					+ Utility.getNumberToString(minY) + ", \"XMax\":" + Utility.getNumberToString(maxX)
					+ ", \"YMax\":" + Utility.getNumberToString(maxY) + "}");

			sbJson.append("\n	 , \"SERIES\":[");

			boolean first = true;
			for (Series ser : mSeriesList) {
				sbJson.append("\n		");
				if (first) {
					sbJson.append(ser.getSliceJson());
					first = false;
				} else {
					sbJson.append("," + ser.getSliceJson());
				}
			}

			sbJson.append("\n	]");
			sbJson.append("\n}");
			TextFileHelper.WriteTextFile(outPath, sbJson.toString());

			LogManager.WriteLog("BigScatterChart.WriteSliceFile(END) ");
		} catch (Exception ex) {
			LogManager.WriteLog("BigScatterChart.ReadCacheData", ex);
			throw new DataException(ex.getMessage(), ex);
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
				;
				channel = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
				}
				;
				file = null;
			}
			if (buffer != null) {
				buffer.clear();
				buffer = null;
			}
		}
	}

	/**
	 * One chart series from the view JSON: the column names read for X and Y, and the points it
	 * keeps in calculate; missing Name, X or Y become empty strings and Size defaults to 1.
	 */
	private class Series {
		public String Name;
		public String XField;
		public String YField;
		public int Size;
		public Vector<Point> PointList;

		public Series() {
		}

		public Series(JsonElement ele) throws DataException {
			if ((ele == null) || (ele.isJsonNull()))
				throw new DataException("[Series]Json Element Is Null");

			JsonObject jObject = ele.getAsJsonObject();

			this.Name = Utility.JsonToString(jObject.get("Name"), "");
			this.XField = Utility.JsonToString(jObject.get("X"), "");
			this.YField = Utility.JsonToString(jObject.get("Y"), "");
			this.Size = Utility.JsonToInteger(jObject.get("Size"), 1);
			this.PointList = new Vector<Point>();
		}

		/**
		 * Adds pt only if its (PositionX, PositionY) cell is free in allPoints; if two points both
		 * map to (50, 50), only the first, from whichever series, is kept.
		 */
		public void ReadPoint(TreeMap<Integer, TreeMap<Integer, Point>> allPoints, Point pt) {

			if (allPoints.containsKey(pt.PositionX)) {
				TreeMap<Integer, Point> keyItem = allPoints.get(pt.PositionX);
				if (keyItem.containsKey(pt.PositionY)) {
					return;
				} else {
					keyItem.put(pt.PositionY, pt);
					this.PointList.add(pt);
				}
			} else {
				TreeMap<Integer, Point> keyItem = new TreeMap<Integer, Point>();
				keyItem.put(pt.PositionY, pt);
				allPoints.put(pt.PositionX, keyItem);
				this.PointList.add(pt);
			}
		}

		/**
		 * Emits the kept points with their data values, not pixel cells, in the order they were
		 * accepted.
		 */
		public String getSliceJson() {

			StringBuffer sbText = new StringBuffer();
			sbText.append("{\"Name\":\"" + this.Name + "\", \"Data\":[");

			boolean first = true;

			for (Point p : this.PointList) {
				if (first) {
					sbText.append("{\"X\":" + Utility.getNumberToString(p.X) + ", \"Y\":"
							+ Utility.getNumberToString(p.Y) + "}");
					first = false;
				} else {
					sbText.append(",{\"X\":" + Utility.getNumberToString(p.X) + ", \"Y\":"
							+ Utility.getNumberToString(p.Y) + "}");
				}
			}

			sbText.append("]}");

			return sbText.toString();
		}

		/**
		 * Part of the JSON cache key; ends in '|' like the other key parts joined in Run.
		 */
		public String getHashCommand() {
			return this.Name + "|" + this.XField + "|" + this.YField + "|" + this.Size + "|";
		}
	}
}
