/*
 * Declares one callback taking a source object and two integer counts.
 */
package app.util;

public interface PermissionCallback
{
  void accept(Object source, int bytesRead, int contentLength);
}
