package app.db;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Builds a sql statement which can be executed using
 * Database#rawQuery(String, String[]).
 * </p>
 * 
 * SqlBuilder is not thread safe.
 */
public final class SqlBuilder {

	/**
	 * Text and arguments grow together; the n-th "?" placed by bind pairs with the n-th entry of
	 * args.
	 */
	private StringWriter sql;
	private ArrayList args;

	/**
	 * Joins tokens with commas: {"a", "b"} appends " a , b". An empty array appends nothing.
	 */
	private SqlBuilder appendList(String[] tokens) {
		for (int i = 0; i < tokens.length; i++) {
			token(tokens[i]);
			if (i < tokens.length - 1)
				token(",");
		}
		return this;
	}

	public SqlBuilder selectDistinctList(String[] tokens) {
		return select().distinct().appendList(tokens);
	}

	public SqlBuilder union() {
		return token("union");
	}

	/**
	 * Appends the where token. {@link #or()} or {@link #and()} should not be
	 * used before this method.
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder where() {
		return token("where");
	}

	/**
	 * <p>
	 * Appends a SqlQuery fragment to this builder, separated by a whitespace.
	 * SqlQuery objects can be produced by the SqlBuilder#build() method. The
	 * arguments of SqlQuery become part of this SqlBuilder, therefore their
	 * order is relevant.
	 * </p>
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder appendQuery(SqlQuery query) {
		// The fragment's arguments go after those already bound, so it must sit after every
		// earlier placeholder in the text.
		sql.append(" ").append(query.getSql());
		Collections.addAll(args, query.getArgs());
		return this;
	}

	/**
	 * Appended verbatim, with no leading space and no escaping; the caller controls spacing.
	 */
	public SqlBuilder appendRaw(String i) {
		sql.append(i);
		return this;
	}

	/**
	 * Append an identifier to this statement.
	 * 
	 * @param token
	 *            the identifier to append to this statement
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder appendIdentifier(String token) {
		// The identifier is inserted as text, neither quoted nor bound.
		return token(token);
	}

	public SqlBuilder appendColumn(String tableName, String columnName) {
		return token(CursorHelper.qualify(tableName, columnName));
	}

	public SqlBuilder aliased(String value, String alias) {
		return token(value).asKeyword().token(alias);
	}

	/**
	 * The left side is inserted as text; only the right side becomes a bound parameter.
	 */
	public SqlBuilder whereEquals(String tokenLeft, String tokenRight) {
		return token(tokenLeft).token("=").bind(tokenRight);
	}

	public SqlBuilder columnEquals(String tableName, String columnName,
			String valueRight) {
		return token(CursorHelper.qualify(tableName, columnName)).token("=")
				.bind(valueRight);
	}

	public SqlBuilder columnEqualsColumn(String tableNameLeft,
			String columnNameLeft, String tableNameRight, String columnNameRight) {
		return token(CursorHelper.qualify(tableNameLeft, columnNameLeft))
				.token("=")
				.token(CursorHelper.qualify(tableNameRight, columnNameRight));
	}

	/**
	 * The mask follows with no space: ("c", 4) appends " c&4".
	 */
	public SqlBuilder bitMask(String tableColum, Integer mask) {
		return token(tableColum).appendRaw("&").appendRaw(mask.toString());
	}

	public SqlBuilder columnBitMask(String tableName, String columnName,
			Integer mask) {
		return token(CursorHelper.qualify(tableName, columnName))
				.appendRaw("&").appendRaw(mask.toString());
	}

	/**
	 * Values must be Strings, and each is bound: ("t", "c", [x, y]) appends " t.c in ( ? , ? )".
	 */
	public SqlBuilder columnIn(String tableName, String columnName, List values) {
		return token(CursorHelper.qualify(tableName, columnName)).in()
				.token("(").bindAll(values).token(")");
	}

	public SqlBuilder tokenIn(String columnName, List values) {
		return token(columnName).in().token("(").bindAll(values).token(")");
	}

	public SqlBuilder columnIs(String tableName, String columnName, String right) {
		return token(CursorHelper.qualify(tableName, columnName)).token("is")
				.bind(right);
	}

