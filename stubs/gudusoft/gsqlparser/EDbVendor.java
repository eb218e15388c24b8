/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser;

/**
 * SQL dialect a TGSqlParser is built for; ParsorHelper maps the DBMS kinds onto these. dbvmssql and
 * dbvsybase read [quoted] names, dbvmysql backslash escapes in strings, and dbvoracle leaves out
 * pseudo-columns (SYSDATE, ROWNUM, ...); the others parse alike.
 */
public enum EDbVendor {
	/**
	 * Fewer vendors than the library's EDbVendor.
	 */
	dbvoracle, dbvsybase, dbvmssql, dbvdb2, dbvteradata, dbvmysql, dbvpostgresql, dbvgreenplum, dbvnetezza, dbvansi
}
