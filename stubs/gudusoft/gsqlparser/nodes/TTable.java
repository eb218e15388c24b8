/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser.nodes;

/**
 * A table source of a query block: a real table, or a sub-query, CTE name or table function
 * (isBaseTable false), with the columns the block references through it.
 */
public class TTable {
	private final String mFullName;
	private final boolean mBaseTable;
	private final TObjectNameList mObjectNameReferences = new TObjectNameList();

	public TTable(String fullName, boolean baseTable) {
		mFullName = fullName;
		mBaseTable = baseTable;
	}

	/** True for a real table; false for a sub-query, a CTE name or a table function. */
	public boolean isBaseTable() {
		return mBaseTable;
	}

	/**
	 * The qualified name as written (e.g. scott.emp, "S"."T", [dbo].[emp]); for a sub-query or a table
	 * function its alias, or null without one.
	 */
	public String getFullName() {
		return mFullName;
	}

	/** The columns of this table referenced in its query block. */
	public TObjectNameList getObjectNameReferences() {
		return mObjectNameReferences;
	}
}
