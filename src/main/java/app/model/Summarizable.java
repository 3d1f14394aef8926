/*
 * Contract for objects that can report a summary string.
 */
package app.model;

public interface Summarizable {

    public String getSummary();
}
