package app.job;

import java.util.ArrayList;

/**
 * The visible jobs, and the values of their columns for completing a text filter.
 */
public class JobFilter extends AllJobs {

    /** The distinct values of a column of the jobs. */
    public ArrayList<String> getJobs(String column) {
        return distinctColumnValues(column, "JOBS");
    }
}
