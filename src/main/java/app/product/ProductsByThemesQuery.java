/*
 * Narrows the FilteredProducts rows by column filters and theme groups: each group becomes a
 * subquery of the product ids linked to any of its theme ids, and the subqueries are joined with
 * intersect, so a product must match one theme of every group.
 */
package app.product;

import app.db.SqlBuilder;
import app.model.ColumnFilter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import static app.db.CursorHelper.qualify;

/**
 * The products that lie in every one of the given theme groups (each group a list of theme ids, of which one
 * must match) and meet the column filters.
 */
public class ProductsByThemesQuery extends FilteredProducts {

  final Collection themeIds;
  final List columnFilters;

  public ProductsByThemesQuery(Collection themeIds, List columnFilters) {
    this.themeIds = themeIds;
    this.columnFilters = columnFilters;
  }

  private SqlBuilder appendThemeSubquery(SqlBuilder sql, List values) {
    return sql.token("select").token(qualify("PRODUKTE_THEMEN_REL", "PRODUKT_ID")).token("from")
        .token("PRODUKTE_THEMEN_REL").token("where").token(qualify("PRODUKTE_THEMEN_REL", "THEMA_ID"))
        .in().token("(").bindAll(values).token(")");
  }

  @Override
  protected SqlBuilder appendFilter(SqlBuilder sql) {
    super.appendFilter(sql);
    if (columnFilters != null) {
      for (Iterator it = columnFilters.iterator(); it.hasNext(); ) {
        ColumnFilter filter = (ColumnFilter) it.next();
        // Each filter supplies its own condition text and one bound pattern value, added as a
        // further and-condition.
        sql.and().token(filter.toSqlCondition()).bind(filter.getPatternValue());
      }
    }
    if (themeIds != null && !themeIds.isEmpty()) {
      Iterator it = themeIds.iterator();
      // Example: groups [a, b] and [c] give ID in (select ... in (a, b) intersect select ... in
      // (c)); a null or empty collection adds no theme condition at all.
      sql.and().token(qualify(getTableName(), "ID")).in().token("(");
      appendThemeSubquery(sql, (List) it.next());
      while (it.hasNext()) {
        sql.token("intersect");
        appendThemeSubquery(sql, (List) it.next());
      }
      sql.token(")");
    }
    return sql;
  }
}
