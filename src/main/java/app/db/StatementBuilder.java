package app.db;

/**
 * <p>
 * Builds a sql statement which can be executed using execSQL(String, String[]).
 * </p>
 * 
 * StatementBuilder is not thread safe.
 */
public final class StatementBuilder {

	/**
	 * Holds all text and bound arguments; build() delegates here, so argument order is shared.
	 */
	SqlBuilder builder;

	public StatementBuilder create() {
		return append("create");
	}

	public StatementBuilder delete() {
		return append("delete");
	}

	public StatementBuilder exists() {
		return append("exists");
	}

	public StatementBuilder from() {
		return append("from");
	}

	public StatementBuilder fromTable(String tableName) {
		return from().append(tableName);
	}

	public StatementBuilder ifKeyword() {
		return append("if");
	}

	public StatementBuilder ignore() {
		return append("ignore");
	}

	public StatementBuilder insert() {
		return append("insert");
	}

	public StatementBuilder into() {
		return append("into");
	}

	public StatementBuilder intoTable(String name) {
		return into().append(name);
	}

	public StatementBuilder not() {
		return append("not");
	}

	public StatementBuilder or() {
		return append("or");
	}

	public StatementBuilder replace() {
		return append("replace");
	}

	/**
	 * Pairs columns[i] with args[i], with the count taken from args: ({"a", "b"}, {"1", "2"})
	 * appends " set a = ? , b = ?".
	 */
	public StatementBuilder set(String[] columns, String[] args) {
		append("set");
		for (int i = 0; i < args.length; i++) {
			String token = columns[i];
			append(token).append("=");
			bind(args[i]);
			if (i < args.length - 1)
				append(",");
		}
		return this;
	}

	public StatementBuilder table() {
		return append("table");
	}

	public StatementBuilder update() {
		return append("update");
	}

	public StatementBuilder updateTable(String tableName) {
		return update().append(tableName);
	}

	public StatementBuilder values() {
		return append("values");
	}

	/**
	 * Every value is bound: {"x", "y"} appends " values ( ? , ? )".
	 */
	public StatementBuilder valuesBound(String[] args) {
		values().append("(");
		for (int i = 0; i < args.length; i++) {
			bind(args[i]);
			if (i < args.length - 1)
				append(",");
		}
		return append(")");
	}

	/**
	 * Column names are inlined unquoted, comma-separated, inside parentheses.
	 */
	public StatementBuilder columns(String[] columns) {
		append("(");
		for (int i = 0; i < columns.length; i++) {
			String token = columns[i];
			append(token);
			if (i < columns.length - 1)
				append(",");
		}
		return append(")");
	}

	public StatementBuilder() {
		builder = new SqlBuilder();
	}

	public String toString() {
		return builder.toString();
	}

	/**
	 * Bind the argument to the query. All arguments must be presented in the
	 * same order in the statement As a result, all the bound positional
	 * parameters must be appended in the same order.
	 * 
	 * @param arg
	 *            the SQL argument to bind to the query.
	 * 
	 * 
	 * @return this StatementBuilder object for chaining calls.
	 */
	public StatementBuilder bind(String arg) {
		builder.bind(arg);
		return this;
	}

	/**
	 * Appending through the returned builder adds to the same text and argument list.
	 */
	public SqlBuilder getBuilder() {
		return builder;
	}

	/**
	 * Wraps the name in double quotes, so SQL reads it as an identifier.
	 */
	public StatementBuilder quoted(String tableName) {
		return append("\"" + tableName + "\"");
	}

	/**
	 * Each word goes through SqlBuilder.token, so calls chain as " insert or replace into t".
	 */
	public StatementBuilder append(String token) {
		builder.token(token);
		return this;
	}

	/**
	 * This should be the prefered method of generating sql queries and binding
	 * parameters.
	 * 
	 * This will provide guarantees against SQL injection attacks if all calls
	 * to methods which accept arguments, such as bind(String), are used
	 * correctly.
	 * 
	 * Positional arguments are maintained in a list. Therefore calls to
	 * binding methods should be in the order in which you plan to supply
	 * parameters. All parameters bound using the builder methods will also all
	 * be presented to the query in the same order.
	 * 
	 * @return a valid SqlQuery.
	 */
	public SqlQuery build() {
		return builder.build();
	}
}
