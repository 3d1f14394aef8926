package app.db.query;

/**
 * The map element of a stand, found by the stand's id (the first of AnswerQuery's rows).
 */
public class StandByIdQuery extends AnswerQuery {

    public StandByIdQuery(String standId) {
        super(standId);
    }
}
