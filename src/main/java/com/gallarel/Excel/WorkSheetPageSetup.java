/*
 * Holds a worksheet's print settings as public fields and renders them into the strings a sheet
 * writer needs: print-title and print-area references qualified by the sheet name, and header and
 * footer text built from Excel's section codes.
 */
package com.gallarel.Excel;

import com.gallarel.Data.Utility;

public class WorkSheetPageSetup {

	public String PrintTitleRows = "";
	public String PrintTitleColumns;	
	
	public double LeftMargin = 0.7;
	public double RightMargin = 0.7;
	public double TopMargin = 0.75;
	public double BottomMargin = 0.75;
	public double HeaderMargin = 0.3;
	public double FooterMargin = 0.3;

	public String LeftHeader;
	public String CenterHeader;
	public String RightHeader;
	
	public String LeftFooter;
	public String CenterFooter;
	public String RightFooter;
	
	public String PrintArea;
	
	public String Orientation; // landscape / portrait

	public int Zoom = 0;

	public WorkSheetPageSetup() {
		
		LeftHeader = "";
		CenterHeader = "";
		RightHeader = "";
		
		LeftFooter = "";
		CenterFooter = "";
		RightFooter = "";
		
		this.Orientation = "";
		this.PrintArea = "";
	}
		
	public boolean hasHeader() {
		// True when any of the three parts is non-empty.
		return !(Utility.IsNullOrEmpty(LeftHeader) && Utility.IsNullOrEmpty(CenterHeader) && Utility.IsNullOrEmpty(RightHeader));
	}

	public boolean hasFooter() {
		return !(Utility.IsNullOrEmpty(LeftFooter) && Utility.IsNullOrEmpty(CenterFooter) && Utility.IsNullOrEmpty(RightFooter));
	}

	public boolean hasPrintTitle() {			
		return  !(Utility.IsNullOrEmpty(this.PrintTitleRows) && Utility.IsNullOrEmpty(this.PrintTitleColumns));
		
	}
	
	/**
	 * Columns come before rows, joined by a comma, each prefixed with the sheet name as given:
	 * sheet "Data", columns "$A:$B" and rows "$1:$2" give "Data!$A:$B,Data!$1:$2".
	 */
	public String getPrintTitleArea(String sheetName) {
		String text = "";
		if(!Utility.IsNullOrEmpty(this.PrintTitleColumns)) {
			text += sheetName + "!" + this.PrintTitleColumns;
		}

		if(!Utility.IsNullOrEmpty(this.PrintTitleRows)) {
			if(!Utility.IsNullOrEmpty(text))
				text += ",";
			
			text += sheetName + "!" + this.PrintTitleRows;
		}		
		
		return text;		
	}

	public boolean hasPrintArea() {
		return !(Utility.IsNullOrEmpty(this.PrintArea));
	}
	
	/**
	 * Does not check PrintArea, which is appended even when empty.
	 */
	public String getPrintArea(String sheetName) {
		return sheetName + "!" + this.PrintArea;
	}
	
	public String getHeaderText() {
		String text = "";
		if(!Utility.IsNullOrEmpty(LeftHeader)) {
			// The '&' of the &L, &C and &R section codes is written already escaped as "&amp;" for
			// XML, and each part is escaped too: left "Page" and right "X" give
			// "&amp;LPage&amp;RX".
			text += "&amp;L" + Utility.getXmlEscape(LeftHeader);
		}
		
		if(!Utility.IsNullOrEmpty(CenterHeader)) {
			text += "&amp;C" + Utility.getXmlEscape(CenterHeader);
		}		

		if(!Utility.IsNullOrEmpty(RightHeader)) {
			text += "&amp;R" + Utility.getXmlEscape(RightHeader);
		}
				
		return text;
	}
	
	public String getFooterText() {
		String text = "";
		if(!Utility.IsNullOrEmpty(LeftFooter)) {
			text += "&amp;L" +  Utility.getXmlEscape(LeftFooter);
		}
		
		if(!Utility.IsNullOrEmpty(CenterFooter)) {
			text += "&amp;C" + Utility.getXmlEscape(CenterFooter);
		}		

		if(!Utility.IsNullOrEmpty(RightFooter)) {
			text += "&amp;R" + Utility.getXmlEscape(RightFooter);
		}
		
		return text;
	}
}
