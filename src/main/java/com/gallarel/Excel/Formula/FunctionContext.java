/*
 * Carries the state of one formula evaluation: the sheet, the current and original cell, a
 * value-only flag and the names already used. It resolves a reference string, which is either a
 * workbook defined name or a parsed address, to a sheet and area. The result is either wrapped as
 * a FormulaRangeArea or evaluated cell by cell.
 */
package com.gallarel.Excel.Formula;

import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.NameRange;
import com.gallarel.Excel.NameRangeList;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.script.IDisposable;

import java.util.ArrayList;
import java.util.TreeMap;

public class FunctionContext implements IDisposable
{
	private WorkSheet mWorkSheet;
	private CellRange mRange;

	private CellRange  mOriginalRange;
	
	/**
	 * Used as a set, with each name stored as both key and value.
	 */
	private TreeMap<String,String> mUsageRanges;

	public boolean IsCalculationValueOnly;

	public FunctionContext()
	{
		mUsageRanges = new TreeMap<String,String>();
	}

	public FunctionContext(WorkSheet ws, CellRange originalRange,boolean isCalculateValueOnly)
	{
		mWorkSheet = ws;
		mRange = originalRange;
		mOriginalRange =originalRange;
		IsCalculationValueOnly = isCalculateValueOnly;
		mUsageRanges = new TreeMap<String,String>();
	}

	/**
	 * Throws NullPointerException after Dispose, or when the no-argument constructor left the
	 * sheet unset.
	 */
	public WorkBook getWorkBook()
	{
		return mWorkSheet.getWorkBook();
	}

	public WorkSheet getWorkSheet()
	{
		return mWorkSheet;
	}

	public CellRange getRange()
	{
		return mRange;
	}
	
	public CellRange getOriginalRange()
	{
		return mOriginalRange;
	}

	/**
	 * Changes only the current range; getOriginalRange keeps the constructor's cell.
	 */
	public void setRange(CellRange rng) throws NotAvaliableException
	{
		mRange = rng;
	}

	/**
	 * True the first time a name is recorded, false on every repeat.
	 */
	public boolean setUsageRange(String name)
	{
		if (mUsageRanges.containsKey(name))
			return false;
		mUsageRanges.put(name, name);
		return true;
	}

	public FormulaRangeArea getRangeArea(FunctionContext context, String rng) throws ReferenceException
	{
		WorkBook wb = this.getWorkBook();
		WorkSheet ws = this.mWorkSheet;
		if (wb.Names.ContainsKey(rng))
		{
			NameRange nrg = wb.Names.get(rng);

			return new FormulaRangeArea(nrg.getWorkSheet(), new RangeArea(nrg), context);
		}
		else
		{
			NameRangeList nrl = new NameRangeList(wb, null, rng);

			RangeArea area = nrl.getFirstRageArea();

			// An unknown or absent sheet name falls back to this context's sheet.
			if (wb.HasWorkSheet(area.WorkSheetName))
			{
				ws = wb.getWorkSheet(area.WorkSheetName);
			}

			return new FormulaRangeArea(ws, area, context);
		}

	}
	public Object[] getRangeValues(FunctionContext context, String rng) throws ReferenceException
	{
		WorkBook wb = this.getWorkBook();
		WorkSheet ws = this.mWorkSheet;
		RangeArea area;
		if (wb.Names.ContainsKey(rng))
		{
			NameRange nrg = wb.Names.get(rng);

			area = new RangeArea(nrg);

			// Unlike getRangeArea, a defined name without a sheet keeps this context's sheet.
			if (nrg.getWorkSheet() != null)
			{
				ws = nrg.getWorkSheet();
			}
		}
		else
		{
			NameRangeList nrl = new NameRangeList(wb, null, rng);

			area = nrl.getFirstRageArea();

			if (wb.HasWorkSheet(area.WorkSheetName))
			{
				ws = wb.getWorkSheet(area.WorkSheetName);
			}
		}


		if (ws == null) throw new ReferenceException("Sheet not found[" + rng + "]");

		ArrayList<Object> result = new ArrayList<Object>();		

		// Row-major and unclipped, with null for absent cells: rows 1–2 by columns 1–3 give
		// (1,1),(1,2),(1,3),(2,1),(2,2),(2,3).
		for (int r = area.getTop(); r <= area.getBottom(); r++)
		{
			for (int c = area.getLeft(); c <= area.getRight(); c++)
			{
				CellRange range = ws.getHasRange(r, c);
				if (range == null)
				{
					result.add(null);
				}
				else
				{
					// Calculation uses the context argument, not this object.
					result.add(range.Calculate(context, this.getWorkBook(), ws));
				}
			}
		}

		return result.toArray();
	}

	@Override
	public void Dispose() {
		mWorkSheet = null;
		mRange = null;


		// The null check lets Dispose run twice.
		if (mUsageRanges != null)
		{
			mUsageRanges.clear();
			mUsageRanges = null;
		}

	}
}
