/*
 * No methods of its own; it simply extends the Base interface.
 */
package app.functional;

import app.core.Base;

public interface Observer extends Base
{
}
