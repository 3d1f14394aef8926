/*
 * Supplies the calling thread's ThreadLocalRandom as the generator for BaseRandom, checking it for
 * null through Kotlin's Intrinsics before returning it.
 */
package app.random2;

import app.random.BaseRandom;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends BaseRandom {
  @Override
  public Random getRandom() {
    var random = ThreadLocalRandom.current();
    Intrinsics.checkNotNullExpressionValue(random, "current(...)");
    return random;
  }
}
