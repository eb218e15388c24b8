package com.gallarel.Excel.Style;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * Maps RGB colours to palette indexes of an .xls workbook. A colour the palette holds is used as
 * is; another one replaces a palette entry not handed out yet (from index 63 down; 8 black and 9
 * white, the callers' defaults, are kept); when all 56 are taken the most similar entry is used.
 */
public class HSSFColorPallette
{
	private static final short FIRST_INDEX = 8;
	private static final short LAST_INDEX = 63;

	private HSSFPalette mPalette;
	private HashMap<Integer, Short> mColorIndexes = new HashMap<Integer, Short>();
	private HashSet<Short> mUsedIndexes = new HashSet<Short>();
	private short mNextFreeIndex = LAST_INDEX;

	public HSSFColorPallette(HSSFWorkbook wb)
	{
		mPalette = wb.getCustomPalette();
		// Black and white are marked used, so getFreeIndex never overwrites them.
		mUsedIndexes.add(HSSFColor.BLACK.index);
		mUsedIndexes.add(HSSFColor.WHITE.index);
	}

	/**
	 * The palette index of the colour; defaultIndex for a null or empty colour. The alpha part is
	 * ignored.
	 */
	public short getColor(Color color, short defaultIndex)
	{
		if (color == null || color.IsEmpty()) return defaultIndex;

		// Example: (255, 128, 0) gives 0xFF8000. Two colours differing only in alpha share an
		// index.
		int rgb = (color.Red << 16) | (color.Green << 8) | color.Blue;
		Short index = mColorIndexes.get(rgb);
		if (index != null) return index;

		// HSSFPalette takes signed bytes, so 128..255 become negative here with the same bits.
		byte red = (byte) color.Red;
		byte green = (byte) color.Green;
		byte blue = (byte) color.Blue;
		HSSFColor hssfColor = mPalette.findColor(red, green, blue);
		if (hssfColor == null)
		{
			short free = getFreeIndex();
			if (free > 0)
			{
				mPalette.setColorAtIndex(free, red, green, blue);
				hssfColor = mPalette.getColor(free);
			}
			else
			{
				// No palette entry is free, so the nearest existing colour is used.
				hssfColor = mPalette.findSimilarColor(red, green, blue);
			}
		}
		if (hssfColor == null) return defaultIndex;

		// An index found in the palette is marked used too, so later colours never overwrite it.
		mUsedIndexes.add(hssfColor.getIndex());
		mColorIndexes.put(rgb, hssfColor.getIndex());
		return hssfColor.getIndex();
	}

	/**
	 * The highest palette index not handed out yet, or -1.
	 */
	private short getFreeIndex()
	{
		for (short i = mNextFreeIndex; i >= FIRST_INDEX; i--)
		{
			if (!mUsedIndexes.contains(i))
			{
				// The next search starts below this index. Higher indexes are not looked at again.
				mNextFreeIndex = (short) (i - 1);
				return i;
			}
		}
		mNextFreeIndex = FIRST_INDEX - 1;
		return -1;
	}
}
