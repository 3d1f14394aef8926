/*
 * Repository base that joins an entity table to FAVOURITES and keeps rows whose favourite STATE
 * has given bits set. buildFavouriteQueryFor starts a select over the entity table and FAVOURITES,
 * then appendFavouriteClause adds the id join, the entity type match, an OR of bit tests and
 * ordering by S_ORDER.
 */
package app.model;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.favourites.EntityType;

public abstract class FavouriteQueryBuilder extends CursorRepository {

    protected SqlBuilder appendFavouriteFilter(SqlBuilder builder, String entityTable, String idColumn) {
        // Defaults to states 4 and 8, two of the bits cycled by BitUtils.nextFlagState.
        return appendFavouriteClause(builder, entityTable, idColumn, new int[]{4, 8});
    }

    protected SqlBuilder appendFavouriteClause(SqlBuilder builder, String entityTable, String idColumn, int[] states) {

        // The entity type is bound as a parameter and derived from getEntityClass, so the
        // subclass's entity class must map to an EntityType.
        builder
                .token(CursorHelper.qualify(entityTable, idColumn)).token("=").token(CursorHelper.qualify("FAVOURITES", "ENTITY_ID")).and()
                .token(CursorHelper.qualify("FAVOURITES", "ENTITY_TYPE")).token("=").bind(EntityType.fromClass(getEntityClass()).toString()).and()
                .token("(");

        // Bit tests are joined by OR inside the parentheses; e.g. {4, 8} gives (mask 4 or mask 8),
        // and an empty array leaves the parentheses empty.
        for (int idx=0; idx<states.length; idx++) {
            builder.columnBitMask("FAVOURITES", "STATE", states[idx]);
            if(idx!=states.length-1)
                builder.or();
        }

        // Ordering is appended here, so no further WHERE conditions can follow this clause.
        return builder.token(")").orderByColumn("FAVOURITES", "S_ORDER");
    }

    protected SqlBuilder buildFavouriteQuery(String columns, String entityTable, String idColumn) {

        return buildFavouriteQueryFor(columns, entityTable, idColumn, new int[]{4, 8});
    }

    protected SqlBuilder buildFavouriteQueryFor(String columns, String entityTable, String idColumn, int[] states) {

        // Both tables are listed in FROM, and the WHERE condition added below joins them on the
        // id.
        SqlBuilder builder= new SqlBuilder()
                                    .selectExpr(columns)
                                    .fromTable(entityTable)
                                    .token(",")
                                    .token("FAVOURITES")
                                    .where();

        appendFavouriteClause(builder, entityTable, idColumn, states);

        return builder;
    }
}
