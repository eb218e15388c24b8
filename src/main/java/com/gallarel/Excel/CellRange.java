/*
 * Represents one worksheet cell by its 1-based row and column, its A1-style name, a typed value
 * (text, number, boolean, date serial or an error kind), an optional style, formula and string
 * property map. Calculate runs the formula through the shared FunctionParsor, stores the result
 * according to its Java type, turns formula exceptions into error kinds and then returns a Java
 * value chosen by the cell type. It skips re-evaluation when mCalculateIndex already equals the
 * workbook's CalculateIndex, so each cell is worked out once per pass. The text methods (write
 * value, binding value, XML, HTML, JSON) read that typed state, and static helpers convert between
 * indices and address strings.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.FunctionParsor;
import com.gallarel.Excel.Formula.InvalidateOperatorException;
import com.gallarel.Excel.Formula.InvalidateParameterException;
import com.gallarel.Excel.Formula.NotAvaliableException;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotSupportFunctionException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.Color;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * Implements both Comparable and Comparator with the same row-then-column order, so cells can be
 * sorted naturally or one instance can serve as a comparator.
 */
public class CellRange extends Object implements java.lang.Comparable<CellRange>, Comparator<CellRange>
{
	/**
	 * Created lazily by setProperty; stays null until the first property is set and becomes null
	 * again after Dispose, so getProperties may return null.
	 */
	private TreeMap<String, String> mCellProperties;
	/**
	 * Leaves row and column at 0 and the cell type, control type and name null until setters fill
	 * them.
	 */
	public CellRange()
	{
		super();
	}
	/**
	 * Parses an A1-style address by scanning right to left: '$' is skipped, each letter adds its
	 * 1–26 value times a power of 26 to the column, and each digit adds its value times a power of
	 * 10 to the row. For "$B$12", '2' and '1' give row 12 and 'B' gives column 2; for "AA1", the
	 * columns are 1 + 1*26 = 27. Any other character is ignored, and letters and digits are
	 * counted wherever they sit.
	 */
	public CellRange(String address)
	{
		mCellType = enCellType.Empty;
		mCellControlType = enCellControlType.Text;
		if(address.indexOf('!')>=0) address = Utility.ReplaceAll(address, "!", "");
		// Parsing works on an uppercased, trimmed copy, but mRangeName keeps the address as
		// passed, minus any '!'.
		String val = address.toUpperCase().trim();
		mRangeName = address;
		mColumn = 0;
		mRow= 0;
	
		int xlsBit = 1;
		int decimal = 1;
		char[] chars = val.toCharArray();
		for(int i=chars.length-1;i>=0;i--)
		{
			if(chars[i]=='$') continue;
			if (chars[i] >= 'A' && chars[i] <= 'Z')
			{
				mColumn += (1 + (chars[i] - 'A')) * xlsBit;
				xlsBit *= 26;
			}
			else if(chars[i]>='0' && chars[i]<='9')
			{
				mRow +=  (chars[i]-'0') * decimal;
				decimal *= 10;
			}
		}		

	}
	/**
	 * The name is always rebuilt from the indices, so it is in canonical form, such as "C5".
	 */
	public CellRange(int row,int col)
	{
		mCellType = enCellType.Empty;
		mCellControlType = enCellControlType.Text;
		mRow = row;
		mColumn = col;
		mRangeName = CellRange.getRangeAddress(row, col);
	}
	/**
	 * Also sets the control type and a conditional background colour parsed from the given string.
	 */
	public CellRange(int row,int col,enCellControlType ctype,String color)
	{
		mCellType = enCellType.Empty;
		mCellControlType = ctype;
		mRow = row;
		mColumn = col;
		mRangeName = CellRange.getRangeAddress(row, col);
		mConditionBackgroundColor = new Color(color);		
	}
	/**
	 * Both indices are 1-based, so an address with no digits or no letters gives 0 and is invalid.
	 */
	public boolean IsValidateAddress()
	{
		return (mRow>0 && mColumn>0);
	}
    public String getProperty(String name)
    {
        if(mCellProperties!=null && mCellProperties.containsKey(name))
        {
            return mCellProperties.get(name);
        }
        return null;
    }
    public void setProperty(String name,String value)
    {
        if(mCellProperties==null)
        {
            mCellProperties = new TreeMap<String,String>();
        }
        // The remove is not needed for correctness, since put alone replaces an existing key with
        // the same result.
        mCellProperties.remove(name);
        mCellProperties.put(name, value);     
    }
    public void removeProperty(String name)
    {
        if(mCellProperties==null)
        {
            return;
        }
        mCellProperties.remove(name);
    }
    /**
     * Returns the live map rather than a copy, or null when no property was ever set.
     */
    public TreeMap<String, String> getProperties()
    {
        return mCellProperties;
    }
	private int mRow;
	public int getRow()
	{
		return mRow;
	}
	private int mColumn;
	public int getColumn()
	{
		return mColumn;
	}
    /**
     * Each index setter rebuilds mRangeName so that the name and the indices stay in sync.
     */
    public void setColumn(int idx)
    {
        mColumn = idx;
        mRangeName = getRangeAddress(mRow,mColumn)  ; 
        
    }
    public void setRow(int idx)
    {
        mRow = idx;
        mRangeName = getRangeAddress(mRow,mColumn)  ; 
    }
	private String mRangeName;
	public String getRangeName()
	{
		return mRangeName;
	}
    public void setRangeName(int row,int col)
    {
        mRow = row;
        mColumn = col;
        mRangeName = getRangeAddress(row, col) ;        
    }
	private String mCellText;
	/**
	 * Only the text and type change; a previous mCellValue stays in place but is ignored by
	 * String-type readers.
	 */
	public void setCellText(String value)
	{
		mCellText = value;
		mCellType = enCellType.String;
	}
	public String getCellText()
	{
		if(mCellText != null) return mCellText;
		else return "";
	}
	/**
	 * The date is held as a spreadsheet serial number in mCellValue. Calculate passes null text,
	 * and the renderers then format the serial instead.
	 */
	public void setDateValue(String text,double dateValue)
	{
	    mCellText = text;
	    mCellValue = dateValue;
        mCellType = enCellType.DateTime;
	}
	private Number mCellValue;
	/**
	 * Null, NaN and infinite values read as 0.0 here, while getCalculateCellValue returns NaN and
	 * infinity unchanged.
	 */
	public Number getCellValue()
	{
		if(mCellValue==null) return 0.0;
		if(Double.isNaN(mCellValue.doubleValue()) || Double.isInfinite(mCellValue.doubleValue())) return 0.0;
		else return mCellValue;
	}
	public void setCellValue(Number value)
	{
	    // NaN or infinity is stored as a double and tagged NotNumber, which renders as #NUM!. A
	    // null argument makes doubleValue throw; the catch swallows this and the null is stored as
	    // a Number-type cell that reads as 0.0.
	    try
        {
            if(Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue()))
            {
                mCellValue = value.doubleValue();
                mCellType = enCellType.NotNumber;
                return;
            }
        
        }
        catch(Exception ex)
        {
            
        }
        mCellValue = value;
		mCellType = enCellType.Number;
	}
    public Number getCalculateCellValue()
    {
        if(mCellValue==null) return 0.0;
        return mCellValue;
    }
    public void setCellValue(Boolean value)
    {
        // A boolean is kept both as 1/0 and as "TRUE"/"FALSE", so numeric and text readers both
        // work.
        mCellValue = value?1:0;
        mCellText = value?"TRUE":"FALSE";
        mCellType = enCellType.Boolean;        
    }
	/**
	 * -1 means the cell has not been calculated in any pass; Calculate compares it with the
	 * workbook's CalculateIndex.
	 */
	private int mCalculateIndex=-1;
	public void setCalculateIndex(int value)
	{
		mCalculateIndex = value;
	}
	private CellStyle mCellStyle;
	public CellStyle getCellStyle()
	{
		return mCellStyle;
	}
	public void setCellStyle(CellStyle value)
	{
		mCellStyle = value;
	}
	private String mFormula;
	public String getFormula()
	{
		return mFormula;
	}
	public void setFormula(String formula)
	{
		mFormula = formula;
	}
	public boolean RemoveFormula;
	
	/**
	 * Chooses one of three paths: the cell was already computed in this pass, it has no formula,
	 * or the formula is evaluated. All paths that reach the final switch then return the stored
	 * value as a Java object.
	 */
	public Object Calculate(FunctionContext context,WorkBook wb,WorkSheet ws) throws ReferenceException
	{
		if(mCalculateIndex == wb.CalculateIndex) {
		}
		else if(Utility.IsNullOrEmpty(getFormula()))
		{
		
		}
		else
		{
			try
			{
						
				FunctionParsor parser = FunctionParsor.Instance();
				parser.CheckAddressValidate(this,wb,ws);
                // A false result from setUsageRange is treated as a circular reference. The
                // originating cell from the context is tagged CircularError and stamped with this
                // pass so it is not evaluated again, and null is returned without changing this
                // cell.
                if(!context.setUsageRange(this.mRangeName))
                {
                    CellRange ori = context.getOriginalRange();
                    if(ori!=null)
                    {
                        LogManager.WriteLog("CellRange.Calculate(Range=" + ori.getRangeName()+", Formula="+ori.getFormula()+
                                ")",new Exception("(Circular Reference Error)The address specified in the formula is incorrect."));
                        ori.setCellType(enCellType.CircularError);
                        ori.setCalculateIndex(wb.CalculateIndex);
                    }
                    return null;
                }				
				// The context must point at this cell before evaluation, so relative references
				// inside the formula resolve against it.
				context.setRange(this);
				String formula =  getFormula();
				
				// A formula that is exactly "#REF!" marks the cell RefError without parsing.
				if(Utility.StringEquals("#REF!",formula))
				{
					this.mCellType =  enCellType.RefError;
					return null;
				}
				
				// Parse loads the formula into the shared parser instance, and Evalute then runs
				// that parsed form against the context, so the two calls must stay together and in
				// this order.
				parser.Parse(formula,wb);
				LogManager.Debug("CellRange Calculate", "Address="+ mRangeName +", Formula="+formula);	

				Object value = parser.Evalute(context);
				// If a nested evaluation tagged this very cell CircularError, the result is thrown
				// away and the cell becomes NotAvaliable (#N/A).
				if(this.mCellType == enCellType.CircularError) 
				{
				    this.mCellType = enCellType.NotAvaliable;
				}
				else
				{
                    // A range result is accepted only when it covers one cell. A larger area
                    // throws NotAvaliableException, which the catch below maps to NotAvaliable.
                    if(value instanceof FormulaRangeArea)
                    {
                        FormulaRangeArea retArea =(FormulaRangeArea)value;
                        if(!retArea.IsSingleCell())
                        {
                            throw new NotAvaliableException("Result is RangeArea");
                        }
                        Object[] values = retArea.getRangeValues();
                        value = values[0];
                    }
    				
    				// A null result leaves the previous type and value untouched.
    				if(value!=null)
    				{
    				    
    					if(value instanceof Date)
    					{
    						// A Date becomes a spreadsheet serial through HSSFDateUtil, and the
    						// final switch turns it back into a Date.
    						double dValue = HSSFDateUtil.getExcelDate( (java.util.Date) value);
    						setDateValue(null,dValue);
    					}
    					else if(value instanceof Boolean)
    					{
    					    setCellValue((Boolean)value);
    					}
    					else if(Utility.IsNumericType(value))
    					{
                            if(value instanceof Double)
                            {
                                setCellValue((Double)value);
                            }
                            else if(value instanceof Long)
                            {
                                setCellValue((Long)value);
                            }
                            else if(value instanceof Integer)
                            {
                                setCellValue((Integer)value);
                            }
                            else if(value instanceof BigDecimal)
                            {
                                setCellValue(((BigDecimal)value).doubleValue());
                            }
                            else if(value instanceof Number)
                            {
                                setCellValue(((Number)value).doubleValue());
                            }
                            else
                            {
                                setCellValue(Utility.ToDouble(value,0.0));
                            }
    					}
    					else 
    					{
    						// Any other result is stored as text.
    						setCellText(Utility.ToString(value, ""));
    					}				
    				}
				}				
			}
			catch(NotNumberException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotNumber;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", NotNumberException=" + ex.getMessage());
			}
            catch(NotValueException ex)
            {
                if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotValue;
                LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", NotValueException=" + ex.getMessage());
            }  
			catch(NotSupportFunctionException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotSupportFunction;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", NotSupportFunctionException=" + ex.getMessage());
			}
			catch(InvalidateParameterException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.DivideZero;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", InvalidateParameterException=" + ex.getMessage());
			}
            catch(DividezeroException ex)
            {
                if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.DivideZero;
                LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", DividezeroException=" + ex.getMessage());
            }
            catch(ParseException ex)
            {
                if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotAvaliable;
                LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", ParseException=" + ex.getMessage());
            }
			catch(ReferenceException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.RefError;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", ReferenceException=" + ex.getMessage());
				// Only ReferenceException is rethrown. The stamp in the switch below is then
				// skipped, and the caller sees the exception.
				throw ex;
			}
			catch(InvalidateOperatorException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotAvaliable;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", InvalidateOperatorException=" + ex.getMessage());
			}
			catch(NotAvaliableException ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotAvaliable;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", NotAvaliableException=" + ex.getMessage());
			}
			catch(Exception ex)
			{
				if(context.IsCalculationValueOnly || this.mCellType ==enCellType.Empty) mCellType = enCellType.NotAvaliable;
				LogManager.WriteLog("Range="+ getRangeName() + ",Formula="+ getFormula() + ", NotAvaliableException=" + ex.getMessage());
			}

		}
		
		// Stamps the cell with the current pass and converts the state to a Java value. Boolean
		// comes from a non-zero value, or from the "TRUE" text when the value is null. DateTime
		// becomes a Date, and Number and NotNumber keep NaN or infinity. Empty, String-less error
		// kinds and anything else return null.
		switch(mCellType)
		{
		case Boolean:
			mCalculateIndex = wb.CalculateIndex;
			return mCellValue!=null?mCellValue.intValue()!=0 :     "TRUE".equals(this.mCellText);
		case String:
			mCalculateIndex = wb.CalculateIndex;
			return getCellText();
		case DateTime:
			{
				mCalculateIndex = wb.CalculateIndex;
				double dValue = this.getCellValue().doubleValue();
				return HSSFDateUtil.getJavaDate(dValue);
			}
		case Number:
			mCalculateIndex = wb.CalculateIndex;
			return this.getCalculateCellValue();
		case NotNumber:
		    mCalculateIndex = wb.CalculateIndex;
	        return this.getCalculateCellValue();
	    default:		
			mCalculateIndex = wb.CalculateIndex;
		}
		return null;
	}
	private enCellType mCellType;
	public static enum  enCellType
        {
            Empty, 
            String,
            Number,
            DivideZero,
            RefError,
            NotAvaliable,
            NotSupportFunction, 
            NotValue,
            NotNumber,
            Boolean,
            DateTime, 
            CircularError,
        }

	public enCellType getCellType()
	{
		return mCellType;
	}
	/**
	 * Setting RefError also rewrites the formula to "=#REF!", so getWriteFormula then yields
	 * "#REF!".
	 */
	public void setCellType(enCellType t)
	{
		mCellType = t;
        switch(mCellType)
        {
            case RefError:
                mFormula ="=#REF!";
                break;		
        }

	}
	public boolean IsEmpty()
	{
		// A blank cell that carries a style is not empty.
		return mCellStyle ==null  && mCellType == enCellType.Empty;
	}
    private enCellControlType mCellControlType;
    public enCellControlType getCellControlType()
    {
        return mCellControlType;
    }
    public void setCellControlType(enCellControlType cellControlType)
    {
        mCellControlType = cellControlType;
    }
    public static enum enCellControlType
    {
        None,
        Text,
        SingleBar,
        FileCelLRange,
        
        
    }

    private Color mConditionBackgroundColor;
    public Color getConditionBackgroundColor()
    {
        return mConditionBackgroundColor;
    }
    /**
     * Both colour setters also switch the control type to SingleBar.
     */
    public void setConditionBackgroundColor(String color)
    {
        mConditionBackgroundColor = new Color(color);
        mCellControlType = enCellControlType.SingleBar;
    }
    public void setConditionBackgroundColor(int r,int g,int b,double a)
    {
        mConditionBackgroundColor = new Color(r,g,b,a);
        mCellControlType = enCellControlType.SingleBar;
    }

    /**
     * Gives the raw stored value as a string: text for String and Boolean, the number for Number
     * and DateTime (a date gives its serial), and "" for Empty and every error kind.
     */
    public String getRangeWriteValue()
    {
        switch(this.mCellType)
        {
        case String:
        case Boolean:
            {
                if (mCellText != null)  return mCellText;
                else  return "";
            }
        case Number:
        case DateTime:
            {
                return  Utility.getNumberToString(this.mCellValue);
            }
        default:
            return "";
        
        }
    }
    /**
     * Recalculates first when a formula is present, using a context built with true as its third
     * argument. Any exception is swallowed and the context is always disposed. A date produced by
     * Calculate has null text, so it returns "" here.
     */
    public String getQueryBindingValue(WorkSheet ws)
    {
        if(!Utility.IsNullOrEmpty(mFormula))
        {
            FunctionContext context = new FunctionContext(ws,this,true);
            try
            {
                this.Calculate(context, ws.getWorkBook(),ws);
            }
            catch(Exception ex)
            {
                
            }            
            context.Dispose();
        }
        switch(this.mCellType)
        {
        case DateTime:
        case String:
        case Boolean:
            {
                if (mCellText != null)  return mCellText;
                else  return "";
            }
        case Number:
            {
                return  Utility.getNumberToString(this.mCellValue);
            }
        default:
            return "";
        
        }        
    }
	/**
	 * Drops one leading '=', so "=SUM(A1:A3)" gives "SUM(A1:A3)"; no formula gives "".
	 */
	public String getWriteFormula()
	{
		if(Utility.IsNullOrEmpty(mFormula))
		{
			return "";
		}
		else
		{
			if(mFormula.startsWith("="))
			{
				return mFormula.substring(1);
			}
			else
			{
				return mFormula;
			}
		}		
	}

    /**
     * Text is XML-escaped. A DateTime without text is formatted from its serial by the style
     * format when there is one. A Number uses a non-empty style format and otherwise prints an
     * Integer or a double, and each error kind gets its spreadsheet code.
     */
    public String getRangeXMLText()
    {
        switch(this.mCellType)
        {
            case Boolean:
            case String:
            {
                if (mCellText != null)
                {
                    return Utility.getXmlEscape( "" + mCellText);
                }
                else
                {
                    return "";
                }
            }
            case DateTime:
            {
                if (this.mCellText != null)
                {
                    return Utility.getXmlEscape("" + mCellText);
                }
                else
                {
                    if (this.mCellStyle != null && mCellStyle.Format != null)
                    {
                        return Utility.getXmlEscape( mCellStyle.Format.getDateFormatText(getCellValue().doubleValue(), Utility.getNumberToString(getCellValue().doubleValue())));
                    }
                    else
                    {
                        return Utility.getXmlEscape(  Utility.getNumberToString(getCellValue().doubleValue()));
                    }
                }
            }
            case Number:
            {
                if (this.mCellStyle != null && mCellStyle.Format != null && !mCellStyle.Format.IsEmpty())
                {
                    FormatValue fmtValue = this.mCellStyle.Format.getFormatValue(this.mCellValue.doubleValue());
                    return  fmtValue.Text;
                }
                else
                {
                    if (this.mCellValue instanceof Integer)
                    {
                        return   Utility.getNumberToString(mCellValue.intValue());
                    }
                    else
                    {
                        return  Utility.getNumberToString(mCellValue.doubleValue());
                    }
                }
            }
            case NotNumber:
            {
                return "#NUM!";
            }
            case DivideZero:
            {
                return "#DIV/0!";
            }
            case RefError:
            {
                return "#REF!";
            }
            case NotAvaliable:
            {
                return "#N/A";
            }
            case NotValue:
            {
                return "#VALUE!";
            }			
            case NotSupportFunction:
            {
                return "#NAME?";
            }
            default:
            {
                return "";
            }
        }
    }

    /**
     * Mirrors getRangeXMLText, but produces HTML text. NotSupportFunction falls into the default
     * "".
     */
    public FormatValue getHtmlText()
    {
        switch(this.mCellType)
        {
        case Boolean:
        case String:
            {
                if (this.mCellText != null) return new  FormatValue( Utility.ToHtmlText(this.mCellText));
                else return new  FormatValue("");
            }
        case DateTime:
            {
                if (this.mCellText != null) return new  FormatValue(this.mCellText);
                else
                {
                    if (this.mCellStyle != null && mCellStyle.Format != null)
                    {
                        return new  FormatValue(mCellStyle.Format.getDateFormatText(getCellValue().doubleValue(), Utility.getNumberToString(Double.valueOf(getCellValue().doubleValue()))));
                    }
                    else
                    {
                        return new  FormatValue( Utility.getNumberToString(Double.valueOf(getCellValue().doubleValue())));
                    }
                }
            }
        case Number:
            {
                FormatValue fValue = null;
                if (this.mCellStyle != null && mCellStyle.Format != null && !mCellStyle.Format.IsEmpty())
                {
                    fValue = this.mCellStyle.Format.getFormatValue(this.mCellValue.doubleValue());
                    // Only the formatted text is HTML-escaped; any other data in the FormatValue
                    // returned by the format is kept.
                    fValue.Text =  Utility.ToHtmlText(fValue.Text);
                }
                else
                {
                    if (this.mCellValue instanceof Integer)
                    {
                        fValue = new FormatValue( Utility.getNumberToString( Integer.valueOf(mCellValue.intValue())),"");
                    }
                    else
                    {
                        fValue = new FormatValue( Utility.getNumberToString(Double.valueOf(mCellValue.doubleValue())),"");
                    }
                }
                return fValue;
            }
        case NotNumber:
            return new  FormatValue("#NUM!");
        case DivideZero:
            return new  FormatValue("#DIV/0!");
        case RefError:
            return new  FormatValue("#REF!");
        case NotAvaliable:
            return new  FormatValue("#N/A");
        case NotValue:
            return new  FormatValue("#VALUE!");
        default:
            return new FormatValue("");
        }
    }

    /**
     * Same branches as getHtmlText but with no escaping. Number reads through getCellValue, so NaN
     * prints as 0, and every error kind falls into the default "".
     */
    public FormatValue getJsonText()
    {
        switch(this.mCellType)
        {
        case Boolean:
        case String:
            if (this.mCellText != null) return new  FormatValue(this.mCellText);
            else return new  FormatValue("");
        case DateTime:
            if (this.mCellText != null) return new  FormatValue(this.mCellText);
            else
            {
                if (this.mCellStyle != null && mCellStyle.Format != null)
                {
                    return new  FormatValue(mCellStyle.Format.getDateFormatText(this.getCellValue().doubleValue(), Utility.getNumberToString(Double.valueOf(this.getCellValue().doubleValue()))));
                }
                else
                {
                    return new  FormatValue( Utility.getNumberToString(Double.valueOf(this.getCellValue().doubleValue())));
                }
            }
        case Number:
            {
                if (this.mCellStyle != null && mCellStyle.Format != null && !mCellStyle.Format.IsEmpty())
                {
                    return this.mCellStyle.Format.getFormatValue(this.getCellValue().doubleValue());
                }
                else
                {
                    if (this.mCellValue instanceof Integer)
                    {
                        return new FormatValue( Utility.getNumberToString(Integer.valueOf(this.getCellValue().intValue())));
                    }
                    else
                    {
                        return new FormatValue( Utility.getNumberToString(Double.valueOf(this.getCellValue().doubleValue())));
                    }
                }
            }
        default:
            return new  FormatValue("");
        }
    }
	/**
	 * Converts the column into bijective base 26. For col 28: modulo 27%26=1 gives 'B', and
	 * dividend becomes (28-1)/26=1; then modulo 0 gives 'A' and dividend becomes 0, so row 3
	 * yields "AB3". A column of 0 or below adds no letters, leaving only the row digits.
	 */
	public static String getRangeAddress(int row,int col)
	{		

		try
		{
			 String columnName = "";
			 int modulo;
			     int dividend= col;
			     while( dividend > 0)
			     {
			            modulo = (dividend - 1) % 26;
			            columnName = (char) (65 + modulo) + columnName;
			            dividend = (dividend - modulo) / 26;
			     }
			 return columnName + row;
		}
		catch(Exception ex)
		{
			return null;
		}		
	}
    /**
     * Reads letters right to left as base-26 digits with A=1, so "AB" gives 2*1 + 1*26 = 28. After
     * uppercasing, any character outside A–Z gives -1, an empty name gives 0, and a null name
     * throws inside the try and also gives -1.
     */
    public static Integer getColumnIndex(String columnName)
    {		

        try
        {
                int retVal = 0;
                columnName = columnName.toUpperCase();
                char[] arrs = columnName.toCharArray();
                int  powCnt = 0;
                for(int i=arrs.length-1;i>=0;i--)
                {
                	int ansiNo = (short)arrs[i];
                    if (ansiNo < 65 || ansiNo > 90) return -1;
                    ansiNo -= 64;
                    retVal += (int)(Math.pow(26 , powCnt) * ansiNo);
                    ++powCnt;
                }
            	return retVal;
        }
        catch(Exception ex)
        {
        	return -1;
        }        
    }	
	
	/* 절대적인 표로 변환한다.*/
	public static String getAbsoluteRangeName(String  rangeName)
	{
	
		String sheetName  = "";
		// A sheet prefix is taken only when splitting on '!' gives exactly two parts.
		// "Sheet1!B2:C10" becomes "Sheet1!$B$2:$C$10", and a single cell such as "B2" becomes
		// "$B$2".
		String[] names = rangeName.split("!");
		String cellName = "";
		
		if(names.length==2)
		{
			sheetName = names[0];
			cellName = names[1];
		}
		else
		{
			cellName = names[0];
		}
		
		String result = "" ;
		if(!Utility.IsNullOrEmpty(sheetName)) result = sheetName + "!";
		
		names = cellName.split(":");
		if(names.length == 2)
		{
			result += getAbsoluteCellName(names[0]) + ":" + getAbsoluteCellName(names[1]);
		}
		else
		{
			result += getAbsoluteCellName(names[0]);
		}
		return result;		
	}
	/**
	 * Keeps only characters A–Z and 0–9, in order, so existing '$' signs are dropped and re-added
	 * and lowercase letters are not collected.
	 */
	private static String getAbsoluteCellName(String name)
	{
		char[] chars = name.toCharArray();
		
		String columnName = "";
		String rowIndex = "";
		for(int i=0;i<chars.length;i++)
		{
			if(chars[i]>='A' && chars[i]<='Z')
			{
				columnName += chars[i];
			}
			else if(chars[i]>='0' && chars[i]<='9')
			{
				rowIndex += chars[i];
			}
		}
		
		return "$" + columnName + "$" +rowIndex;
	}
	
	public String toString()
	{
		return "Row:" + this.mRow + ", Column:" + this.mColumn + ",Address:" + this.mRangeName;
	}

	@Override
	public int compare(CellRange  o1,CellRange  o2) 
	{
		if(o1.getRow() > o2.getRow()) return 1	;
		else if(o1.getRow() < o2.getRow()) return -1;
		else
		{
			if(o1.getColumn() > o2.getColumn()) return 1	;
			else if(o1.getColumn() < o2.getColumn()) return -1;
			else return 0;
		
		}
	}
	@Override
	public int compareTo(CellRange o) {
		return compare(this,o);
	}
	/**
	 * Releases the value, text, style, colour and property map, but keeps the indices, name, type
	 * and formula.
	 */
	public void Dispose()
	{
		if(mCellProperties!=null)
		{
			mCellProperties.clear();
			mCellProperties = null;
		}
		mCellText = null;
		mCellValue = null;
		mConditionBackgroundColor = null; 
		mCellStyle = null;
	}
    /**
     * Both iterator methods return an iterator that yields this cell once.
     */
    public Iterator<CellRange> iteratorCellRange() throws IOException
    {
        return new CellRangeIterator(this);
        
    }
    public Iterator<CellRange> iteratorCondition() throws IOException
    {
        return new CellRangeIterator(this);
        
    }    
	/**
	 * A one-shot iterator over its owning cell; remove does nothing.
	 */
	class CellRangeIterator implements Iterator<CellRange> 
	{
		CellRange cellRange;
		
		public CellRangeIterator(CellRange cRange) 
		{
		    this.cellRange = cRange;
        }		

		/**
		 * Counts calls to next, so hasNext is true only before the first next.
		 */
		private int pos = 0;

		@Override
		public boolean hasNext() 
		{
			if (pos >=1)
				return false;
			else
				return true;
		}
		@Override
		public CellRange next() 
		{
			pos++;
			return cellRange;
		}
		@Override
		public void remove() 
		{
	
		}
	}    
}
