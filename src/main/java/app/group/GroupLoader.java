/*
 * Lists a company's licences paired with the themes each covers. One joined query, ordered by
 * licence order and then id, yields (licence id, theme id) rows. Each licence is loaded once
 * through AllGroupsQuery and cached, each theme through ThemeQuery, and the result is a list of
 * Pair(theme, group); rows whose licence or theme cannot be found are skipped.
 */
package app.group;

import android.database.Cursor;
import android.util.Pair;

import app.db.CursorHelper;
import app.db.Database;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.model.ViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The licences of a company with the themes each covers (LIZENZEN_FIRMEN_THEMEN_REL), as (Theme, Group) pairs
 * ordered by licence; the pairs of one licence share its Group object.
 */
public class GroupLoader {

  public List load(String companyId) {
    // The join with LIZENZEN provides the S_ORDER ordering and drops relation rows whose licence
    // no longer exists; the company id is bound as a parameter.
    Cursor cursor = Database.getInstance().rawQuery(
        "select LIZENZEN_FIRMEN_THEMEN_REL.LIZENZ_ID as LIZENZ_ID, LIZENZEN_FIRMEN_THEMEN_REL.THEMA_ID as THEMA_ID"
            + " from LIZENZEN_FIRMEN_THEMEN_REL, LIZENZEN where LIZENZEN_FIRMEN_THEMEN_REL.FIRMA_ID = ?"
            + " and LIZENZEN.ID = LIZENZEN_FIRMEN_THEMEN_REL.LIZENZ_ID order by LIZENZEN.S_ORDER, LIZENZEN.ID",
        new String[]{companyId});
    List list = new ArrayList();
    // A null cursor gives an empty list.
    if (cursor == null)
      return list;
    // The cache gives one detail lookup per licence and a shared Group per licence; rows (L1,T1),
    // (L1,T2), (L2,T3) give two group lookups, three theme lookups and three pairs.
    Map groups = new HashMap();
    AllGroupsQuery groupQuery = new AllGroupsQuery();
    ThemeQuery themeQuery = new ThemeQuery();
    while (cursor.moveToNext()) {
      String groupId = CursorHelper.getString(cursor, "LIZENZ_ID", "");
      Group group = (Group) groups.get(groupId);
      if (group == null) {
        group = (Group) groupQuery.findById(ViewMode.LIST, groupId);
        // A licence that is not found is not cached, so every further row for it is looked up
        // again.
        if (group == null)
          continue;
        groups.put(groupId, group);
      }
      Theme theme = (Theme) themeQuery.findById(ViewMode.LIST, CursorHelper.getString(cursor, "THEMA_ID", ""));
      if (theme != null)
        list.add(new Pair(theme, group));
    }
    cursor.close();
    return list;
  }
}
