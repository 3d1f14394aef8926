/*
 * Lists the members of one firm by passing its owner id and the FIRMEN_PERSONEN_REL relation
 * columns to the shared members query.
 */
package contacts;

import app.db.SqlQuery;
import app.model.ViewMode;

public class FirmMembers extends Members {

    final String ownerId;
    
    public FirmMembers(String ownerId){
        this.ownerId = ownerId;
    }

    @Override
    protected SqlQuery buildQuery(ViewMode mode) {
    return super.buildMembersQuery(mode, ownerId, "FIRMEN_PERSONEN_REL", "FIRMA_ID",
            "PERSON_ID", "ROLLE", "S_ORDER");
        }
}
