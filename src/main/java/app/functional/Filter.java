/*
 * Empty interface; anything implementing it implements Base and nothing else.
 */
package app.functional;

import app.core.Base;

public interface Filter extends Base
{
}
