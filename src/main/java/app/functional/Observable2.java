/*
 * Marker type with no members beyond those inherited from Base.
 */
package app.functional;

import app.core.Base;

public interface Observable2 extends Base
{
}
