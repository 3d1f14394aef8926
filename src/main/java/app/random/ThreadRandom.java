/*
 * BaseRandom whose getRandom returns the calling thread's own Random from a RandomLocal, so
 * threads do not share one instance.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadRandom extends BaseRandom {
   private final RandomLocal localRandom = new RandomLocal();

   @Override
   public Random getRandom() {
      Object random = this.localRandom.get();
      Intrinsics.checkNotNullExpressionValue(random, "get(...)");
      return (Random)random;
   }
}
