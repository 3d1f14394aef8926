/*
 * Holds one shared suppression handler, created when this class initializes.
 */
package suppression;

import app.compat.VersionAwareFactory;

public abstract class SuppressionHolder {
    public static final SuppressionBase DEFAULT_HANDLER = new VersionAwareFactory();
}
