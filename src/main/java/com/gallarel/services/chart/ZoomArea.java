/*
 * Rectangle in data values from the view JSON; calculate drops points outside [X1, X2] by [Y1, Y2]
 * unless the area is empty.
 */
package com.gallarel.services.chart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.DataException;
import com.gallarel.Data.Utility;

public class ZoomArea {
	public int X2;
	public int Y2;
	public int X1;
	public int Y1;

	public ZoomArea() {
	}

	public ZoomArea(JsonElement ele) throws DataException {
		if ((ele == null) || (ele.isJsonNull()))
			throw new DataException("[ZoomArea]Json Element Is Null");
		JsonObject jObject = ele.getAsJsonObject();

		// With all four keys missing, X1 0, X2 1, Y1 0 and Y2 1 form a non-empty area.
		this.X2 = Utility.JsonToInteger(jObject.get("X2"), 1);
		this.Y2 = Utility.JsonToInteger(jObject.get("Y2"), 1);
		this.X1 = Utility.JsonToInteger(jObject.get("X1"), 0);
		this.Y1 = Utility.JsonToInteger(jObject.get("Y1"), 0);
	}
	
	/**
	 * Empty when either side has zero extent, such as X1 = X2 = 5; the bounds are ints, so the
	 * test is exact.
	 */
	public boolean IsEmpty() {
		return (( this.X1-this.X2 == 0) || (this.Y1 - this.Y2 == 0) );
	}

	public String getHashCommand() {
		return this.X1 +"|" + this.Y1 +"|" + this.X2 +"|" + this.Y2 +"|";
	}
}
