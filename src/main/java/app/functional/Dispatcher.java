/*
 * Declares no members of its own; it only extends Base.
 */
package app.functional;

import app.core.Base;

public interface Dispatcher extends Base
{
}
