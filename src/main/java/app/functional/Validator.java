/*
 * Marker type; declares no methods and only extends Base.
 */
package app.functional;

import app.core.Base;

public interface Validator extends Base
{
}
