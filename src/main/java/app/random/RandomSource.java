/*
 * Abstract source of int values with a static default implementation, created once at class load
 * by suppression.SuppressionHolder.DEFAULT_HANDLER. DEFAULT is a singleton whose two methods
 * forward to getDefault() at call time. It can be passed wherever a RandomSource instance is
 * expected.
 */
package app.random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
   private static final RandomSource defaultImpl = suppression.SuppressionHolder.DEFAULT_HANDLER.createRandomSource();
   public static final RandomSource.DefaultRandom DEFAULT = new RandomSource.DefaultRandom((DefaultConstructorMarker)null);

   public abstract int nextInt();

   public abstract int nextIntBounded(int bound);

   public static final RandomSource getDefault() {
      return defaultImpl;
   }

   public static final class DefaultRandom extends RandomSource implements Serializable {
      public DefaultRandom(DefaultConstructorMarker marker) {
         this();
      }

      @Override
      public int nextInt() {
         return RandomSource.getDefault().nextInt();
      }

      @Override
      public int nextIntBounded(int bound) {
         return RandomSource.getDefault().nextIntBounded(bound);
      }

      private DefaultRandom() {}
   }
}
