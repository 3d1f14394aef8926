/*
 * Lists one company's PRESSEINFOS rows, newest first by DATUMZEIT, leaving out rows whose FLAGS
 * have bit 256 set; a null FLAGS counts as 0, so such rows stay in.
 */
package app.news;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

/** The press informations of a company, newest first. */
public class KeyedNewsQuery extends NewsQuery {

  final String companyId;

  public KeyedNewsQuery(String companyId) {
    this.companyId = companyId;
  }

  @Override
  protected SqlQuery buildListQuery(ViewMode mode) {
    return new SqlBuilder().selectExpr(COLUMNS).fromTable("PRESSEINFOS").where()
        .columnEquals("PRESSEINFOS", "FIRMA_ID", companyId).and().token("(ifnull(PRESSEINFOS.FLAGS, 0) & 256) = 0")
        .orderByTerm("PRESSEINFOS.DATUMZEIT desc").build();
  }
}
