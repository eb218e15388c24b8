/*
 * Holds the settings for the data labels of one chart series: which parts of a label to show,
 * extra label texts, a placement, and a nested style object with colors, opacity, border and font.
 * The placement is kept as an enum but can be read and written as an int code from 0 to 8, in enum
 * declaration order, for callers that store positions as numbers. The style object is created with
 * the label and handed out by getStyle, so changes made through it change this label. Dispose
 * drops both the style and the text list; after that getStyle returns null and TextList is null.
 */
package com.gallarel.Excel.Chart.series;

import java.util.Vector;

/**
 * 데이터 레이블
 */
public class DataLabel
{
	/***값표시*/
	public boolean ShowValue;
	/***항목이름표시*/
	public boolean ShowCategoryName;
	/***계열이름표시*/
	public boolean ShowSeriesName;
	/***텍스트목록*/
	public Vector<String> TextList;
	/**
	 * Placement of the labels; it starts at Center and changes only through setPositionType.
	 */
	private enDataLabelPosition mPosition;
	/**
	 * Created once in the constructor and never replaced; only Dispose sets it to null.
	 */
	private DataLabelStyle mStyle;
	/***데이터 레이블 위치*/
	public enum enDataLabelPosition
	{
		/***중앙*/
		Center,
		/***안쪽끝*/
		InEnd,
		/***안쪽기준*/
		InBase,
		/***바깥쪽끝*/
		OutEnd,
		/***왼쪽*/
		Left,
		/***오른쪽*/
		Right,
		/***위쪽*/
		Top,
		/***아래쪽*/
		Bottom,
		/***최적크기*/
		Auto
		
	}
	/**
	 * 클래스 생성자
	 */
	public DataLabel()
	{
		// A new label shows nothing, has an empty text list, sits at Center (code 0) and has a
		// default style.
		ShowValue = false;
		ShowCategoryName = false;
		ShowSeriesName = false;
		TextList = new Vector<String>();
		mPosition = enDataLabelPosition.Center;
		mStyle = new DataLabelStyle();
	}
	/**
	 * Position의 Getter
	 */
	public enDataLabelPosition getPosition()
	{
		return mPosition;
	}
	/**
	 * Position의 타입을 구해옵니다
	 */
	public int getPositionType()
	{
		// Each constant maps to its declaration index, e.g. OutEnd gives 3 and Auto gives 8. This
		// is the same order setPositionType reads, so a code read here and written back gives the
		// same position.
		int retP = 0;
		if (mPosition.equals(enDataLabelPosition.Center))
		{
			retP = 0;
		}
		else if (mPosition.equals(enDataLabelPosition.InEnd))
		{
			retP = 1;
		}
		else if (mPosition.equals(enDataLabelPosition.InBase))
		{
			retP = 2;
		}
		else if (mPosition.equals(enDataLabelPosition.OutEnd))
		{
			retP = 3;
		}
		else if (mPosition.equals(enDataLabelPosition.Left))
		{
			retP = 4;
		}
		else if (mPosition.equals(enDataLabelPosition.Right))
		{
			retP = 5;
		}
		else if (mPosition.equals(enDataLabelPosition.Top))
		{
			retP = 6;
		}
		else if (mPosition.equals(enDataLabelPosition.Bottom))
		{
			retP = 7;
		}
		else if (mPosition.equals(enDataLabelPosition.Auto))
		{
			retP = 8;
		}
		return retP;
	}
	/**
	 * Position의 타입을 설정합니다
	 */
	public void setPositionType(int pos)
	{
		// Codes outside 0..8 match no case and leave the position unchanged, e.g.
		// setPositionType(9) keeps the current value.
		switch (pos)
		{
		case 0:
			mPosition = enDataLabelPosition.Center;
			break;
		case 1:
			mPosition = enDataLabelPosition.InEnd;
			break;
		case 2:
			mPosition = enDataLabelPosition.InBase;
			break;
		case 3:
			mPosition = enDataLabelPosition.OutEnd;
			break;
		case 4:
			mPosition = enDataLabelPosition.Left;
			break;
		case 5:
			mPosition = enDataLabelPosition.Right;
			break;
		case 6:
			mPosition = enDataLabelPosition.Top;
			break;
		case 7:
			mPosition = enDataLabelPosition.Bottom;
			break;
		case 8:
			mPosition = enDataLabelPosition.Auto;
			break;
		}
	}
	
