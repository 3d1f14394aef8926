package app.random;

import java.util.Random;

/**
 * A {@link RandomSource} that draws its numbers from a {@link Random} which the subclass provides
 * (the app's copy of Kotlin's AbstractPlatformRandom).
 */
public abstract class BaseRandom extends RandomSource {

   public abstract Random getRandom();

   @Override
   public int nextInt() {
      return getRandom().nextInt();
   }

   @Override
   public int nextIntBounded(int bound) {
      return getRandom().nextInt(bound);
   }
}
