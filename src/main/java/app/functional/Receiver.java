/*
 * Interface with no members of its own, only extending Base.
 */
package app.functional;

import app.core.Base;

public interface Receiver extends Base
{
}
