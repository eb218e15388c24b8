/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser.nodes;

/**
 * One column reference of a query block.
 */
public class TObjectName {
	private final String mColumnName;

	public TObjectName(String columnName) {
		mColumnName = columnName;
	}

	/** The column name as written (quotes kept), without table or schema qualifier. */
	public String getColumnNameOnly() {
		return mColumnName;
	}
}
