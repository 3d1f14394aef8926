/*
 * Argument-free supplier contract whose get returns a plain Object value.
 */
package app.functional;

import app.core.Base;

public interface Supplier extends Base
{
    Object get();
}
