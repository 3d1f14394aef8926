/*
 * One-argument function contract taking and returning a plain Object.
 */
package app.functional;

import app.core.Base;

public interface Function extends Base
{
    Object apply(Object value);
}
