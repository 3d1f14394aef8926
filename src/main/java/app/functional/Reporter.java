/*
 * Marker interface; implementing it adds no obligations beyond Base.
 */
package app.functional;

import app.core.Base;

public interface Reporter extends Base
{
}
