/*
 * Empty interface extending Base, declaring no methods of its own.
 */
package app.functional;

import app.core.Base;

public interface Sink extends Base
{
}
