/*
 * Two-argument function contract over Object values, extending the Base type.
 */
package app.functional;

import app.core.Base;

public interface BiFunction extends Base
{
    Object apply(Object value1, Object value2);
}