	public SqlBuilder columnIsNull(String tableName, String columnName) {
		return token(CursorHelper.qualify(tableName, columnName)).token("is")
				.token("null");
	}

	public SqlBuilder columnLike(String tableName, String columnName,
			String right) {
		return token(CursorHelper.qualify(tableName, columnName)).token("like")
				.bind(right);
	}

	public SqlBuilder columnIsNotNull(String tableName, String columnName) {
		return token(CursorHelper.qualify(tableName, columnName)).token("is")
				.token("not").token("null");
	}

	public SqlBuilder columnNotEquals(String tableName, String columnName,
			String value) {
		return token(CursorHelper.qualify(tableName, columnName)).token("!=")
				.bind(value);

	}

	/*
	 * Appends a check that all bits of the mask are cleared in the column.
	 */
	public SqlBuilder columnBitMaskZero(String tableName, String columnName,
			Integer mask) {
		// ("t", "flags", 3) appends " ( t.flags&3 ) = 0".
		return token("(")
				.token(CursorHelper.qualify(tableName, columnName))
				.appendRaw("&").appendRaw(mask.toString()).token(") = 0");
	}

	public SqlBuilder() {
		sql = new StringWriter();
		args = new ArrayList();
	}

	public SqlBuilder(String expr) {
		this();
		appendRaw(expr);
	}

	/**
	 * Append an unquoted token. If you are unfamiliar with parameterized
	 * queries, please see #bind(String) first, otherwise you may expose your
	 * sql application to SQL injection attacks.
	 * 
	 * 
	 * To append a whitespace separated token
	 * 
	 * @param token
	 *            the token to append to this statement
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder token(String token) {
		// Every token gets one leading space, so the text always starts with a space, e.g. "
		// select".
		return appendRaw(" ").appendRaw(token);
	}

	/**
	 * Bind the argument to the query. All arguments must be presented in the
	 * same order in the statement As a result, all the bound positional
	 * parameters must be appended in the same order.
	 * 
	 * Example:
	 * 
	 * <pre>
	 * final SqlBuilder st = new SqlBuilder().select().token(&quot;1&quot;).where();
	 * final String[] values = { &quot;one&quot;, &quot;two&quot;, &quot;three&quot;, };
	 * st.tokenIn(&quot;value&quot;, Arrays.asList(values));
	 * </pre>
	 * 
	 * The above example would be translated into the following:
	 * 
	 * SELECT 1 WHERE value in (?,?,?)
	 * 
	 * with query parameters "one", "two", "three".
	 * 
	 * @param arg
	 *            the SQL argument to bind to the query.
	 * 
	 * 
	 * @return this SqlBuilder object for chaining calls.
	 */
	public SqlBuilder bind(String arg) {
		// The placeholder and its argument are added together so their order stays aligned.
		token("?");
		args.add(arg);
		return this;
	}

	/**
	 * Each element is cast to String and bound in list order; an empty list adds nothing.
	 */
	public SqlBuilder bindAll(List e) {
		for (Iterator i = e.iterator(); i.hasNext();) {
			bind((String) i.next());
			if (i.hasNext())
				token(",");
		}
		return this;
	}

	/**
	 * <p>
	 * This should be the prefered method of generating sql queries and binding
	 * parameters.
	 * </p>
	 * <p>
	 * This will provide guarantees against SQL injection attacks if all calls
	 * to append methods which accept arguments, such as bind(String),
	 * tokenIn(String, List), etc, are used correctly.
	 * </p>
	 * <p>
	 * Positional arguments are maintained in a list. Therefore calls to
	 * binding methods should be in the order in which you plan to supply
	 * parameters. All parameters bound using the builder methods will also all
	 * be presented to the query in the same order.
	 * </p>
	 * 
	 * @return a valid SqlQuery.
	 */
	public SqlQuery build() {
		// Copies the arguments into a new array and the text into a String, so later appends leave
		// the returned query unchanged.
		String[] bound = new String[args.size()];
		args.toArray(bound);
		return new SqlQuery(toString(), bound);
	}

	public SqlBuilder and() {
		return token("and");
	}

