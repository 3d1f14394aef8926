/*
 * Marker interface; declares nothing beyond what Base declares.
 */
package app.functional;

import app.core.Base;

public interface Callback extends Base
{
}
