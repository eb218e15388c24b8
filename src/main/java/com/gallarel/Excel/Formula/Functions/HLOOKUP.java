/*
 * Formula function that looks up a value in the top row of a range and returns the cell a given
 * number of rows below it in the same column. A numeric lookup value is compared as a double,
 * either for equality or by keeping the largest header below it. A text lookup value needs
 * range_lookup set to false and is matched with SUMIF.StringMatchParsor, where the first matching
 * column wins.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotAvaliableException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class HLOOKUP implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotValueException, DividezeroException, NotAvaliableException {
		// HLOOKUP(0,A1:B3,2,False)
		FormulaRangeArea table_array = (FormulaRangeArea)params[1];
		// The second argument must be a FormulaRangeArea, and getArgumentType asks for an address
		// at that index.
		RangeArea area = table_array.getRangeArea();
		// The row index is one-based in the formula and becomes an offset from the top row, so 2
		// reads the row just under the headers; the fallback of 1 gives offset 0, the header row
		// itself.
		int row_inex_num = Utility.ToInteger(params[2], 1) - 1;
		boolean range_lookup = true;
		// With no fourth argument the lookup stays approximate.
		if(params.length > 3)
			range_lookup = Utility.ToBoolean(params[3], true);
		if(Utility.IsNumericType(params[0]))
		{
			// Value
			double lookup_value = Utility.ToDouble(params[0], 0.0);
			int findIdx = -1;
			double selectValue = 0;
			if(range_lookup) // TRUE
			{
				// Null header cells are skipped, and the rest are converted with 0.0 as the
				// fallback. With headers 10, 20 and 30, a lookup of 25 keeps the column of 20,
				// while a lookup of 20 returns at once.
				for(int c = area.getLeft(); c <= area.getRight(); c++)
				{
					Object rngValue = table_array.getRangeValue(area.getTop(), c);
					if(rngValue != null)
					{
						double v1 = Utility.ToDouble(rngValue, 0.0);
						// Found
						if(v1 == lookup_value)
							return table_array.getRangeValue(area.getTop() + row_inex_num, c);
						// Keeps the largest header value below the lookup value, together with its
						// column.
						if(v1 < lookup_value && (findIdx < 0 || v1 > selectValue))
						{
							selectValue = v1;
							findIdx = c;
						}
					}
				}
				// With every header value above the lookup value nothing is found.
				if(findIdx > 0)
					return table_array.getRangeValue(area.getTop() + row_inex_num, findIdx);
			}
			else
			{
				// Exact mode returns the cell under the first header equal to the lookup value.
				for(int c = area.getLeft(); c <= area.getRight(); c++)
				{
					Object rngValue = table_array.getRangeValue(area.getTop(), c);
					if(rngValue != null)
					{
						double v2 = Utility.ToDouble(rngValue, 0.0);
						if(lookup_value == v2)
							return table_array.getRangeValue(area.getTop() + row_inex_num, c);
					}
				}
			}
		}
		else
		{
			if(range_lookup)
			{
				throw new NotAvaliableException("HLOOKUP not support range lookup = TRUE ");
			}
			
			String lookup_value = Utility.ToString(params[0], "");
			SUMIF.StringMatchParsor starParsor = new SUMIF.StringMatchParsor(lookup_value);
			for(int c = area.getLeft(); c <= area.getRight(); c++)
			{
				Object rngValue = table_array.getRangeValue(area.getTop(), c);
				if(rngValue != null)
				{
					String tmp = Utility.ToString(rngValue, "");
					if(starParsor.Match(tmp))
					{
						return table_array.getRangeValue(area.getTop() + row_inex_num, c);
					}
				}
			}
		}
		// Every search that finds nothing ends in this not-available error.
		throw new NotAvaliableException();
	}

	@Override
	public String getName() {
		return "HLOOKUP";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 3 || params.length == 4;
	}
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	switch(idx)
     	{
     	case 0:
     		return enFunctionArgumentType.Any;
     	case 1:
     		return enFunctionArgumentType.Address;
     	case 2:
     		return enFunctionArgumentType.Number;
     	case 3:
     		return enFunctionArgumentType.Boolean;
     	}
     	return enFunctionArgumentType.None;
     }

}
