/*
 * Writes a JSON-described data grid into a WorkBook worksheet: column definitions, styles, header
 * cells and the rows of up to three named tables of a data set. Write parses the JSON into styles,
 * GridColumn entries and header cells, writes the header and loads combo items. It then loads the
 * executor class by name, runs the data set and hands the top, middle and bottom tables in turn to
 * DataTable.FetchRows with this object as reader. FetchRows calls ReadFetch once per row.
 * ReadFetch writes each cell, picks its style from the table position set before the fetch and the
 * row's parity, and advances the shared mCurrentRow cursor. Cancellation reaches the executor
 * through Cancel, and the executor's key is removed from CancelManager when Write ends.
 */
package com.gallarel.Excel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataBaseConnectionGroup;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.Data.IReadableFetchRow;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.FillStyle;
import com.gallarel.Excel.Style.FormatStyle;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.grid.formula.Calculator;
import com.gallarel.grid.formula.FunctionContext;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as both the row reader passed to FetchRows and the cancel target; Write, ReadFetch and
 * WriteHeaderCells share the cursor fields (current row, sheet, binding position), so one Write
 * run owns them until it returns.
 */
@SuppressWarnings("deprecation")
public class DataGridWriter implements IReadableFetchRow  ,ICancelSupport
{
	protected Packet          mPacket;
	protected WorkBook        mWorkBook ;
	protected WorkSheet       mWorkSheet ;
	/**
	 * Write instantiates this class through its public no-arg constructor, and it must implement
	 * both IDataSourceExecuteSupport and ICancelSupport, otherwise Write throws a DataException.
	 */
	private final String DataSetClassName = "com.gallarel.istudio.service.DataSetExecutorService";
	private JsonObject        mJsonObject;
	/**
	 * Row position after which ReadFetch moves to a new worksheet; 0, the value when SheetLimitRow
	 * is absent, turns the split off.
	 */
	protected int             mSheetLimitRows = 0 ; 
	/**
	 * Next worksheet row to write: set from the target range in Write, moved past the header by
	 * WriteHeaderCells, advanced by one per data row and reset to 1 when a sheet overflows.
	 */
	protected int             mCurrentRow = 0 ;
	/**
	 * Column of the first grid column; the i-th column in mColumns is written at mStartColumn + i.
	 */
	protected int             mStartColumn =0 ; 
	/**
	 * GridColumn entries in JSON Columns order; ReadFetch maps the iteration order directly to
	 * sheet columns.
	 */
	protected KeyValueCollection  mColumns ;
	/**
	 * Header cell array kept after Write so WriteHeaderCells can write the header again on each
	 * new sheet.
	 */
	private JsonArray          mHeaderCells ; 
	/**
	 * Styles built from the JSON Styles array; a column's or header cell's "Style" value is an
	 * index into this list.
	 */
	protected Vector<CellStyle>  mStyleList ;
	/**
	 * Executor created in Write; Cancel forwards to it, and its execute key is removed from
	 * CancelManager when Write finishes.
	 */
	private ICancelSupport     cancelSupport = null;
	/**
	 * When non-null at the end of Write, its endFetchRows runs after every table has been fetched.
	 */
	protected FileCellRange    mFileCellRange = null ;
	/**
	 * Style for rows of the top data source, null when TopRowStyle is absent; mBottomHeaderStyle
	 * plays the same part for the bottom table.
	 */
	protected CellStyle        mTopHeaderStyle ;
	protected CellStyle        mBottomHeaderStyle ;
	// -1 = top data source, 0 = middle, 1 = bottom
	protected int              mBindingTablePosition;
	/**
	 * Fallback fill for cells whose style has no visible fill; null when the JSON color is empty
	 * or transparent.
	 */
	protected String             mBackgroundColor ;
	/**
	 * Upper bound on mCurrentRow, read from the SERVERSCRIPT_LIMIT_ROWS option with 10000 as
	 * fallback; ReadFetch throws once the cursor passes it.
	 */
	protected int                              LimitFetchSize ;
	/**
	 * Set by Cancel; ReadFetch checks it before writing each row.
	 */
	protected boolean            mIsCanceled = false;
	private    String             mCancelKey ;
	/**
	 * Start time from which IsExpired measures the session timeout.
	 */
	private    Date               mCreateDate ;	
	/**
	 * The packet must be non-null because its cancel key is read here; the key is kept as this
	 * object's execute key.
	 */
	public DataGridWriter(WorkBook workBook ,WorkSheet workSheet, JsonObject   obj,Packet packet )
	{
		mWorkBook = workBook;
		mWorkSheet = workSheet;
		mJsonObject = obj; 
		mPacket = packet ;
		mCreateDate  = new Date();
		this.mCancelKey = mPacket.getCancelKey();
		this.LimitFetchSize = Utility.ToInteger(XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 10000 );
	}
	/**
	 * Only drops references; call it after Write has returned, since Write and ReadFetch
	 * dereference these fields.
	 */
	public  void Close()
	{
		mPacket = null ;
		mWorkBook= null;
		mWorkSheet = null ;
		mJsonObject = null ;
		mColumns = null ;
		mHeaderCells = null ;
		mStyleList = null ;
		mTopHeaderStyle = null;
		mBottomHeaderStyle =null;		
	}
	/**
	 * The steps run in a fixed order: styles, columns, header, combo items, top/bottom row styles,
	 * data source names, then executor and fetches. Header cells and combo queries therefore
	 * already exist when a missing DataSourceXML or a loading failure throws a DataException.
	 */
	public void Write(String  range  )   throws DataException
	{
		CellRange        cellRange ;
		JsonArray          arr = null , styles ;
		Iterator<JsonElement>   iterator = null ;
		
		// Only the row and column of the range's first cell are used, as the grid's top-left
		// corner.
		cellRange = new CellRange (range);
		JsonObject jsonObject = mJsonObject;
		// When a style has no Border of its own, this color gives it "border:Thin,<color>;"; the
		// top and bottom row styles always get that border.
		String borderColor = Utility.JsonToString ( jsonObject.get("BorderColor") , "" );
		mBackgroundColor = Utility.JsonToString ( jsonObject.get("BackgroundColor") , "" );
		// Empty or transparent colors become null so the later IsNullOrEmpty checks skip them
		// instead of painting a fill.
		String oddCellBackgroundColor = Utility.JsonToString ( jsonObject.get("OddRowBackgroundColor") , "" );
		com.gallarel.Excel.Style.Color chkColor = new com.gallarel.Excel.Style.Color(oddCellBackgroundColor);
		if(chkColor.IsEmpty() || chkColor.IsTransparent())
			oddCellBackgroundColor = null;
		chkColor = new com.gallarel.Excel.Style.Color(mBackgroundColor);
		if(chkColor.IsEmpty() || chkColor.IsTransparent())
			mBackgroundColor= null;
		

		// Scratch values reused by the Styles, TopRowStyle and BottomRowStyle blocks.
		String  backgroundColor ="" ;
		int fontSize = 11 ;
		String fontFamilly = "" ;
		int textAlign = 0;
		 
		mStyleList = new Vector<CellStyle>();
		if(jsonObject.has("Styles"))
		{
			 styles = jsonObject.get("Styles").getAsJsonArray();
			 iterator = styles.iterator();
             while(iterator.hasNext())
             {
                 // Each Styles entry becomes one CellStyle, appended in order so its position
                 // matches the indexes used by columns and header cells.
                 JsonObject jObject = iterator.next().getAsJsonObject();
                 backgroundColor = Utility.JsonToString ( jObject.get("BackgroundColor") , "" );
                 chkColor = new com.gallarel.Excel.Style.Color(backgroundColor);
         		if(chkColor.IsEmpty() || chkColor.IsTransparent())
         			backgroundColor = null;
                 fontSize =  Utility.JsonToInteger(  jObject.get("FontSize") , 0 );
                 fontFamilly =  Utility.JsonToString(  jObject.get("FontFamily") , "" ) ;
                 textAlign =  Utility.JsonToInteger(  jObject.get("TextAlign") , 0 ) ;
                 String border =  Utility.JsonToString(  jObject.get("Border") , "" ) ;
                 String fontColor =  Utility.JsonToString(  jObject.get("FontColor") , "" ) ;
                 String format =  Utility.JsonToString(  jObject.get("Format") , "" ) ;
                 CellStyle.enHorizontal align;
                 // TextAlign 0 gives Left, 1 Right, 2 Center, and any other value falls back to
                 // Left.
                 if(textAlign==0) 
                 {
                	 align = CellStyle.enHorizontal.Left;
                 }
                 else if(textAlign==1) 
                 {
                	 align = CellStyle.enHorizontal.Right;
                 }
                 else if(textAlign==2) 
                 {
                	 align = CellStyle.enHorizontal.Center;
                 }
                 else
                 {
                	 align = CellStyle.enHorizontal.Left;
                 }
                 if(Utility.IsNullOrEmpty(border) && !Utility.IsNullOrEmpty(borderColor))
                 {
                	 border = "border:Thin," + borderColor +";"  ;
                 }
                 String fontStyle = "" ;
                 if(!Utility.IsNullOrEmpty(fontFamilly) )
                 {
					 fontStyle += "font-family:"+fontFamilly+";";
                 }
                 if(!Utility.IsNullOrEmpty(fontColor))
                 {
					 fontStyle += "font-color:"+ fontColor+";";
                 }
                 // The size is written one less than given, so FontSize 11 becomes
                 // "font-size:10;"; a size of 0 or a missing size leaves it out of the font
                 // string.
                 if(fontSize > 0)
                 {
					 fontStyle += "font-size:"+ (fontSize-1)+";";
                 }
                 // Every generated style is centered vertically.
                 CellStyle style =    mWorkBook.CreateCellStyle( fontStyle, border , backgroundColor , format, align,  CellStyle.enVertical.Center )  ;
            	 mStyleList.add(style);
             }
		}
		mColumns = new KeyValueCollection ();
		if(jsonObject.has("Columns"))
		{
			 arr = jsonObject.get("Columns").getAsJsonArray();
			 iterator = arr.iterator();
			
             while(iterator.hasNext())
             {
                 JsonObject jObject = iterator.next().getAsJsonObject();
                 String strValue = Utility.JsonToString ( jObject.get("Name") , "" );
          		 GridColumn gCol = new GridColumn ( strValue  );
   		    			// Only an IsNumeric value of exactly 1 marks the column numeric; a missing
   		    			// value counts as 0.
   		    			gCol.setNumeric(  Utility.JsonToInteger ( jObject.get("IsNumeric") , 0 )==1) ;
	    			 	// A missing ColumnType is read as code 1 before getColumnType maps it.
	    			 	gCol.Type = gCol.getColumnType(  Utility.JsonToInteger ( jObject.get("ColumnType") , 1 ));
		    			 // Image columns keep a pixel size for the drawing object, and bar chart
		    			 // columns keep the name of the row field that holds the bar color.
		    			 if(gCol.Type.equals(GridColumn.enColumnType.Image))
		    			 {
		    				 gCol.ControlWidth = Utility.JsonToInteger ( jObject.get("ImageWidth") , 0 );
		    				 gCol.ControlHeight = Utility.JsonToInteger ( jObject.get("ImageHeight") , 0 );
		    			 }
		    			 else if(gCol.Type.equals(GridColumn.enColumnType.SingleBarChart))
		    			 {
		    				 gCol.ColorRefField = Utility.JsonToString ( jObject.get("ColorField") , "" );
		    			 }
		    			 gCol.setUseColumnStyle (     Utility.JsonToBoolean ( jObject.get("UseColumnStyle") , false )  );
			 			 // A missing or out-of-range index leaves the column without a style; with
			 			 // two styles, Style 3 is ignored.
			 			 int intValue = Utility.JsonToInteger ( jObject.get("Style") , -1 );
			 			 if(intValue >= 0 && intValue < mStyleList.size())
			 			 {
			 				 CellStyle style = mStyleList.get(intValue);
			 				 gCol.setStyle( style   );
			 				 // Style2 is a copy of the column style with the odd-row fill. It is
			 				 // made unless the column uses its own style and that style has a
			 				 // visible fill. ReadFetch uses it only on odd rows that have no area
			 				 // style.
			 				 if(!Utility.IsNullOrEmpty(oddCellBackgroundColor))
			 				 {
			 					 if(   !gCol.getUseColumnStyle()
			 							 ||
			 							 (
			 									 style .Fill == null
			 									 ||
			 									 style .Fill.getColor() == null
			 									 ||
			 									 style .Fill.getColor().IsTransparent()
			 							 )
			 							 
			 					 )
			 					 {
									 style = mWorkBook.CreateCellStyle ( style.Font, style.Border, new FillStyle(oddCellBackgroundColor), style.Format, style.Horizontal, CellStyle.enVertical.Center );
				 						gCol.setStyle2( style  ) ;
			 					 }
			 				 }
			 			 }
			 			 strValue = Utility.JsonToString ( jObject.get("Formula") , "" );
  			 			 if(!Utility.IsNullOrEmpty(  strValue ))
  			 			 {
  			 				gCol.setFormula( strValue)  ;
  			 			 }
  			 			gCol.Unit    =   Utility.JsonToInteger ( jObject.get("Unit") , 0 );
  			 			// DataSource serves as the SQL id that ExecuteComboItems looks up; the
  			 			// other paths and items feed the column's combo and mask handling.
  			 			gCol.setDataSource(  Utility.JsonToString ( jObject.get("DataSource") , null ) ) ;
  			 			gCol.setValuePath(  Utility.JsonToString ( jObject.get("ValuePath") , null ) ) ;
  			 			gCol.setLabelPath(  Utility.JsonToString ( jObject.get("LabelPath") , null ) ) ;
  			 			gCol.setDefinedItems(  Utility.JsonToString ( jObject.get("DefinedItems") , null ) ) ;
  			 			gCol.setMaskText(  Utility.JsonToString ( jObject.get("MaskText") , null ) ) ;
					 
		 			mColumns.Add(  gCol  );
            	 }

		}
		 
		// The header, when present, starts here and pushes mCurrentRow below itself, so data rows
		// begin after it.
		mCurrentRow = cellRange.getRow();
		mStartColumn = cellRange.getColumn();
		if(jsonObject.has("ColumnHeader"))
		{
			JsonObject    Node =  jsonObject.get("ColumnHeader").getAsJsonObject();
			if(Node .has("Cells"))
			{
				arr = Node  .get("Cells").getAsJsonArray();
				mHeaderCells = arr ;
                try {
					this.WriteHeaderCells();
				} catch (IOException e) {
					throw new DataException("WriteHeaderCells new FileCellRange error [IOException]");
				}
			}
		}

		// Runs once columns exist and before any row is fetched, so ReadFetch can map combo values
		// to their labels.
		ExecuteComboItems( );
		mTopHeaderStyle = null ;
		// Parsed like a Styles entry, except that the border is always thin with BorderColor and
		// no number format is given.
		if(jsonObject.has("TopRowStyle"))
		{
            JsonObject jObject = jsonObject.get("TopRowStyle").getAsJsonObject();
            backgroundColor = Utility.JsonToString ( jObject.get("BackgroundColor") , "" );
            chkColor = new com.gallarel.Excel.Style.Color(backgroundColor);
				if(chkColor.IsEmpty() || chkColor.IsTransparent())
					backgroundColor = null;
            fontSize =  Utility.JsonToInteger(  jObject.get("FontSize") , 0 );
            fontFamilly =  Utility.JsonToString(  jObject.get("FontFamily") , "" ) ;
            String fontColor =  Utility.JsonToString(  jObject.get("FontColor") , "" ) ;
            textAlign =  Utility.JsonToInteger(  jObject.get("TextAlign") , 0 ) ;
            CellStyle.enHorizontal align;
            if(textAlign==0) 
            {
           	 align = CellStyle.enHorizontal.Left;
            }
            else if(textAlign==1) 
            {
           	 align = CellStyle.enHorizontal.Right;
            }
            else if(textAlign==2) 
            {
           	 align = CellStyle.enHorizontal.Center;
            }
            else
            {
           	 align = CellStyle.enHorizontal.Left;
            }
            String fontStyle = "" ;
            if(!Utility.IsNullOrEmpty(fontFamilly) )
            {
				 fontStyle += "font-family:"+fontFamilly+";";
           }
           if(!Utility.IsNullOrEmpty(fontColor))
           {
				 fontStyle += "font-color:"+ fontColor+";";
           }
           if(fontSize > 0)
           {
				 fontStyle += "font-size:"+ (fontSize-1)+";";
           }
           String border = "border:Thin," + borderColor +";"  ;
           mTopHeaderStyle =    mWorkBook.CreateCellStyle( fontStyle,border , backgroundColor, "", align, CellStyle.enVertical.Center );
		}
		// Same parsing as TopRowStyle, applied to rows of the bottom table.
		mBottomHeaderStyle = null ;
		if(jsonObject.has("BottomRowStyle"))
		{
            JsonObject jObject = jsonObject.get("BottomRowStyle").getAsJsonObject();
            backgroundColor = Utility.JsonToString ( jObject.get("BackgroundColor") , "" );
          	chkColor = new com.gallarel.Excel.Style.Color(backgroundColor);
				if(chkColor.IsEmpty() || chkColor.IsTransparent())
					backgroundColor = null;
            fontSize =  Utility.JsonToInteger(  jObject.get("FontSize") , 0 );
            fontFamilly =  Utility.JsonToString(  jObject.get("FontFamily") , "" ) ;
            String fontColor =  Utility.JsonToString(  jObject.get("FontColor") , "" ) ;
            textAlign =  Utility.JsonToInteger(  jObject.get("TextAlign") , 0 ) ;
            CellStyle.enHorizontal align;
            if(textAlign==0) 
            {
           	 align = CellStyle.enHorizontal.Left;
            }
            else if(textAlign==1) 
            {
           	 align = CellStyle.enHorizontal.Right;
            }
            else if(textAlign==2) 
            {
           	 align = CellStyle.enHorizontal.Center;
            }
            else
            {
           	 align = CellStyle.enHorizontal.Left;
            }
            String fontStyle = "" ;
            if(!Utility.IsNullOrEmpty(fontFamilly) )
            {
				 fontStyle += "font-family:"+fontFamilly+";";
           }
           if(!Utility.IsNullOrEmpty(fontColor))
           {
				 fontStyle += "font-color:"+ fontColor+";";
           }
           if(fontSize > 0)
           {
				 fontStyle += "font-size:"+ (fontSize-1)+";";
           }
           String border = "border:Thin," + borderColor +";"  ;
           mBottomHeaderStyle =    mWorkBook.CreateCellStyle( fontStyle,border , backgroundColor, "", align, CellStyle.enVertical.Center );
		}
		
		String topDataSource = null ;
		String middleDataSource = null ;
		String bottomDataSource= null ;
		String dataSourceXML = null ;
		if(jsonObject.has("TopDataSource") )
		{
			topDataSource = Utility.JsonToString ( jsonObject.get("TopDataSource") , "");
		}
		if(jsonObject.has("MiddleDataSource") )
		{
			middleDataSource = Utility.JsonToString ( jsonObject.get("MiddleDataSource") , "");
		}
		if(jsonObject.has("BottomDataSource") )
		{
			bottomDataSource = Utility.JsonToString ( jsonObject.get("BottomDataSource") , "");
		}
		if(jsonObject.has("DataSourceXML") )
		{
			dataSourceXML = Utility.JsonToString ( jsonObject.get("DataSourceXML") , "");
		}
		// SheetLimitRow is optional; without it mSheetLimitRows stays at its previous value, 0 for
		// a new instance.
		if(jsonObject.has("SheetLimitRow") )
		{
			mSheetLimitRows     = Utility.JsonToInteger  ( jsonObject.get("SheetLimitRow") , 0 );
		}
		
		if(Utility.IsNullOrEmpty(dataSourceXML,true))
		{
			throw new DataException( "Parameter [DataSourceXML] is Empty.");
		}
		IDataSourceExecuteSupport dataSourceExecuter = null ;
		try 
		{
			// the executor service is loaded by name at run time
			Class<?> cls = Class.forName(DataSetClassName);
			if (cls == null) 
			{
				throw new DataException(DataSetClassName + " Is not validate");
			}
			Constructor<?>     mCtor;
			// Requires a public no-arg constructor; each reflective failure is turned into a
			// DataException by the catch blocks below.
			mCtor = cls.getConstructor();
			Object obj = mCtor.newInstance();
			if (obj instanceof IDataSourceExecuteSupport) 
			{
			} 
			else 
			{
				throw new DataException(DataSetClassName + " Is not implement IDataSourceExecuteSupport interface");
			}
			dataSourceExecuter = (IDataSourceExecuteSupport) obj;
			if (obj instanceof ICancelSupport) 
			{
			} 
			else 
			{
				throw new DataException(DataSetClassName + " Is not implement ICancelSupport interface");
			}
			cancelSupport = (ICancelSupport) obj;

			// One call runs the whole data set, and the tables are then picked from it by name.
			DataSet ds = dataSourceExecuter.ExecuteDataSet(dataSourceXML
					, mPacket.getCancelKey()
					, mPacket.getRequest()
					, mPacket.getResponse());
			
			DataTable table = null ;
			DataTable topTable = null ;

			// Without a TopDataSource name, table stays null and the top pass is skipped.
			if(!Utility.IsNullOrEmpty(topDataSource))
			{
				table = ds.getTable(topDataSource);
			}
			if(table != null)
			{
				if(Utility.StringEquals(topDataSource, bottomDataSource))
				{
					// same table for top and bottom: keep it for the bottom pass
					try {
						topTable = table ;
						// The binding position is set before each FetchRows so that ReadFetch
						// picks the matching area style for every row of that table.
						mBindingTablePosition = -1 ; 
						table.FetchRows(this,false );
					} catch (IOException e) {
						throw new DataException( "Top Data Source Write error [IOException]");
					}
				}
				else
				{
					try {
						mBindingTablePosition = -1 ; 
						// A top table that is not reused for the bottom is fetched and then
						// disposed right away.
						table.FetchRows(this,true );
						table.Dispose();
					} catch (IOException e) {
						throw new DataException( "Top Data Source Write error [IOException]");
					}
				}
			}
			
			// Middle rows use position 0, which gives them no area style, only column styles.
			if(!Utility.IsNullOrEmpty(middleDataSource))
			{
				table  = ds.getTable(middleDataSource);
				if(table != null)
				{
					try {
						mBindingTablePosition = 0 ; 
						table.FetchRows(this,true );
						table.Dispose();
					} catch (IOException e) {
						throw new DataException( "Middle Data Source Write error [IOException]");
					}
				}
			}
			if(!Utility.IsNullOrEmpty(bottomDataSource))
			{
				// topTable is non-null only when a top table was found under the same name, so the
				// bottom pass fetches that object again instead of looking it up.
				if(Utility.StringEquals(topDataSource, bottomDataSource) && topTable != null )
				{
					table = topTable ;
					if(table != null)
					{
						try {
							mBindingTablePosition = 1 ; 
							table.FetchRows(this,true );
							table.Dispose();
						} catch (IOException e) {
							throw new DataException( "Bottom Data Source Write error [IOException]");
						}
					}
					// Cleared so the shared table is not referenced after it has been disposed.
					topTable = null ;
				}
				else
				{
					table  = ds.getTable(bottomDataSource);
					if(table != null)
					{
						try {
							mBindingTablePosition = 1 ; 
							table.FetchRows(this,true );
							table.Dispose();
						} catch (IOException e) {
							throw new DataException( "Bottom Data Source Write error [IOException]");
						}
					}
				}
			}
			if(mFileCellRange != null)
			{
				try {
					mFileCellRange.endFetchRows();
				} catch (IOException e) {
					throw new DataException( "FileCellRange endFetchRows error [IOException]");
				}
			}
		} 
		catch (ClassNotFoundException e) 
		{
			// Each reflective failure is reported with only the class name and the kind of
			// exception.
			throw new DataException("Class Not found [" + DataSetClassName + "]");
		} catch (SecurityException e) {
			throw new DataException("SecurityException [" + DataSetClassName + "]");
		} catch (NoSuchMethodException e) {
			throw new DataException("NoSuchMethodException [" + DataSetClassName + "]");
		} catch (IllegalArgumentException e) {
			throw new DataException("IllegalArgumentException [" + DataSetClassName + "]");
		} catch (InstantiationException e) {
			throw new DataException("InstantiationException [" + DataSetClassName + "]");
		} catch (IllegalAccessException e) {
			throw new DataException("IllegalAccessException [" + DataSetClassName + "]");
		} catch (InvocationTargetException e) {
			throw new DataException("InvocationTargetException [" + DataSetClassName + "]");
		}finally
		{
			// Runs even when a fetch throws or is cancelled, so the executor is closed and its key
			// leaves CancelManager in every case.
			if (dataSourceExecuter != null)
			{
				dataSourceExecuter.Close();
			}
			if (cancelSupport != null) {
				CancelManager.RemoveCancelObject(  cancelSupport.getExecuteKey());
			}		
			
		}
	}
	/**
	 * FetchRows calls this once per row. It checks for cancel and the row limit, may start a new
	 * sheet, writes each column's value, then styles the cell by area and row parity and moves to
	 * the next row. It returns true for every row written and stops a fetch only by throwing.
	 */
	@Override
	public boolean ReadFetch(int index, DataRow row) throws Exception   
	{
		// Cancel also forwards to the executor before the exception ends the fetch.
		if(mIsCanceled || CancelManager.CheckCanceled(this))
		{
			Cancel();
			throw new DataException("Cancel..");
		}
		// Logs progress at index 0 and then every 50000 rows.
		if(   index % 50000 == 0)
		{
			LogManager.WriteLog("DataGridWriter.ReadFetch:" + index);
		}
	// This compares the sheet cursor, not the row index. After a sheet split the cursor restarts
	// at 1, so with SheetLimitRow 5000 and a limit of 10000 the cursor stays near 5001 and this
	// check does not fire.
	if( mCurrentRow > this.LimitFetchSize)
	{
		throw new DataException( "The maximum number of records has been exceeded.\n[Option:SERVERSCRIPT_LIMIT_ROWS = "
				+LimitFetchSize+ "]"
				);
	}
	
	// per-sheet row limit reached: continue on a new sheet with the header repeated
	if( mSheetLimitRows > 0 && mCurrentRow >  mSheetLimitRows  )
	{
		// The new sheet starts at row 1 rather than at the original range row, while mStartColumn
		// stays; the gridline setting is carried over from the old sheet.
		mCurrentRow  = 1 ;
		
		boolean gridLineVisible =   mWorkSheet .getDisplayGridlines() ;
		mWorkSheet = mWorkBook .CreateWorkSheet("Sheet");
		mWorkSheet .setDisplayGridlines( gridLineVisible );

		 // Writes the header again and moves mCurrentRow below it before this row is written.
		 this.WriteHeaderCells();
	}
	// Area style comes from the current table position: top or bottom style, and null for the
	// middle table.
	CellStyle areaStyle = null ;    
	if(mBindingTablePosition == -1)
	{
		areaStyle = mTopHeaderStyle ;
	}
	else if(mBindingTablePosition == 1)
	{
		areaStyle = mBottomHeaderStyle ;
	}
		Iterator<KeyValueItem> itr = mColumns.getIterator();
		GridColumn col;
		int colIdx = 0 ;
		CellStyle style ;
		FormatStyle format ;
		// Stays NaN for cells written as text; the styling code below uses this to decide whether
		// to derive a number format from the written value.
		double numValue = Double.NaN; 
		while(itr.hasNext())
		{
			col = (GridColumn) itr.next();
			numValue = Double.NaN;
			// An empty image value writes empty text; any other value becomes a drawing object at
			// the column's pixel size.
			if(col.Type.equals(GridColumn.enColumnType.Image))
			{
				if(row.getString(col.Key, "").equals(""))
				{
					mWorkSheet.setCellText( mCurrentRow ,  mStartColumn+ colIdx, "") ;
				}
				else
				{
					mWorkSheet.setCellDrawingObject( mCurrentRow ,  mStartColumn+ colIdx, row.getString(col.Key, ""),col.getColumnType(GridColumn.enColumnType.Image),col.ControlWidth, col.ControlHeight);
				}
			}
			else if(col.Type.equals(GridColumn.enColumnType.SingleBarChart))
			{
				int type = col.getColumnType(GridColumn.enColumnType.SingleBarChart) ; 
				String color = row.getString(col.ColorRefField, "");
				// A missing bar value becomes 0.0 before getUnitValue scales it.
				numValue = col.getUnitValue(Utility.ToDouble(row.getDouble( col.Key ) , 0.0) );
				mWorkSheet.setCellValue( mCurrentRow ,  mStartColumn+ colIdx, numValue, type, color) ;  
			}
			else if(col.Type.equals(GridColumn.enColumnType.ComboBox))
			{
				// The raw value is replaced by its combo label before it is written as text.
				mWorkSheet.setCellText( mCurrentRow ,  mStartColumn+ colIdx,  col.getComboValue( row.getString( col.Key , "") ) );
			}
			else  if( !Utility.IsNullOrEmpty( col.getFormula()))
			{
  				// Built on first use and then reused for every later row of the column.
  				if (col.getCalculator() == null)
  				{
  					col.setCalculator(new Calculator(mPacket.Params    , mColumns, col ) );
  				}
  				Object value = col.getCalculator() .Evaluate (new FunctionContext(row) );
				// A null result writes empty text, a numeric result without a mask is scaled and
				// written as a number, and anything else goes through the mask as text.
				if(value ==  null)
				{
					mWorkSheet.setCellText( mCurrentRow ,  mStartColumn+ colIdx, "");
				}
				else if(  Utility.IsNumericType(value)  && !col.hasMaskText() )
				{
	  				numValue = col.getUnitValue(Utility.ToDouble(value, 0.0));
					mWorkSheet.setCellValue( mCurrentRow ,  mStartColumn+ colIdx, numValue);
				}
				else
				{
					mWorkSheet.setCellText( mCurrentRow ,  mStartColumn+ colIdx, col.getMaskFormatString(Utility.ToString(value, ""))     );
				}
			}
			else  if( col.isNumeric() && !col.hasMaskText()) 
			{
				// A missing value becomes 0.0, then getUnitValue scales it.
				numValue = col.getUnitValue(row.getDouble( col.Key , 0.0) );
				mWorkSheet.setCellValue( mCurrentRow , mStartColumn+ colIdx, numValue );  
			}
			else            
			{
				String valueText = row.getString( col.Key , "");

				if(  ( !"".equals(valueText  )  ) )
				{
					style = col.getStyle();
					if(style != null && style.Format != null)
					{
						// "HH:mm" matches on "H" and is converted, while "#,##0" contains none of
						// these markers and leaves the text as is; a single lowercase "m" alone
						// does not match.
						String fmtText = style.Format.ToString();
						// a date/time format on the column converts the text value to that format
						if(fmtText != null &&
								(  fmtText.indexOf("y") >= 0 || fmtText.indexOf("M") >= 0 || fmtText.indexOf("d") >= 0
								||  fmtText.indexOf("H") >= 0 || fmtText.indexOf("mm") >= 0 || fmtText.indexOf("ss") >= 0 )
								)
						{
								valueText = Utility.ConvertToDateTimeString(valueText, fmtText);
						}
					}
				}
				// The mask is applied after any date conversion.
				mWorkSheet.setCellText( mCurrentRow , mStartColumn+  colIdx, col.getMaskFormatString(valueText)   );
				
			}
			// Odd rows are the ones with an odd index; index 0, 2, 4 go to the even branch.
			if((index % 2) == 1)
			{
				// Takes the font from the area style. A visible column fill is kept; otherwise the
				// area fill is used. A column without a style takes the area style as is.
				if(areaStyle != null)
				{
					style = col.getStyle() ;
					if(style != null)
					{
						if(!Double.isNaN(numValue) )
						{
							// Derives the number format from the column's format and the value
							// just written.
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
						}
						else
						{
							format = style.Format ; 
						}
						if(style.Fill != null
								&&
								style.Fill.getColor() != null
								&&
								!style.Fill.getColor().IsTransparent()
								)
						{
							style = mWorkBook .CreateCellStyle( areaStyle.Font,  style .Border, style.Fill  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
						else
						{
							style = mWorkBook .CreateCellStyle( areaStyle.Font,  style .Border, areaStyle .Fill  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
					}
					else
					{
						style = areaStyle;
					}

					// The sheet background is applied only when the chosen style still has no
					// visible fill.
					if(!Utility.IsNullOrEmpty(mBackgroundColor))
					{
						if(!Double.isNaN(numValue) )
						{
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, style.Fill  , format, style.Horizontal, style .Vertical )  ;
						}
						else
						{
							format = style.Format ; 
						}
						if( style.Fill == null
								||
								style.Fill.getColor() == null
								||
								style.Fill.getColor().IsTransparent()
						)
						{
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, new FillStyle(mBackgroundColor)  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
					}
					mWorkSheet.setCellStyle(mCurrentRow , mStartColumn+colIdx, style) ;
				}
				else
				{
					// Without an area style, odd rows prefer the odd-row copy Style2 over the
					// plain column style.
					if(col.getStyle2() != null)
					{
						style = col.getStyle2() ;
					}
					else if(col.getStyle() != null)
					{
						style = col.getStyle() ;
					}
					else
					{
						style = null;
					}
					// A column with neither style gets no cell style, so the sheet default
					// applies.
					if(style != null)
					{
						if(!Double.isNaN(numValue) )
						{
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, style.Fill  , format, style.Horizontal, style .Vertical )  ;
						}
						else
						{
							format = style.Format ; 
						}
						if( !Utility.IsNullOrEmpty(mBackgroundColor) && (
								style.Fill == null
								||
								style.Fill.getColor() == null
								||
								style.Fill.getColor().IsTransparent()
						) 
						)
						{
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, new FillStyle(mBackgroundColor)  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
						mWorkSheet.setCellStyle(mCurrentRow , mStartColumn+colIdx, style) ;
					}
				}
	
			}
			else
			{
				// Even rows follow the same area logic as odd rows; without an area style they use
				// only the column style, never Style2.
				if(areaStyle != null)
				{
					style = col.getStyle() ;
					if(style != null)
					{
						if(!Double.isNaN(numValue) )
						{
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
						}
						else
						{
							format = style.Format ; 
						}
						if(style.Fill != null
								&&
								style.Fill.getColor() != null
								&&
								!style.Fill.getColor().IsTransparent()
						)
						{
							style = mWorkBook .CreateCellStyle( areaStyle.Font,  style .Border, style .Fill  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
						else
						{
							style = mWorkBook .CreateCellStyle( areaStyle.Font,  style .Border, areaStyle .Fill  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
					}
					else
					{
						style = areaStyle;
					}
					if(   style != null   )
					{
						if(!Double.isNaN(numValue) )
						{
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, style.Fill  , format, style.Horizontal, style .Vertical )  ;
						}
						else
						{
							format = style.Format ; 
						}
						if( !Utility.IsNullOrEmpty(mBackgroundColor) && (
								style.Fill == null
								||
								style.Fill.getColor() == null
								||
								style.Fill.getColor().IsTransparent()
						) 
						)
						{
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, new FillStyle(mBackgroundColor )  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
						mWorkSheet.setCellStyle(mCurrentRow , mStartColumn+colIdx, style) ;
					}
				}
				else
				{
					// Without an area style the column style is used, plus the sheet background
					// when it has no visible fill.
					style = col.getStyle() ;
					if(  style != null  )
					{
						if(!Double.isNaN(numValue) )
						{
							format =  FormatStyle.getLongOrDoubleFormat(style.Format, numValue)   ;
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, style.Fill  , format, style.Horizontal, style .Vertical )  ;
						}
						else
						{
							format = style.Format ; 
						}
						if( !Utility.IsNullOrEmpty(mBackgroundColor) &&  (
								style.Fill == null
								||
								style.Fill.getColor() == null
								||
								style.Fill.getColor().IsTransparent()
						) 
						)
						{
							style = mWorkBook .CreateCellStyle( style.Font,  style .Border, new FillStyle(mBackgroundColor )  , format, style.Horizontal, CellStyle.enVertical.Center );
						}
						mWorkSheet.setCellStyle(mCurrentRow , mStartColumn+colIdx, style) ;
					}
				}
			}
			// Advanced for every column, including those that wrote empty text, so sheet columns
			// stay aligned with mColumns.
			colIdx++;
		}

		// Exactly one sheet row per fetched row.
		mCurrentRow++;
		return true;
	}

	/**
	 * Header cell Row and Col are offsets from mCurrentRow and mStartColumn. mxRow tracks the
	 * deepest row any cell covers, and the cursor then moves past it. For example, a cell at Row 0
	 * with RowSpan 2 gives mxRow 1, so mCurrentRow grows by 2.
	 */
	protected void WriteHeaderCells() throws IOException
	{
		Iterator<JsonElement>   iterator = null ;
		JsonObject       jObject ;
		int              mxRow = 0 ;
		int              nextRow,nextCol,width ;
		CellRange        fromRange,toRange ;
		boolean          IsNumeric ;
		double           numValue;
		int              row,col,rowSpan,colSpan, styleIndex;
		String           strValue;
		
		// Without header cells the cursor does not move.
		if(mHeaderCells == null)
		{
			return ;
		}
			iterator =  mHeaderCells.iterator();
		while(iterator.hasNext())
		{
			jObject = iterator.next().getAsJsonObject();
   		 	IsNumeric =  Utility.JsonToInteger ( jObject.get("IsNumeric") , 0 )==1;
			row = Utility.JsonToInteger ( jObject.get("Row"), 0 );
			col = Utility.JsonToInteger ( jObject.get("Col"), 0 );
			strValue =  Utility.JsonToString ( jObject.get("Value") , "" ) ;
			rowSpan = Utility.JsonToInteger ( jObject.get("RowSpan"), 1 );
			colSpan = Utility.JsonToInteger ( jObject.get("ColSpan"), 1 );			
		    styleIndex = Utility.JsonToInteger ( jObject.get("Style"), -1 );			
		    width = Utility.JsonToInteger ( jObject.get("Width"), -1 );			
			// A positive Width, given in pixels, sets the column width only for cells spanning
			// fewer than two columns.
			if(width > 0 && colSpan < 2)
			{
				mWorkSheet .setColumnWidth(mStartColumn + col , mWorkBook.getColumnWidthFromPixel( width));
			}
			// An empty value writes nothing, but the cell's merge and style still apply.
			if(!Utility.IsNullOrEmpty(strValue))
			{
			
				if ( IsNumeric )
				{
				 // A numeric cell is read again from the JSON as a double, with 0 as fallback.
				 numValue =  Utility.JsonToDouble ( jObject.get("Value") , 0   );	
				 mWorkSheet.setCellValue(mCurrentRow+row, mStartColumn + col , numValue);  
				}
				else
				{
					mWorkSheet.setCellText(mCurrentRow+row, mStartColumn + col , strValue);
				}
			}
			if ((colSpan > 1 || rowSpan > 1) ) 
			{
				// Clamps the other span when only one exceeds 1, so ColSpan 3 with RowSpan 0
				// merges one row by three columns.
				rowSpan = Math.max(1, rowSpan) ; 
				colSpan = Math.max(1, colSpan) ;  
				fromRange = new CellRange(mCurrentRow+row , mStartColumn + col );
				nextRow = fromRange.getRow()+ rowSpan-1;
				nextCol = fromRange.getColumn()+ colSpan-1;
				mWorkSheet.MergeCell( fromRange.getRow(), fromRange.getColumn(), nextRow, nextCol) ;
				toRange = new CellRange(nextRow,nextCol);
				if(styleIndex > -1)
				{
					// styleIndex must be a valid index into mStyleList, because it is read without
					// a range check; the style is applied to the whole merged range.
					mWorkSheet.setRangeStyle(fromRange .getRangeName() + ":" +toRange .getRangeName(), mStyleList.get(styleIndex)   ) ; 
				}
				mxRow = Math.max( mxRow, row + rowSpan  -1);
			}
			else
			{
				mxRow = Math.max( mxRow, row );
				if(styleIndex > -1)
				{
					mWorkSheet.setCellStyle( mCurrentRow+row, mStartColumn + col , mStyleList.get(styleIndex));
				}
			}
		
		} 
		
		// A header whose cells are all in row 0 and do not span rows moves the cursor down by
		// exactly one row.
		mCurrentRow +=  mxRow + 1;
	}
	/**
	 * For each column that has combo SQL, looks up the SQL text by report code and the column's
	 * DataSource id, decrypts it when flagged and binds packet parameters. It runs the SQL on a
	 * connection for the returned DBMS code and hands the result set to the column. Errors are
	 * logged and not thrown, so a failing column simply gets no combo items and the write goes on.
	 */
	@SuppressWarnings("resource")
	private  void  ExecuteComboItems()
	{
		DataBaseConnectionGroup connGroup = null ;
		 DataBaseConnection conn = null ;
		PreparedStatement     stmt = null ;
		ResultSet          rs = null ;
		CallableStatement cStmt = null ;
		try
		{
			String   sql = null ;
			boolean  enc = false  ;
			String   dbmsCode = null ;
			Iterator<KeyValueItem>   itr = mColumns.getIterator();
			GridColumn     col ;
			 // All connections opened below come from this group and are closed together in the
			 // finally block.
			 connGroup = new DataBaseConnectionGroup();
			while(itr.hasNext())
			{
				col = (GridColumn) itr.next();
				if  (   col.HasComboSQL()  )
				{
					try
					{
						sql = "";
						conn = connGroup.CreateConnection("MTXRPTY", mPacket.UserCode, mPacket.getCancelKey()  ) ;
						sql = "SELECT SQL_TEXT, ISENCRYPT, DBMS_CODE FROM MTX_SQL  WHERE REPORT_CODE = ? "
						    +  " AND SQL_ID = ? ";
						stmt = conn.prepareStatement(sql);
						stmt.setString(1,  mPacket.ReportCode); 
						stmt.setString(2,  col.getDataSource()  ); 
						rs =  stmt.executeQuery();
						sql = null;
						enc = false;
						dbmsCode = null;
						// When several rows match, the last row's values win.
						while(rs.next())
						{
							sql = rs.getString(1);
							// The SQL counts as encrypted only when ISENCRYPT reads "y"; a null
							// flag is read as "n".
							enc =  Utility.StringEquals(Utility.ToString(rs.getString(2),"n"),"y",true);
							dbmsCode =  rs.getString(3);
						}
						rs.close();
						stmt.close();

						sql =  (enc ?  Utility.getDecrypt(  sql ) : sql);
						// Parameters from the packet are bound into the SQL text before the
						// emptiness check decides whether to run it.
						sql =  SQLHelper.getBindingSQL( sql , mPacket );
						if(   !Utility.IsNullOrEmpty( sql )    )
						{
							conn = connGroup.CreateConnection(dbmsCode,  mPacket.UserCode,  mPacket.getCancelKey()  )     ;
							// For procedures, the DbType code decides how rows come back: through
							// an OUT cursor, directly from executeQuery, or from getResultSet
							// after execute.
							if( SQLHelper.IsProcedure(sql) )
							{
		                		  switch( conn.DbType )
		                	      {
		                	      case 1:
		                	      case 8:
		                	      case 11:	
		                	    	  // the procedure returns its rows through an OUT cursor parameter
		                	    	  cStmt = conn.prepareCall(sql); 
		                	    	  cStmt.registerOutParameter(1, oracle.jdbc.driver.OracleTypes.CURSOR);
		                	    	  
		                	    	  // Each procedure path fetches 1000 rows per round trip.
		                	    	  cStmt.setFetchSize( 1000  )    ;
		                	    	  cStmt.execute();
		                	    	  rs = (ResultSet) cStmt.getObject(1);
		                	    	  col.setComboResertSet( rs )    ;
	                				 break;
		                	      case 2:
		                	      case 22:
		                	      case 23:	
		                	    	  cStmt = conn.prepareCall(sql); 
		                	    	  cStmt.setFetchSize( 1000  )    ;
		                	    	  rs =   cStmt.executeQuery();
		                	    	  col.setComboResertSet( rs )    ;
		                	    	  break;                	    	 
		                	      case 4:
		                	      case 42:
		                	      case 91:
		                	    	  cStmt = conn.prepareCall(sql); 
									 cStmt.setFetchSize( 1000  )    ;
		                			  cStmt.execute();
		                			  rs =  cStmt.getResultSet();
		                	    	  col.setComboResertSet( rs )    ;
		                	    	  break;
		                	      // Any other DbType code leaves the column without a combo result
		                	      // set.
		                	      default:
		                	      }
							}
							else
							{
								// Non-procedure SQL runs as a plain prepared query.
								stmt = conn.prepareStatement(sql);
								rs = stmt.executeQuery();
 								col.setComboResertSet( rs )    ;
							}
						}
					}
					catch (Exception ex)
					{
						// A failure for one column is logged, and the loop moves on to the next
						// column.
						LogManager.WriteLog("GridColumn..ExecuteComboItems",ex);   
					} 
				}
			}
		} 
		catch (Exception e)
		{
			LogManager.WriteLog("GridColumn..ExecuteComboItems",e); 
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e2) 
				{
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e2) 
				{
				}
			}
			if(cStmt != null)
			{
				try
				{
					cStmt.close();
				}
				catch (Exception e2) 
				{
				}
			}
			// The connection group is closed last, after its statements and result sets.
			if(connGroup != null)
			{
				connGroup.Close();
				connGroup = null ;
			}
		}
	}
	/**
	 * Sets the flag checked by ReadFetch and forwards to the executor once Write has created it;
	 * ReadFetch also calls this when it detects a cancel.
	 */
	@Override
    public void Cancel()  
    {
    	mIsCanceled = true;
    	if(cancelSupport != null)
    	{
    		LogManager.WriteLog("DataGridWriter Cancel Call");
    		cancelSupport.Cancel();
    	}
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
	 * Expires once more than max(SESSION_TIME, 1800) seconds have passed since creation. With
	 * SESSION_TIME 600 the window is still 1800 s, so an object created at time t reports true
	 * after t + 1800 s.
	 */
	@Override
	public boolean IsExpired() {
		Calendar cl = Calendar.getInstance();
		Date now = new Date();
		int timeSecond =   Math.max(XMatrix.SESSION_TIME,1800);
		cl.setTime(getCreateDate());
		cl.add(Calendar.SECOND, timeSecond);
		if(now.compareTo(cl.getTime()) > 0)
		{
			return true;
		}
		return false;
	}
}
