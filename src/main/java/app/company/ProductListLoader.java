package app.company;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

/**
 * The companies listed under a linked company (its child entries), without the company the link starts from.
 */
public class ProductListLoader extends ItemFilter {

  final String mainId;
  final String linkedId;

  public ProductListLoader(String mainId, String linkedId) {
    super();
    this.mainId = mainId;
    this.linkedId = linkedId;
  }

  @Override
  protected SqlQuery buildQuery(ViewMode mode) {
    return new SqlBuilder("select")
        .token(columnsFor(mode))
        .token("from")
        .token("FIRMEN")
        .token("where")
        .columnEquals("FIRMEN", "PARENT_ID", linkedId)
        .and()
        .columnNotEquals("FIRMEN", "ID", mainId)
        .token("order by")
        .token(CursorHelper.qualify("FIRMEN", "S_ORDER"))
        .build();
  }
}
