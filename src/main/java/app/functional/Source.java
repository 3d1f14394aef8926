/*
 * Declares nothing itself; it only marks a Base subtype.
 */
package app.functional;

import app.core.Base;

public interface Source extends Base
{
}
