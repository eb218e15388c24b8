/*
 * Holds legend settings and writes the chart's c:legend element from them. A new legend starts at
 * the bottom, enabled and without overlay, and disabling it suppresses the element entirely.
 */
package com.gallarel.Excel.Chart;

import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;

public class Legend {
	
	public Legend() {

		Position = enLegendPosition.Bottom;
	}
	
	public enum enLegendPosition {
		Right, RightTop, Top, Bottom, Left
	}

	public enLegendPosition Position;

	/**
	 * Stored as an int; only the value 1 emits an overlay element, and any other value leaves it
	 * out.
	 */
	private int mIsOverLay = 0;

	public int getLegendOverLay() {
		return mIsOverLay;
	}

	public void setLegendOverLay(int over) {
		mIsOverLay = over;
	}

	private boolean mEnabled = true;

	public boolean getLegendEnabled() {
		return mEnabled;
	}

	public void setLegendEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void Write(ExcelWriter writer) throws IOException {
		// A disabled legend writes nothing, so the chart XML then has no c:legend at all.
		if (getLegendEnabled()){
			writer.write("<c:legend>");
			// A null Position makes this switch throw. RightTop maps to "tr", and Right or any
			// unlisted value maps to "r".
			switch (this.Position) {
			case Left:
				writer.write("<c:legendPos val=\"l\"/>");
				break;
			case Top:
				writer.write("<c:legendPos val=\"t\"/>");
				break;
			case Bottom:
				writer.write("<c:legendPos val=\"b\"/>");
				break;
			case RightTop:
				writer.write("<c:legendPos val=\"tr\"/>");
				break;
			case Right:
			default:
				writer.write("<c:legendPos val=\"r\"/>");
				break;
			}
	
			writer.write("<c:layout/>");
			if (this.getLegendOverLay() == 1) {
				writer.write("<c:overlay val=\"1\"/>");
			}

			writer.write("</c:legend>");
		}
	}
}
