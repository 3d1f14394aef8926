/*
 * Three-argument function contract over Object values, returning an Object.
 */
package app.functional;

import app.core.Base;

public interface TriFunction extends Base
{
    Object apply(Object value1, Object value2, Object value3);
}
