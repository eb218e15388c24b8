/*
 * Stand-in for the commercial General SQL Parser (gudusoft.gsqlparser) API, written from its callers
 * in com.gallarel.sqlParsor (Audit, SqlValidator, ParsorHelper) with only the members they use. The
 * parsing itself is handed on to JSqlParser 5.4 (com.github.jsqlparser:jsqlparser) in TGSqlParser.
 */
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.TObjectName;
import gudusoft.gsqlparser.nodes.TTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeDelete;
import net.sf.jsqlparser.statement.merge.MergeInsert;
import net.sf.jsqlparser.statement.merge.MergeOperation;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Parses sqltext with JSqlParser and turns each statement into a tree of query blocks
 * (TCustomSqlStatement): the table sources of every block, the columns it references per table
 * (aliases resolved, correlated references given to the outer block's table) and its nested
 * statements. One parser may be reused: every parse() replaces the previous results.
 */
public class TGSqlParser {
	/** The SQL text to parse; one or more statements separated by semicolons. */
	public String sqltext;
	/** The statements of the last successful parse, one per statement of the text. */
	public List<TCustomSqlStatement> sqlstatements = new ArrayList<TCustomSqlStatement>();

	/** Unquoted names that Oracle reads as pseudo-columns or functions, not as columns of a table. */
	private static final Set<String> ORACLE_PSEUDO_COLUMNS = new HashSet<String>(Arrays.asList("SYSDATE", "SYSTIMESTAMP", "ROWNUM", "LEVEL", "USER", "UID"));

	private final EDbVendor mVendor;
	private String mErrorMessage = "";

	public TGSqlParser(EDbVendor vendor) {
		mVendor = vendor;
	}

	/**
	 * Parses sqltext. Returns 0 on success; otherwise 1, with no statements and the reason in
	 * getErrormessage().
	 */
	public int parse() {
		sqlstatements = new ArrayList<TCustomSqlStatement>();
		mErrorMessage = "";
		try {
			// Only quoting and escapes vary by vendor here; the library parses each vendor with
			// its own grammar.
			boolean brackets = mVendor == EDbVendor.dbvmssql || mVendor == EDbVendor.dbvsybase;
			boolean backslash = mVendor == EDbVendor.dbvmysql;	// 'it\'s'
			for (Statement statement : CCJSqlParserUtil.parseStatements(sqltext, p -> p.withSquareBracketQuotation(brackets).withBackslashEscapeCharacter(backslash))) {
				sqlstatements.add(statement(statement, null, Collections.<String>emptySet()));
			}
			return 0;
		} catch (Exception ex) {
			// JSQLParserException for a syntax error; anything else thrown inside the parser counts as a failure too
			sqlstatements = new ArrayList<TCustomSqlStatement>();
			mErrorMessage = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			return 1;
		}
	}

	/** The reason the last parse() failed; empty after a successful one. */
	public String getErrormessage() {
		return mErrorMessage;
	}

	/** A query block being built: its statement, the names its tables answer to, the enclosing block and the CTE names in scope. */
	private final class Scope {
		final TCustomSqlStatement mStatement = new TCustomSqlStatement(mVendor);
		final List<String[]> mNames = new ArrayList<String[]>();	// per table: alias, name, full name (normalized)
		final Scope mOuter;
		final Set<String> mCtes;

		Scope(Scope outer, Set<String> ctes) {
			mOuter = outer;
			mCtes = ctes;
		}
	}

	/** Collects the columns of expressions into a block; sub-queries become nested statements of it. */
	private final class Columns extends ExpressionVisitorAdapter<Void> {
		private final Scope mScope;

		Columns(Scope scope) {
			super(null);
			mScope = scope;
		}

		@Override
		public <S> Void visit(Column column, S context) {
			column(mScope, column, null);
			return null;
		}

		@Override
		public <S> Void visit(ParenthesedSelect select, S context) {
			mScope.mStatement.getStatements().add(select(select, mScope, mScope.mCtes));
			return null;
		}

		@Override
		public <S> Void visit(Select select, S context) {
			mScope.mStatement.getStatements().add(select(select, mScope, mScope.mCtes));
			return null;
		}

		@Override
		public <S> Void visit(AnyComparisonExpression any, S context) {
			mScope.mStatement.getStatements().add(select(any.getSelect(), mScope, mScope.mCtes));
			return null;
		}

		@Override
		public <S> Void visit(AllColumns all, S context) {
			return null;	// COUNT(*) and the like; a * select item is handled in select()
		}

		@Override
		public <S> Void visit(AllTableColumns all, S context) {
			return null;
		}
	}

	private TCustomSqlStatement statement(Statement statement, Scope outer, Set<String> ctes) {
		if (statement instanceof Select) {
			return select((Select) statement, outer, ctes);
		}
		Scope scope;
		if (statement instanceof Insert) {
			Insert insert = (Insert) statement;
			scope = scope(insert.getWithItemsList(), outer, ctes);
			TTable target = from(scope, insert.getTable());
			if (insert.getColumns() != null) {
				for (Column column : insert.getColumns()) {
					column(scope, column, target);
				}
			}
			if (insert.getSelect() instanceof Values) {
				expression(scope, ((Values) insert.getSelect()).getExpressions());
			} else if (insert.getSelect() != null) {
				scope.mStatement.getStatements().add(select(insert.getSelect(), scope, scope.mCtes));
			}
			set(scope, insert.getSetUpdateSets(), target);
			set(scope, insert.getDuplicateUpdateSets(), target);
		} else if (statement instanceof Update) {
			Update update = (Update) statement;
			scope = scope(update.getWithItemsList(), outer, ctes);
			joins(scope, update.getStartJoins());
			from(scope, update.getFromItem());
			joins(scope, update.getJoins());
			TTable target = target(scope, update.getTable());
			set(scope, update.getUpdateSets(), target);
			expression(scope, update.getWhere());
			orderBy(scope, update.getOrderByElements(), Collections.<String>emptySet());
		} else if (statement instanceof Delete) {
			Delete delete = (Delete) statement;
			scope = scope(delete.getWithItemsList(), outer, ctes);
			from(scope, delete.getTable());
			joins(scope, delete.getJoins());
			if (delete.getUsingFromItemList() != null) {
				for (FromItem item : delete.getUsingFromItemList()) {
					from(scope, item);
				}
			}
			if (delete.getTables() != null) {
				for (Table table : delete.getTables()) {
					target(scope, table);
				}
			}
			expression(scope, delete.getWhere());
			orderBy(scope, delete.getOrderByElements(), Collections.<String>emptySet());
		} else if (statement instanceof Merge) {
			Merge merge = (Merge) statement;
			scope = scope(merge.getWithItemsList(), outer, ctes);
			TTable target = from(scope, merge.getTable());
			from(scope, merge.getFromItem());
			expression(scope, merge.getOnCondition());
			if (merge.getOperations() != null) {
				for (MergeOperation operation : merge.getOperations()) {
					if (operation instanceof MergeUpdate) {
						MergeUpdate update = (MergeUpdate) operation;
						set(scope, update.getUpdateSets(), target);
						expression(scope, update.getAndPredicate());
						expression(scope, update.getWhereCondition());
						expression(scope, update.getDeleteWhereCondition());
					} else if (operation instanceof MergeInsert) {
						MergeInsert insert = (MergeInsert) operation;
						if (insert.getColumns() != null) {
							for (Column column : insert.getColumns()) {
								column(scope, column, target);
							}
						}
						expression(scope, insert.getValues());
						expression(scope, insert.getAndPredicate());
						expression(scope, insert.getWhereCondition());
					} else if (operation instanceof MergeDelete) {
						expression(scope, ((MergeDelete) operation).getAndPredicate());
					}
				}
			}
		} else if (statement instanceof Block) {	// BEGIN ... END: a node without tables over its statements
			scope = new Scope(outer, ctes);
			for (Statement inner : ((Block) statement).getStatements()) {
				scope.mStatement.getStatements().add(statement(inner, scope, ctes));
			}
		} else {
			scope = new Scope(outer, ctes);	// DDL, procedure calls and the like: no tables
		}
		return scope.mStatement;
	}

	/**
	 * A new block with the names of its WITH list added to the CTE names in scope; the CTE bodies
	 * become its first nested statements.
	 */
	private Scope scope(List<WithItem<?>> with, Scope outer, Set<String> ctes) {
		if (with == null || with.isEmpty()) {
			return new Scope(outer, ctes);
		}
		Set<String> names = new HashSet<String>(ctes);
		for (WithItem<?> item : with) {
			names.add(normal(item.getAliasName()));
		}
		Scope scope = new Scope(outer, names);
		for (WithItem<?> item : with) {
			scope.mStatement.getStatements().add(statement(item.getParenthesedStatement(), outer, names));
		}
		return scope;
	}

	/** A SELECT block; a set operation is a block without tables whose branches are nested in it. */
	private TCustomSqlStatement select(Select select, Scope outer, Set<String> ctes) {
		Scope scope = scope(select.getWithItemsList(), outer, ctes);
		if (select instanceof ParenthesedSelect) {
			TCustomSqlStatement inner = select(((ParenthesedSelect) select).getSelect(), outer, scope.mCtes);
			inner.getStatements().addAll(0, scope.mStatement.getStatements());
			return inner;
		}
		if (select instanceof PlainSelect) {
			PlainSelect plain = (PlainSelect) select;
			from(scope, plain.getFromItem());
			joins(scope, plain.getJoins());
			Set<String> aliases = new HashSet<String>();
			for (SelectItem<?> item : plain.getSelectItems()) {
				if (item.getExpression() instanceof AllTableColumns) {	// t.*
					column(scope, new Column(((AllTableColumns) item.getExpression()).getTable(), "*"), null);
				} else if (item.getExpression() instanceof AllColumns) {	// *
					for (TTable table : scope.mStatement.tables) {
						table.getObjectNameReferences().add(new TObjectName("*"));
					}
				} else {
					expression(scope, item.getExpression());
				}
				if (item.getAlias() != null) {
					aliases.add(normal(item.getAlias().getName()));
				}
			}
			expression(scope, plain.getWhere());
			if (plain.getGroupBy() != null) {
				expression(scope, plain.getGroupBy().getGroupByExpressionList());
				if (plain.getGroupBy().getGroupingSets() != null) {
					for (Expression set : plain.getGroupBy().getGroupingSets()) {
						expression(scope, set);
					}
				}
			}
			expression(scope, plain.getHaving());
			expression(scope, plain.getQualify());
			if (plain.getOracleHierarchical() != null) {
				expression(scope, plain.getOracleHierarchical().getStartExpression());
				expression(scope, plain.getOracleHierarchical().getConnectExpression());
			}
			orderBy(scope, plain.getOrderByElements(), aliases);
		} else if (select instanceof SetOperationList) {
			for (Select branch : ((SetOperationList) select).getSelects()) {
				scope.mStatement.getStatements().add(select(branch, scope, scope.mCtes));
			}
		} else if (select instanceof Values) {
			expression(scope, ((Values) select).getExpressions());
		}
		return scope.mStatement;
	}

	/** Adds a table source to the block; a sub-query in it becomes a nested statement. */
	private TTable from(Scope scope, FromItem item) {
		if (item instanceof Table) {
			Table table = (Table) item;
			boolean cte = table.getSchemaName() == null && scope.mCtes.contains(normal(table.getName()));
			return add(scope, table.getFullyQualifiedName(), !cte, table.getAlias(), table.getName());
		}
		if (item instanceof ParenthesedFromItem) {	// (a JOIN b ON ...)
			from(scope, ((ParenthesedFromItem) item).getFromItem());
			joins(scope, ((ParenthesedFromItem) item).getJoins());
			return null;
		}
		if (item == null) {
			return null;
		}
		Alias alias = item.getAlias();
		TTable table = add(scope, alias == null ? null : alias.getName(), false, alias, null);
		if (item instanceof Select) {
			scope.mStatement.getStatements().add(select((Select) item, scope, scope.mCtes));
		} else if (item instanceof TableFunction) {
			expression(scope, ((TableFunction) item).getFunction());
		}
		return table;
	}

	private TTable add(Scope scope, String fullName, boolean baseTable, Alias alias, String name) {
		TTable table = new TTable(fullName, baseTable);
		scope.mStatement.tables.add(table);
		scope.mNames.add(new String[] { alias == null ? null : normal(alias.getName()), normal(name), normal(fullName) });
		return table;
	}

	/**
	 * The target of an UPDATE or of a multi-table DELETE: a name of a table already in the block (its
	 * alias, as in UPDATE e SET ... FROM emp e) or else a table of its own.
	 */
	private TTable target(Scope scope, Table table) {
		String name = normal(table.getFullyQualifiedName());
		for (int i = 0; i < scope.mNames.size(); i++) {
			String[] names = scope.mNames.get(i);
			if (name.equals(names[0]) || (names[0] == null && name.equals(names[2]))) {
				return scope.mStatement.tables.get(i);
			}
		}
		return from(scope, table);
	}

	private void joins(Scope scope, List<Join> joins) {
		if (joins == null) {
			return;
		}
		for (Join join : joins) {
			from(scope, join.getRightItem());
		}
		for (Join join : joins) {
			if (join.getOnExpressions() != null) {
				for (Expression on : join.getOnExpressions()) {
					expression(scope, on);
				}
			}
			if (join.getUsingColumns() != null) {
				for (Column column : join.getUsingColumns()) {
					column(scope, column, null);
				}
			}
		}
	}

	/** SET a = ..., (b, c) = (...): the assigned columns belong to the target, the values to the block. */
	private void set(Scope scope, List<UpdateSet> sets, TTable target) {
		if (sets == null) {
			return;
		}
		for (UpdateSet set : sets) {
			for (Column column : set.getColumns()) {
				column(scope, column, target);
			}
			expression(scope, set.getValues());
		}
	}

	/** ORDER BY; a bare name that is an alias of the select list is not a column. */
	private void orderBy(Scope scope, List<OrderByElement> elements, Set<String> aliases) {
		if (elements == null) {
			return;
		}
		for (OrderByElement element : elements) {
			Expression expression = element.getExpression();
			if (expression instanceof Column && ((Column) expression).getTable() == null
					&& aliases.contains(normal(((Column) expression).getColumnName()))) {
				continue;
			}
			expression(scope, expression);
		}
	}

	private void expression(Scope scope, Expression expression) {
		if (expression != null) {
			expression.accept(new Columns(scope), null);
		}
	}

	/**
	 * Gives a column reference to its table. A qualified one goes to the table of this block or of an
	 * enclosing one whose alias or name matches (none: dropped, e.g. seq.NEXTVAL). An unqualified one
	 * goes to the target when given, else to the only table of the nearest block that has tables; with
	 * several tables it cannot be placed without catalog metadata and goes to each of them. Oracle
	 * pseudo-columns (SYSDATE, ROWNUM, LEVEL, ...) are no columns.
	 */
	private void column(Scope scope, Column column, TTable target) {
		Table qualifier = column.getTable();
		String name = qualifier == null ? null : normal(qualifier.getFullyQualifiedName());
		if (name == null || name.isEmpty()) {
			if (mVendor == EDbVendor.dbvoracle && ORACLE_PSEUDO_COLUMNS.contains(column.getColumnName().toUpperCase())) {
				return;
			}
			if (target != null) {
				target.getObjectNameReferences().add(new TObjectName(column.getColumnName()));
				return;
			}
			for (Scope block = scope; block != null; block = block.mOuter) {
				if (!block.mStatement.tables.isEmpty()) {
					for (TTable table : block.mStatement.tables) {
						table.getObjectNameReferences().add(new TObjectName(column.getColumnName()));
					}
					return;
				}
			}
			return;
		}
		for (Scope block = scope; block != null; block = block.mOuter) {
			for (int i = 0; i < block.mNames.size(); i++) {
				String[] names = block.mNames.get(i);
				if (name.equals(names[0]) || name.equals(names[1]) || name.equals(names[2])) {
					block.mStatement.tables.get(i).getObjectNameReferences().add(new TObjectName(column.getColumnName()));
					return;
				}
			}
		}
	}

	/** A name for comparing: quotes ("", [], ``) removed, upper case. */
	private static String normal(String name) {
		return name == null ? null : name.replaceAll("[\"`\\[\\]]", "").toUpperCase();
	}
}
