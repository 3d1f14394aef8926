/*
 * Lists the members of one lecture through the shared members query on VORTRAEGE_PERSONEN_REL.
 * When asked, it narrows the result to relation rows whose FLAGS column matches bit mask 1.
 */
package contacts;

import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.ViewMode;

public class LectureMembers extends Members {

    final String ownerId;
    final boolean hasFlag;

    /**
     * Defaults to no extra flag filter.
     */
    public LectureMembers(String ownerId) {
        this(ownerId, false);
    }

    @Override
    protected SqlQuery buildQuery(ViewMode mode) {
        return super.buildMembersQuery(mode, ownerId, "VORTRAEGE_PERSONEN_REL", "VORTRAG_ID",
                "PERSON_ID", "ROLLE", "S_ORDER");
    }

    @Override
    protected SqlBuilder addFlags(SqlBuilder builder,
                                  String table, String sourceFk, String targetFk, String personFk, String sortOrder) {
        // The base filter is applied first; the bit-mask test is then appended with AND only when
        // hasFlag is set.
        SqlBuilder result = super.addFlags(builder, table, sourceFk, targetFk, personFk, sortOrder);

        if (hasFlag) {
        result = result.and().columnBitMask("VORTRAEGE_PERSONEN_REL", "FLAGS", Integer.valueOf(1));
            }

        return result;
        }

    public LectureMembers(String ownerId, boolean hasFlag) {
        this.ownerId = ownerId;
        this.hasFlag = hasFlag;
    }

}
