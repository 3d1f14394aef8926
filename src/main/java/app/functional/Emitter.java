/*
 * Marker type extending Base with no methods of its own.
 */
package app.functional;

import app.core.Base;

public interface Emitter extends Base
{
}