	/**
	 * 데이터 레이블 스타일
	 */
	public DataLabelStyle getStyle()
	{
		return mStyle;
	}
	/**
	 * 자원을 해제합니다
	 */
	public void Dispose()
	{
		// After this the object cannot be used further: getStyle returns null and any use of
		// TextList throws NullPointerException.
		if(mStyle != null)
		{
			mStyle = null;
		}
		if(TextList != null)
		{
			// Clearing before the reference is dropped also empties the list for any caller still
			// holding the same Vector.
			TextList.clear();
			TextList = null;
		}
	}
		
	/**
	 * Non-static inner class, so an instance needs an enclosing DataLabel; the one a label uses is
	 * made in the DataLabel constructor.
	 */
	public class DataLabelStyle
	{
		private String mBackgroundColor;
		private double mOpacity;
		private int mBorderWidth;
		private String mBorderColor;
		private String mFontColor;
		private int mFontSize;
		private boolean mIsItalic;
		private boolean mIsBold;
		private String mFontFamliy;
		/**
		 * 클래스 생성자 
		 */
		public DataLabelStyle()
		{
			// Colors are hex text without '#'. Background and border colors start empty, while
			// text starts black (000000) at size 11, and opacity starts at 0.2.
			mBackgroundColor = "";
			mOpacity = 0.2;
			mBorderWidth = 0;
			mBorderColor = "";
			mFontColor = "000000";
			mFontSize = 11;
			mIsItalic = false;
			mIsBold = false;
			mFontFamliy = "";
		}
		/**
		 * BackgroundColor의 Getter
		 */
		public String getBackgroundColor()
		{
			return mBackgroundColor;
		}
		/**
		 * BackgroundColor의 Setter
		 */
		public void setBackgroundColor(String color)
		{
			// Strips every '#' and upper-cases the rest, e.g. "#ff8800" is stored as "FF8800"; a
			// null color throws NullPointerException.
			mBackgroundColor = color.replace("#", "").toUpperCase();
		}
		/**
		 * Opacity의 Getter
		 */
		public double getOpacity()
		{
			return mOpacity;
		}
		/**
		 * Opacity의 Setter
		 */
		public void setOpacity(double op)
		{
			// Stored as given, with no range check.
			mOpacity = op;
		}
		/**
		 * BorderWidth의 Getter
		 */
		public int getBorderWidth()
		{
			return mBorderWidth;
		}
		/**
		 * BorderWidth의 Setter
		 */
		public void setBorderWidth(int w)
		{
			mBorderWidth = w;
		}
		/**
		 * BorderColor의 Getter
		 */
		public String getBorderColor()
		{
			return mBorderColor;
		}
		/**
		 * BorderColor의 Setter
		 */
		public void setBorderColor(String col)
		{
			// Same normalization as the background color, including the NullPointerException on
			// null.
			mBorderColor = col.replace("#", "").toUpperCase();
		}
		/**
		 * FontColor의 Getter
		 */
		public String getFontColor()
		{
			return mFontColor;
		}
		/**
		 * FontColor의  Setter
		 */
		public void setFontColor(String col)
		{
			// Same normalization again; among the text setters, only the font family one stores
			// its text unchanged.
			mFontColor = col.replace("#", "").toUpperCase();
		}
		/**
		 * FontSize의  Getter
		 */
		public int getFontSize()
		{
			return mFontSize;
		}
		/**
		 * FontSize의  Setter
		 */
		public void setFontSize(int size)
		{
			mFontSize = size;
		}
		/**
		 * IsItalic의  Getter
		 * 
		 */
		public boolean getIsItalic()
		{
			return mIsItalic;
		}
		/**
		 * IsItalic의  Setter
		 */
		public void setIsItalic(boolean isItalic)
		{
			mIsItalic = isItalic;
		}
		/**
		 * IsBold의  Getter
		 */
		public boolean getIsBold()
		{
			return mIsBold;
		}
		/**
		 * IsBold의  Setter
		 */
		public void setIsBold(boolean isBold)
		{
			mIsBold = isBold;
		}
		/**
		 * FontFamliy의  Getter
		 */
		public String getFontFamliy()
		{
			return mFontFamliy;
		}
		/**
		 * FontFamliy의  Setter
		 */
		public void setFontFamliy(String ff)
		{
			mFontFamliy = ff;
		}
		
	}
	
}
