/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.TTableList;

import java.util.ArrayList;
import java.util.List;

/**
 * One query block (a SELECT, INSERT, UPDATE, DELETE or MERGE, or the node of a set operation) with
 * its own table sources and the statements nested in it.
 */
public class TCustomSqlStatement {
	/** The table sources of this query block only. */
	public final TTableList tables = new TTableList();
	/** The vendor of the parser that produced this statement. */
	public EDbVendor dbvendor;
	private final List<TCustomSqlStatement> mStatements = new ArrayList<TCustomSqlStatement>();

	TCustomSqlStatement(EDbVendor vendor) {
		dbvendor = vendor;
	}

	/** Nested statements: CTE bodies, sub-queries, the branches of a set operation. */
	public List<TCustomSqlStatement> getStatements() {
		// A plain List here; the library returns a TStatementList.
		return mStatements;
	}
}
