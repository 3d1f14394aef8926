/*
 * Marker interface extending Base with an empty body of its own.
 */
package app.functional;

import app.core.Base;

public interface Subscriber extends Base
{
}
