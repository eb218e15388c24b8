package com.gallarel.istudio.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;

/**
 * Dataset executor of iGrid reports, loaded by name by services.IGridService: runs the data sets
 * of the grid's .ds file, parameters bound from the request packet, and returns one table per
 * data set that carries the data set's OutputAddress. The .ds text is
 * {"DataSets":[{"Name":"T1","ConnectionCode":"MTXRPTY","SQL":"SELECT ... WHERE X = :VS_X","OutputAddress":"'V1'!$B$3"}]}.
 */
public class IGridExecutorService extends DataSourceExecutor implements IGridExecuteSupport
{
	public IGridExecutorService()
	{
	}

	/**
	 * Tables are named by Name ("DATA" plus the position when empty), run on ConnectionCode
	 * (empty = MTXRPTY); the caller fetches them and then calls Close.
	 */
	@Override
	public DataSet ExecuteDataSet(String queryText, Packet packet) throws DataException
	{
		// The executor is registered for cancel before the definition is parsed or any query runs.
		Begin(packet.getCancelKey());
		JsonElement jDataSets;
		try
		{
			JsonObject jRoot = new JsonParser().parse(queryText).getAsJsonObject();
			jDataSets = jRoot.get("DataSets");
		}
		catch (Exception ex)
		{
			throw new DataException("IGridExecutorService: invalid dataset definition", ex);
		}
		// A missing or non-array DataSets is refused; an empty array returns an empty DataSet.
		if (jDataSets == null || !jDataSets.isJsonArray())
		{
			throw new DataException("IGridExecutorService: DataSets is empty");
		}

		DataSet ds = new DataSet();
		int index = 0;
		for (JsonElement jEle : jDataSets.getAsJsonArray())
		{
			// Entries that are not objects are skipped and get no position. For [1, {}], the
			// object becomes DATA1.
			if (jEle == null || !jEle.isJsonObject()) continue;
			JsonObject jDataSet = jEle.getAsJsonObject();
			index++;
			String name = Utility.JsonToString(jDataSet.get("Name"), "");
			if (Utility.IsNullOrEmpty(name, true)) name = "DATA" + index;
			String sql = Utility.JsonToString(jDataSet.get("SQL"), "");
			if (Utility.IsNullOrEmpty(sql, true))
			{
				// An empty SQL stops the whole request. Tables run before it keep their
				// connections open until Close.
				throw new DataException("IGridExecutorService: SQL of DataSet " + name + " is empty");
			}
			DataTable table = ExecuteTable(ds, name, Utility.JsonToString(jDataSet.get("ConnectionCode"), ""), sql, packet);
			// A missing OutputAddress is set as "".
			table.setOutputAddress(Utility.JsonToString(jDataSet.get("OutputAddress"), ""));
		}
		return ds;
	}
}
