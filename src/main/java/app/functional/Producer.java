/*
 * Empty marker interface whose only content is extending Base.
 */
package app.functional;

import app.core.Base;

public interface Producer extends Base
{
}
