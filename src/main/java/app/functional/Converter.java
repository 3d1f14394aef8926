/*
 * Empty interface that only extends Base and adds no methods.
 */
package app.functional;

import app.core.Base;

public interface Converter extends Base
{
}
