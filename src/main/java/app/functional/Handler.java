/*
 * Marker interface adding nothing to Base; implementers owe no methods.
 */
package app.functional;

import app.core.Base;

public interface Handler extends Base
{
}
