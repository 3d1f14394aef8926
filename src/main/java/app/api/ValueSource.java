/*
 * OpeningHours type whose get method supplies a value, as a Supplier.
 */
package app.api;

import app.functional.Supplier;

public interface ValueSource extends OpeningHours, Supplier {
    Object get();
}
