/*
 * Chart drawing size in pixels from the view JSON; calculate divides the data range by Width and
 * Height, which default to 1 when absent.
 */
package com.gallarel.services.chart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.DataException;
import com.gallarel.Data.Utility;

public class ViewPort {
	public int Width;
	public int Height;


	public ViewPort() {
	}

	public ViewPort(JsonElement ele) throws DataException {
		if ((ele == null) || (ele.isJsonNull()))
			throw new DataException("[ViewPort]Json Element Is Null");
		JsonObject jObject = ele.getAsJsonObject();

		this.Width = Utility.JsonToInteger(jObject.get("Width"), 1);
		this.Height = Utility.JsonToInteger(jObject.get("Height"), 1);
	}
	
	/**
	 * Part of the JSON cache key, so each viewport size gets its own JSON file.
	 */
	public String getHashCommand() {
		return this.Width +"|" + this.Height+"|";
	}
}
