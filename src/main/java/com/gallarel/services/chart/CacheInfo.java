/*
 * Holds the data-cache lifetime from the view JSON and decides whether a cache file written at a
 * given time has gone stale.
 */
package com.gallarel.services.chart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.DataException;
import com.gallarel.Data.Utility;

import java.util.Calendar;
import java.util.Date;

public class CacheInfo {
	public int ExpireMinutes;


	public CacheInfo() {
		this.ExpireMinutes = -1;
	}

	public CacheInfo(JsonElement ele) throws DataException {
		if ((ele == null) || (ele.isJsonNull()))
			throw new DataException("[CacheInfo]Json Element Is Null");
		JsonObject jObject = ele.getAsJsonObject();

		// A Cache node without ExpireMinutes gives 1 minute, unlike the -1 of the no-argument
		// constructor.
		this.ExpireMinutes = Utility.JsonToInteger(jObject.get("ExpireMinutes"), 1);
	}
	
	public boolean IsExpired(Date date) {
		// 계속 캐쉬에 있으면
		if (this.ExpireMinutes < 0) return false;
		
		// 매번 파일에서 읽으라면
		if (this.ExpireMinutes == 0) return true;
		
		// Stale only once now is strictly after date plus ExpireMinutes: a file from 10:00 with 5
		// minutes is still fresh at exactly 10:05.
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		cl.add(Calendar.MINUTE, this.ExpireMinutes);

		Date now = new Date();

		if (now.compareTo(cl.getTime()) > 0)
			return true;
		
		return false;
	}
}
