/*
 * Spreadsheet DATE function, plus the shared date conversion helper getDate. Evalute turns year,
 * month and day arguments into a java.util.Date through Calendar. getDate turns a Date, an Excel
 * serial number, a single-cell range or date or time text into a Date. DATEVALUE and DAY call
 * getDate.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.InvalidateParameterException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class DATE implements IFunction {

	@Override
	public Object Evalute(Object[] params,FunctionContext context) throws InvalidateParameterException,ReferenceException {

		// These defaults only matter if fewer than three arguments arrive, because Validate
		// requires exactly three.
		int year=1900;
		int month=0;
		int day=1;
		int len=params.length;
		for(int i=0;i<len;i++){
			// -1 stays as the marker for an unusable value. A range with more than one cell never
			// replaces it, so it fails the check below.
			int intValue=-1;
			if(params[i] instanceof FormulaRangeArea){
				FormulaRangeArea area=(FormulaRangeArea) params[i];
				if(area.IsSingleCell()){
					Object[] arrValues=area.getRangeValues();
					if(arrValues.length>0){
						// Only the first value of a single-cell range is used.
						intValue=Utility.ToInteger(arrValues[0],-1);
					}
				}
			}
			else {
				intValue=Utility.ToInteger(params[i],-1);
			}
			// Negative or unconvertible parts raise InvalidateParameterException naming the
			// one-based argument position. Zero passes, so DATE(2020,0,1) becomes December 2019.
			if(intValue<0){
				throw new InvalidateParameterException("DATE PART Parameter Index =" +(i+1));
			}
			switch(i){
			case 0:
				year=intValue;
				break;
			case 1:
				// Calendar months are zero-based, so the spreadsheet month 3 becomes 2 (March).
				month=intValue-1;
				break;
			case 2:
				day=intValue;
				break;
			}
		}
		// The time of day is midnight, and Calendar rolls overflow forward. For
		// example, month 13 of 2020 gives January 2021.
		Calendar cal=Calendar.getInstance();
		// clear resets every field, including the time fields, before the date is set.
		cal.clear();
		cal.set(year, month, day);
		return cal.getTime();		
	}

	@Override
	public String getName() {
		return "DATE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length==3;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}
	
	/**
	 * Returns null, never throws, when the value cannot be read as a date; exceptions are logged.
	 * Order of attempts: Date returned as is, number as an Excel serial day count, text via
	 * Utility.ToDate, then text via HSSFDateUtil.convertTime.
	 */
	public static Date getDate(Object value){
		try {
			if(value==null){
				return null;
			}
			else if(value instanceof FormulaRangeArea){
				// A single-cell range is replaced by its cell value and falls through to the
				// number and text checks below.
				FormulaRangeArea area=(FormulaRangeArea) value;
				if(area.IsSingleCell()){
					Object[] arrValues=area.getRangeValues();
					if(arrValues.length>0){
						value=arrValues[0];
					}
				}
			}
			else if(value instanceof Date){
				return (Date) value;
			}
			if(COUNT.IsNumberValue(value)){
				// Numbers use the Excel serial date system, so whole days count from the Excel
				// epoch and the fraction is the time of day.
				return HSSFDateUtil.getJavaDate(Utility.ToDouble(value,-1.0));
			}
			String text=Utility.ToString(value,"");
			if(Utility.IsNullOrEmpty(text)){
				return null;
			}
			Date retDate=Utility.ToDate(text);
			if(retDate!=null) {
				return retDate;
			}
			// Text that is not a date is tried as a time of day; a parse failure lands in the
			// empty catch and yields null.
			try {
				double dValue= HSSFDateUtil.convertTime(text);
				retDate=HSSFDateUtil.getJavaDate(dValue);
				if(retDate==null){
					return null;
				}
				return retDate;
			} catch (Exception e) {
				// text is not a time value either
			}
			return null;
		}
		catch(Exception ex){
			LogManager.WriteLog("DATE.getDate", ex);
			return null;
		}
		
	}
}
