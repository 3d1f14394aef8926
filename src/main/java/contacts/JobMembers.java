/*
 * Lists the members of one job by passing its owner id and the JOBS_PERSONEN_REL relation columns
 * to the shared members query.
 */
package contacts;

import app.db.SqlQuery;
import app.model.ViewMode;

public class JobMembers extends Members {

    final String ownerId;
    
    public JobMembers(String ownerId){
        this.ownerId = ownerId;
    }

    @Override
    protected SqlQuery buildQuery(ViewMode mode) {
    return super.buildMembersQuery(mode, ownerId, "JOBS_PERSONEN_REL", "JOB_ID",
            "PERSON_ID", "ROLLE", "S_ORDER");
        }
}
