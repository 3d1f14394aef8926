/*
 * Receives log messages with a level; AppUtils.log writes INFO through it.
 */
package app.mapview;

import java.util.logging.Level;

public interface LogSink {
   void write(Level level, String message);
}
