/*
 * Gives each thread its own Random, created on its first get.
 */
package app.random;

import java.util.Random;

public final class RandomLocal extends ThreadLocal<Random> {
   RandomLocal() {}

   @Override
   protected Random initialValue() {
      return new Random();
   }
}
