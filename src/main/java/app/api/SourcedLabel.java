/*
 * Marker interface combining Named with the core Base type.
 */
package app.api;

public interface SourcedLabel extends Named, app.core.Base { }
