/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser.nodes;

import java.util.ArrayList;

/**
 * The column references of one table in one query block, in the order they are written.
 */
public class TObjectNameList extends ArrayList<TObjectName> {
	public TObjectName getObjectName(int index) {
		return get(index);
	}
}
