/*
 * Displayable type that also exposes a label string.
 */
package app.api;

public interface Labeled extends Displayable {
    String getLabel();
}
