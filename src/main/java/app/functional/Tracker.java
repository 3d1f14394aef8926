/*
 * Empty interface that adds no methods to those of Base.
 */
package app.functional;

import app.core.Base;

public interface Tracker extends Base
{
}
