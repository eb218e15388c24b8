/*
 * A query parameter whose name also serves as its KeyValueItem Key, plus a type code.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueItem;

class QueryParam extends KeyValueItem {
	public String Name;
	public int ParamType;
	
	public QueryParam(String name, int pType) {
		Name = name;
		Key = name;
		ParamType = pType;
	}
}
