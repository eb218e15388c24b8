/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser.nodes;

import java.util.ArrayList;

/**
 * The table sources of one query block.
 */
public class TTableList extends ArrayList<TTable> {
	public TTable getTable(int index) {
		return get(index);
	}
}
