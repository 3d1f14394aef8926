/*
 * An immutable pair of SQL text and positional arguments. Its toString puts each argument in place
 * of the next ?, which gives the key QueryCache uses.
 */
package app.db;

public final class SqlQuery {
	final String sql;
	final String[] args;

	public SqlQuery(String sql, String[] args) {
		this.sql = sql;
		this.args = args;
	}

	public String[] getArgs() {
		return args;
	}

	public String getSql() {
		return sql;
	}

	private int hashCache;

	public int hashCode() {
		// Zero doubles as "not yet computed", so a hash that really is 0 is recomputed on every
		// call.
		if (hashCache != 0)
			return hashCache;
		int result = sql != null ? sql.hashCode() : 0;

		try {
			if (args != null) {
				for (String s : args)
					result = 23 * result + s.hashCode();

			}
		} catch (Exception ex) {

		}
		hashCache = result;
		return result;
	}

	public String toString() {
		String expanded = sql;
		for (String arg : args) {
			expanded = expanded.replaceFirst("\\?", arg);
		}
		return expanded;
	}
}
