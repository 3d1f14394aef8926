/*
 * Empty interface extending Base, with no methods to implement here.
 */
package app.functional;

import app.core.Base;

public interface Notifier extends Base
{
}