	/**
	 * Appends the as token.
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder asKeyword() {
		return token("as");
	}

	public SqlBuilder alias(String what) {
		return asKeyword().token(what);
	}

	/**
	 * The alias "count" is the column name countRows reads.
	 */
	public SqlBuilder countAll() {
		return count("*").alias("count");
	}

	public SqlBuilder count(String what) {
		// The argument is inlined unbound between parentheses, e.g. count("*") appends "
		// count(*)".
		return token("count").appendRaw("(").appendRaw(what).appendRaw(")");
	}

	/**
	 * Appends the distinct token.
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder distinct() {
		return token("distinct");
	}

	/**
	 * Appends the from token.
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder from() {
		return token("from");
	}

	public SqlBuilder fromTable(String tableName) {
		return from().token(tableName);
	}

	public SqlBuilder fromTables(String[] tableName) {
		from();
		for (int i = 0; i < tableName.length; i++) {
			String anUnion = tableName[i];
			token(anUnion);
			if (i < tableName.length - 1)
				token(",");
		}
		return this;
	}

	public SqlBuilder groupBy() {
		return token("group by");
	}

	public SqlBuilder groupByColumn(String columnName) {
		return groupBy().token(columnName);
	}

	/**
	 * Appends the 'in' keyword token.
	 * 
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder in() {
		return token("in");
	}

	public SqlBuilder innerJoin() {
		return token("inner join");
	}

	/**
	 * Produces " inner join R on R.columnLeft = L.columnRight": columnLeft is qualified with
	 * tableRight, and columnRight with tableLeft.
	 */
	public SqlBuilder innerJoinOn(String tableRight, String columnLeft,
			String tableLeft, String columnRight) {
		return innerJoin().token(tableRight).token("on")
				.appendColumn(tableRight, columnLeft).token("=")
				.appendColumn(tableLeft, columnRight);
	}

	/**
	 * Append the limit keyword.
	 * 
	 * @return this, in order to allow method chaining.
	 * @see SqlBuilder#limitTo(Integer)
	 */
	public SqlBuilder limit() {
		return token("limit");
	}

	/**
	 * Append a limit section on the number of results returned by the query.
	 * 
	 * This also translates into a "select ... limit N" where N is the argument
	 * to this method.
	 * 
	 * @param max
	 *            the number of results to return.
	 * @return this, in order to allow method chaining.
	 */
	public SqlBuilder limitTo(Integer max) {
		// The limit is bound as a parameter; a null max throws.
		return limit().bind(max.toString());
	}

	public SqlBuilder not() {
		return token("not");
	}

	public SqlBuilder or() {
		return token("or");
	}

	public SqlBuilder orderBy() {
		return token("order by");
	}

	public SqlBuilder orderByTerm(String term) {
		return orderBy().token(term);
	}

	/**
	 * Returns text with "?" placeholders unfilled; build() pairs it with its arguments.
	 */
	public String toString() {
		return sql.toString();
	}

	public SqlBuilder orderByColumn(String tableName, String what) {
		return orderByColumns(tableName, new String[] { what });
	}

	/**
	 * Each column is qualified with tableName and separated by commas; an empty array leaves a
	 * bare " order by".
	 */
	public SqlBuilder orderByColumns(String tableName, String[] columns) {
		orderBy();
		for (int i = 0; i < columns.length; i++) {
			String c = columns[i];
			token(CursorHelper.qualify(tableName, c));
			if (i < columns.length - 1)
				token(",");
		}
		return this;
	}

	public SqlBuilder select() {
		return token("select");
	}

	/**
	 * Appends the select token with an expression to this SqlBuilder.
	 * 
	 * If you are unfamiliar with parameterized queries, please see
	 * #bind(String) first, otherwise you may expose your sql application to SQL
	 * injection attacks.
	 * 
	 * @param expr
	 *            the new expression
	 * 
	 * @return this SqlBuilder object with the expression appended.
	 */
	public SqlBuilder selectExpr(String expr) {
		return select().token(expr);
	}

	public SqlBuilder selectList(String... expr) {
		return select().appendList(expr);
	}

	public SqlBuilder selectDistinctExpr(String expr) {
		return select().distinct().token(expr);
	}
}
