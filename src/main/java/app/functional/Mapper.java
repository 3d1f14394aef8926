/*
 * Declares no methods; it exists only as a subtype of Base.
 */
package app.functional;

import app.core.Base;

public interface Mapper extends Base
{
}
